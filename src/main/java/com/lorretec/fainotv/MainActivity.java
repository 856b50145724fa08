package com.lorretec.fainotv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.lorretec.fainotv.util.IabHelper;

/**
 * The main screen: the channel list and the featured channels, with the navigation drawer.
 * Opened from a notification, it plays the channel named by the "open_channel" command once the
 * list is loaded.
 */
public class MainActivity extends DrawerActivity {

    MyChannelItemRecyclerViewAdapter channelAdapter;
    MyChannelItemRecyclerViewAdapter featuredAdapter;
    String pendingChannelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        setDrawerContentView(R.layout.activity_main, null);

        RecyclerView channelList = (RecyclerView) findViewById(R.id.channel_list);
        channelList.setLayoutManager(new LinearLayoutManager(this));
        channelAdapter = new MyChannelItemRecyclerViewAdapter(this, false);
        channelList.setAdapter(channelAdapter);
        RecyclerView featuredList = (RecyclerView) findViewById(R.id.featured_list);
        featuredList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        featuredAdapter = new MyChannelItemRecyclerViewAdapter(this, true);
        featuredList.setAdapter(featuredAdapter);

        if (core.adsBilling.mHelper == null)
            core.adsBilling.mHelper = new IabHelper(getApplicationContext());
        core.setChannelAdapter(channelAdapter);
        core.setFeaturedChannelAdapter(featuredAdapter);
        core.setChannelListView(channelList);
        core.setMainActivity(this);

        handleCommand(getIntent());
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(RateActivity.RATE_SHOWN_KEY, false))
            startActivity(new Intent(this, RateActivity.class));
    }

    /**
     * The extras of the alarm and push notifications: the alarm's notification is hidden, a push
     * message's url opens in the browser and the channel plays once the list is loaded.
     */
    private void handleCommand(Intent intent) {
        if (!Util.cmp(intent.getStringExtra("cmd"), "open_channel"))
            return;
        if (intent.hasExtra("timer_id"))
            AlarmReceiver.hideNotification(this, intent.getIntExtra("timer_id", 0));
        String url = intent.getStringExtra("Notifyurl");
        if (url != null && !url.isEmpty())
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        pendingChannelId = intent.getStringExtra("channel_id");
        if (!FainoCore.channelList.isEmpty())
            refreshChannelList();
    }

    /**
     * Shows the list that the download just put in FainoCore.channelList and picks its featured
     * channels.
     */
    public void refreshChannelList() {
        FainoCore.featuredList.clear();
        for (Channel channel : FainoCore.channelList) {
            if (channel.featured)
                FainoCore.featuredList.add(channel);
        }
        channelAdapter.notifyDataSetChanged();
        featuredAdapter.notifyDataSetChanged();
        Channel channel = core.getChannelByChannelId(pendingChannelId);
        if (channel != null) {
            pendingChannelId = null;
            core.showVideo(this, channel);
        }
    }

    /**
     * Comes back here after login or a purchase: a list invalidated meanwhile is downloaded again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        core.setMainActivity2(this);
    }
}
