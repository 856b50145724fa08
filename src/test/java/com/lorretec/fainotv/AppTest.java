package com.lorretec.fainotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/** Runs the app against the stand-in server, as it runs on a phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h900dp")
public abstract class AppTest {
    static {
        StubServer.start(new File("stubs/data"));
    }

    FainoCore core = FainoCore.newInstance();

    @Before
    public void freshState() {
        core.hasLoginEmail = false;
        FainoCore.alertList.clear();
        core.adsBilling.mHelper = null;
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(RateActivity.RATE_SHOWN_KEY, true).commit();
    }

    /** Runs the main looper until the condition holds, as background work posts its results there. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the main screen as the launcher does and waits for the channel list. */
    MainActivity launchMain(Intent intent) throws Exception {
        core.resetChannelListReloadTimer();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> main.channelAdapter.getItemCount() > 0);
        return main;
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes the Facebook profile as a login leaves it, or removes it for null. */
    void login(String facebookJson) throws Exception {
        File file = new File(context().getFilesDir(), "facebook.json");
        if (facebookJson == null)
            file.delete();
        else
            Files.write(file.toPath(), facebookJson.getBytes("UTF-8"));
        core.hasLoginEmail = false;
    }

    static Intent assertStarted(Activity from, Class<?> activity) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Whether the stand-in server got a request that starts so and holds each part. */
    static boolean requested(String start, String... parts) {
        for (String request : new ArrayList<>(StubServer.requests)) {
            if (request.startsWith(start) && Arrays.stream(parts).allMatch(request::contains))
                return true;
        }
        return false;
    }
}
