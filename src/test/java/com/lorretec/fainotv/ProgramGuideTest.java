/*
 * Exercises the program guide and FainoCore's alert store. Starring a program in ProgramActivity
 * writes alerts.json and sets an alarm. AlarmReceiver turns that alarm into a toast and a
 * notification that reopens MainActivity on the channel, and unstarring undoes all of this. Other
 * tests check that the day buttons request the right midnight and that only the last of several
 * quick day changes is shown. They also check how alerts are deduplicated, expired and numbered
 * across a save and reload. alertsFile reads the saved store back as UTF-8, and program builds a
 * Program whose from_original, unixtime and from_cal all describe the same start second.
 */
package com.lorretec.fainotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

public class ProgramGuideTest extends AppTest {

    static String alertsFile() throws Exception {
        return new String(Files.readAllBytes(new File(context().getFilesDir(), "alerts.json").toPath()), "UTF-8");
    }

    static Program program(String channelId, long startSeconds) {
        Program program = new Program();
        program.channel_id = channelId;
        program.from_original = "" + startSeconds;
        program.unixtime = startSeconds;
        program.from_cal = Util.toCalendar2(startSeconds);
        return program;
    }

    @Test
    public void guideStarsAProgramAndTheAlarmNotifiesIt() throws Exception {
        launchMain(new Intent());
        ProgramActivity guide = Robolectric.buildActivity(ProgramActivity.class,
                new Intent().putExtra("id", "3").putExtra("title", "НТВ")).setup().get();
        ListView list = guide.findViewById(R.id.listView1);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The date label starts on today's date, formatted as yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
                ((TextView) guide.findViewById(R.id.textView1)).getText().toString());
        // The last entry of channel 3's day is the series, and clicking a fresh row view for it
        // toggles its star.
        int last = list.getAdapter().getCount() - 1;
        Program program = (Program) list.getAdapter().getItem(last);
        assertEquals("Сериал «Пёс»", program.text);
        list.getAdapter().getView(last, null, list).performClick();

        assertTrue(program.star);
        assertTrue(alertsFile().contains("\"time\":\"" + program.from_original + "\""));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) guide.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm fires at the program's start in milliseconds, since from_cal is built from the
        // start seconds.
        assertEquals(program.from_cal.getTimeInMillis(), alarm.getTriggerAtMs());

        // The alarm's saved intent is delivered to AlarmReceiver directly rather than by moving
        // the clock.
        new AlarmReceiver().onReceive(guide, shadowOf(alarm.operation).getSavedIntent());
        assertEquals("Сериал «Пёс»", ShadowToast.getTextOfLatestToast());
        Alert alert = core.getAlert("3", program.from_original);
        Notification notification = shadowOf((NotificationManager) guide.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(alert.timer_id);
        assertEquals("НТВ", shadowOf(notification).getContentTitle());
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("open_channel", open.getStringExtra("cmd"));
        assertEquals("3", open.getStringExtra("channel_id"));
        // The default 99 is returned only when the timer_id extra is missing.
        assertEquals(alert.timer_id, open.getIntExtra("timer_id", 99));

        // A second click unstars the program, removing its alert and its alarm and leaving an
        // empty JSON array in the file.
        list.getAdapter().getView(last, null, list).performClick();
        assertFalse(program.star);
        assertNull(core.getAlert("3", program.from_original));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, new org.json.JSONArray(alertsFile()).length());
    }

    @Test
    public void previousAndNextDayRequestThatDaysMidnight() throws Exception {
        launchMain(new Intent());
        ProgramActivity guide = Robolectric.buildActivity(ProgramActivity.class,
                new Intent().putExtra("id", "1").putExtra("title", "Первый")).setup().get();
        // Sets local midnight today, then steps one day back. The request's date is that instant
        // in seconds: a midnight of 1700000000000 ms gives yesterday as date=1699913600.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, -1);
        // program_icon steps one day back and imageButton2 one day forward, so two forward taps
        // from yesterday land on tomorrow.
        guide.findViewById(R.id.program_icon).performClick();
        String yesterday = "date=" + day.getTimeInMillis() / 1000;
        // Only the newest entry in StubServer.requests is checked, so earlier loads don't count.
        waitFor(() -> StubServer.requests.get(StubServer.requests.size() - 1).endsWith(yesterday));
        day.add(Calendar.DATE, 2);
        guide.findViewById(R.id.imageButton2).performClick();
        guide.findViewById(R.id.imageButton2).performClick();
        String tomorrow = "date=" + day.getTimeInMillis() / 1000;
        waitFor(() -> StubServer.requests.get(StubServer.requests.size() - 1).endsWith(tomorrow));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()),
                ((TextView) guide.findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void quickDayTapsShowOnlyTheLastDay() throws Exception {
        launchMain(new Intent());
        ProgramActivity guide = Robolectric.buildActivity(ProgramActivity.class,
                new Intent().putExtra("id", "1").putExtra("title", "Первый")).setup().get();
        ListView list = guide.findViewById(R.id.listView1);
        waitFor(() -> list.getAdapter() != null);
        ArrayList<Runnable> downloads = new ArrayList<>();
        // Downloads are queued rather than run, so both taps start before either finishes. Running
        // them in tap order and then idling the main looper delivers both results.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        guide.findViewById(R.id.imageButton2).performClick();
        guide.findViewById(R.id.imageButton2).performClick();
        for (Runnable download : downloads)
            download.run();
        shadowOf(Looper.getMainLooper()).idle();
        // Two forward taps from today give today + 2, and every listed program must fall on that
        // date, so the earlier day's result must not win.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        assertTrue(list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            assertEquals(date, new SimpleDateFormat("yyyy-MM-dd")
                    .format(((Program) list.getAdapter().getItem(i)).from_cal.getTime()));
    }

    @Test
    public void alertsKeepOnePerProgramAndDropExpiredOnesWhenSaved() throws Exception {
        launchMain(new Intent());
        // Resets the timer counter so the ids in this test start from a known value.
        core.timer_id = -1;
        long now = System.currentTimeMillis() / 1000;
        Program future = program("2", now + 3600);
        // Adding the same program twice keeps one alert; the past program is kept in memory too,
        // which gives 2.
        core.addAlert(future);
        core.addAlert(future);
        core.addAlert(program("2", now - 3600));
        assertEquals(2, FainoCore.alertList.size());
        // After saving, clearing and reloading, only the future alert remains, so the expired one
        // is dropped along the way.
        core.saveAlerts();
        FainoCore.alertList.clear();
        core.timer_id = -1; // as after a restart
        core.loadAlerts();
        assertEquals(1, FainoCore.alertList.size());
        assertNotNull(core.getAlert("2", "" + (now + 3600)));
        core.addAlert(program("2", now + 7200));
        core.addAlert(program("2", now + 10800));
        // With the counter reset to -1 before the load, the two new alerts must still get ids
        // distinct from the reloaded one, so 3 distinct ids are expected.
        assertEquals(3, FainoCore.alertList.stream().mapToInt(alert -> alert.timer_id).distinct().count());
    }
}
