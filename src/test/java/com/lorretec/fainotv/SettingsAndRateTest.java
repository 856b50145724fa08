/*
 * Checks Settings2Activity's player choice and login section, and when RateActivity is shown and
 * what a rating sends. The text helper reads a TextView by id from any activity. The settings test
 * keeps its ActivityController so it can pause and resume the screen after logging in, and then
 * reads the login text again.
 */
package com.lorretec.fainotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsAndRateTest extends AppTest {

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsChooseThePlayerOpenLoginFollowItAndGoUp() throws Exception {
        ActivityController<Settings2Activity> controller = Robolectric.buildActivity(Settings2Activity.class).setup();
        Settings2Activity settings = controller.get();
        assertTrue(text(settings, R.id.player_info).endsWith("(Используется: встроенный плеер)"));
        settings.findViewById(R.id.button_player).performClick();
        // Item 0 of the player dialog stores mx in player_list and changes the info text to match.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("mx", PreferenceManager.getDefaultSharedPreferences(settings).getString("player_list", ""));
        assertTrue(text(settings, R.id.player_info).endsWith("(Используется: MX Player)"));

        assertTrue(text(settings, R.id.text_login2).startsWith("Для просмотра"));
        settings.findViewById(R.id.button_login).performClick();
        assertStarted(settings, Login2Activity.class);
        login("{\"email\":\"viewer@example.com\",\"id\":\"42\"}");
        // The login text is read only after a pause and resume, and by then it offers logout.
        controller.pause().resume();
        assertEquals("Выход из учетной записи.", text(settings, R.id.text_login2));

        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), settings.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void mainOpensRatingOnceAndATopRatingOpensTheStoreAndIsPosted() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        // With the shown flag removed, the first launch opens RateActivity; once RateActivity has
        // been built, the next launch starts nothing.
        prefs.edit().remove(RateActivity.RATE_SHOWN_KEY).commit();
        assertStarted(launchMain(new Intent()), RateActivity.class);
        RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        assertNull(shadowOf(launchMain(new Intent())).getNextStartedActivity());

        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4.5f);
        ((EditText) rate.findViewById(R.id.editText)).setText("Отлично");
        rate.findViewById(R.id.button2).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.lorretec.fainotv",
                shadowOf(rate).getNextStartedActivity().getDataString());
        waitFor(() -> requested("POST /tv_v5/PostRating.php", "\"rate\":5", "Отлично"));
    }
}
