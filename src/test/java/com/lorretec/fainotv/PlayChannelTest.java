/*
 * Checks how FainoCore.showVideo picks where a channel plays: the login screen, the built-in
 * VideoActivity2, the unpaid screen, or an outside player package chosen by the player_list
 * preference. It also drives VideoActivity2 and UnpaidActivity directly with the url, group and
 * deviceToken extras that showVideo passes.
 */
package com.lorretec.fainotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVideoView;

public class PlayChannelTest extends AppTest {

    @Test
    public void tapOnRowPlaysOrAsksForLoginOrPayment() throws Exception {
        MainActivity main = launchMain(new Intent());
        // Tapping row 1 while logged out opens login, yet a direct showVideo call for channel 1
        // still plays it with a v= parameter added.
        main.<android.support.v7.widget.RecyclerView>findViewById(R.id.channel_list).getChildAt(1).performClick();
        assertStarted(main, Login2Activity.class);
        core.showVideo(main, core.getChannelByChannelId("1"));
        assertTrue(assertStarted(main, VideoActivity2.class).getStringExtra("url").contains("/stream/1.m3u8?v="));

        login("{\"email\":\"viewer@example.com\",\"id\":\"42\"}");
        // Channel 4's group is unpaid, so UnpaidActivity receives that group and the device token.
        core.showVideo(main, core.getChannelByChannelId("4"));
        Intent unpaid = assertStarted(main, UnpaidActivity.class);
        assertEquals("Премиум", ((ChannelGroup) unpaid.getSerializableExtra("group")).group_name);
        assertEquals(FainoCore.deviceToken, unpaid.getStringExtra("deviceToken"));
        // A bare Channel has no source; showVideo then starts MainActivity instead of a player.
        Channel noSource = new Channel();
        core.showVideo(main, noSource);
        assertStarted(main, MainActivity.class);
    }

    @Test
    public void mxPreferenceTriesProThenFreeThenBuiltIn() throws Exception {
        MainActivity main = launchMain(new Intent());
        // With player_list set to mx, showVideo tries the two packages below in order and falls
        // back to VideoActivity2 when neither is installed.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("player_list", "mx").commit();
        Channel channel = core.getChannelByChannelId("1");
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        // Both packages are installed first, then removed one at a time to walk down the fallback
        // order.
        for (String mx : new String[] {"com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ad"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = mx;
            pm.installPackage(info);
        }
        core.showVideo(main, channel);
        Intent pro = shadowOf(main).getNextStartedActivity();
        assertEquals("com.mxtech.videoplayer.pro", pro.getPackage());
        // Outside players get the source as the intent data, not as a url extra.
        assertEquals(channel.source, pro.getDataString());
        pm.removePackage("com.mxtech.videoplayer.pro");
        core.showVideo(main, channel);
        assertEquals("com.mxtech.videoplayer.ad", shadowOf(main).getNextStartedActivity().getPackage());
        pm.removePackage("com.mxtech.videoplayer.ad");
        core.showVideo(main, channel);
        assertEquals(channel.source, assertStarted(main, VideoActivity2.class).getStringExtra("url"));
    }

    @Test
    public void builtInPlayerPlaysTheUrlAndSizesTheViewOncePrepared() {
        String url = "http://tvapp.service.example/stream/1.m3u8";
        VideoActivity2 video = Robolectric.buildActivity(VideoActivity2.class, new Intent().putExtra("url", url)).setup().get();
        MyVideoView view = video.findViewById(R.id.video_view);
        ShadowVideoView player = shadowOf(view);
        assertEquals(url, player.getVideoURIString());
        // Before the player is prepared, the view takes its parent's width.
        assertEquals(((View) view.getParent()).getWidth(), view.getMeasuredWidth());
        // The prepared callback is fired by hand; the view then starts, and measuring it with
        // unspecified specs (0, 0) must give a non-zero size.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        view.measure(0, 0);
        assertTrue(view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0);
    }

    @Test
    public void unpaidScreenNamesTheGroupAndOpensTheSubscriptionPage() {
        ChannelGroup group = new ChannelGroup();
        group.group_name = "Премиум";
        UnpaidActivity unpaid = Robolectric.buildActivity(UnpaidActivity.class,
                new Intent().putExtra("group", group).putExtra("deviceToken", "token-1")).setup().get();
        assertTrue(((TextView) unpaid.findViewById(R.id.unpaid_text)).getText().toString().contains("Премиум"));
        unpaid.findViewById(R.id.button_buy).performClick();
        // The buy button opens URL_CHAN_SUB with the device token appended directly, with no
        // separator added.
        assertEquals(FainoCore.URL_CHAN_SUB + "token-1", shadowOf(unpaid).getNextStartedActivity().getDataString());
    }
}
