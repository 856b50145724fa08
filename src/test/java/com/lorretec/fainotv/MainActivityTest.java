/*
 * Checks how MainActivity behaves at start-up. It covers the channel and featured lists filled
 * from the downloaded data, and a notification intent that clears its notification, plays a
 * channel and opens a page. It also covers drawer routing before and after login, and the Kabba
 * screen. The text helper reads a TextView from a RecyclerView child by position, so it works only
 * once that many rows have been laid out.
 */
package com.lorretec.fainotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretec.Kabba;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppTest {

    static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsChannelsWithProgramNowAndFeatured() throws Exception {
        MainActivity main = launchMain(new Intent(Intent.ACTION_MAIN));
        RecyclerView list = main.findViewById(R.id.channel_list);
        RecyclerView featured = main.findViewById(R.id.featured_list);
        // Five channel rows and three featured rows come from the server data, and the positions
        // used below rely on that order.
        waitFor(() -> list.getChildCount() == 5 && featured.getChildCount() == 3);
        assertEquals("Первый", text(list, 0, R.id.channel_title));
        assertEquals("Культура", text(list, 3, R.id.channel_title));
        // The current-program line must be a time such as 19:30 followed by a title.
        assertTrue(text(list, 0, R.id.channel_now).matches("\\d\\d:\\d\\d .+"));
        assertEquals("Культура", text(featured, 2, R.id.channel_title));
        // The program button in row 2 opens the guide with that row's channel title as the title
        // extra.
        list.getChildAt(2).findViewById(R.id.channel_program).performClick();
        assertEquals("НТВ", assertStarted(main, ProgramActivity.class).getStringExtra("title"));
    }

    @Test
    public void notificationHidesAlarmOpensUrlAndPlaysChannelOnceLoaded() throws Exception {
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 7 is posted so that the timer_id 7 extra can be seen to cancel
        // it.
        nm.notify(7, new Notification());
        Intent intent = new Intent().putExtra("cmd", "open_channel").putExtra("channel_id", "1")
                .putExtra("timer_id", 7).putExtra("Notifyurl", "http://tvapp.service.example/news.html");
        ShadowActivity main = shadowOf(launchMain(intent));
        assertEquals(0, shadowOf(nm).size());
        // Start order matters: first the player for channel 1, then a view intent for Notifyurl,
        // then nothing else.
        Intent played = main.getNextStartedActivity();
        assertEquals(VideoActivity2.class.getName(), played.getComponent().getClassName());
        assertTrue(played.getStringExtra("url").startsWith("http://tvapp.service.example/stream/1.m3u8?"));
        assertEquals("http://tvapp.service.example/news.html", main.getNextStartedActivity().getDataString());
        assertNull(main.getNextStartedActivity());
    }

    @Test
    public void drawerRoutesItemsAndFollowsLogin() throws Exception {
        MainActivity main = launchMain(new Intent());
        NavigationView nav = main.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        // Logged out: the share item is hidden and loggedIn reads false even with true as the
        // default, so a false value must have been written.
        assertFalse(menu.findItem(R.id.menu_item_share).isVisible());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("loggedIn", true));
        ImageView photo = nav.getHeaderView(0).findViewById(R.id.photo);
        assertEquals(R.drawable.defaultuser_icon, shadowOf(photo.getDrawable()).getCreatedFromResId());
        photo.performClick();
        assertStarted(main, Login2Activity.class);
        // nav_musi routes to the tag screen with its tag passed as an extra.
        main.onNavigationItemSelected(menu.findItem(R.id.nav_musi));
        assertEquals("Музыка", assertStarted(main, TagChannelActivity.class).getStringExtra("tag"));
        main.onNavigationItemSelected(menu.findItem(R.id.menu_settings));
        assertStarted(main, Settings2Activity.class);

        login("{\"email\":\"viewer@example.com\",\"id\":\"42\"}");
        // setupNavigationView is called by hand after login, so the drawer is refreshed without
        // relaunching; reading loggedIn with a false default proves true was written.
        core.setupNavigationView(main, nav);
        assertTrue(menu.findItem(R.id.menu_item_share).isVisible());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("loggedIn", false));
    }

    @Test
    public void nativeCheckScreenShowsTheLibraryTextAndLogsItsChannels() {
        // The Kabba screen's content view is a TextView with text, and it logs its channels under
        // the tvzoom tag.
        Kabba kabba = Robolectric.buildActivity(Kabba.class).setup().get();
        assertTrue(((TextView) shadowOf(kabba).getContentView()).getText().length() > 0);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tvzoom"))
            logged |= item.msg.equals("1 1 5 Спорт 1");
        assertTrue(logged);
    }
}
