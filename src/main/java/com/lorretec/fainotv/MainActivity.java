package com.lorretec.fainotv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.lorretec.fainotv.util.IabHelper;

/**
 * The main screen: the channel list and the featured channels, with the navigation drawer.
 * Opened from a notification, it plays the channel named by the "open_channel" command once the
 * list is loaded.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    FainoCore core = FainoCore.newInstance();
    CallbackManager callbackManager;
    MyChannelItemRecyclerViewAdapter channelAdapter;
    MyChannelItemRecyclerViewAdapter featuredAdapter;
    DrawerLayout drawer;
    NavigationView navigationView;
    String pendingChannelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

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
        core.setTopActivity(this, callbackManager);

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
        core.setTopActivity(this, callbackManager);
        core.setupNavigationView(this, navigationView);
        core.setMainActivity2(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        core.processNavigationMenu(this, item.getItemId());
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
