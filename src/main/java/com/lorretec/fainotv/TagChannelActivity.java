package com.lorretec.fainotv;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.facebook.CallbackManager;

/**
 * A category screen: the programs of the "tag" extra, with the same drawer as the main screen.
 */
public class TagChannelActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    FainoCore core = FainoCore.newInstance();
    CallbackManager callbackManager;
    DrawerLayout drawer;
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_tag_channel);
        String tag = getIntent().getStringExtra("tag");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(tag);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        core.setTagChannelActivity(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, TagChannelFragment.newInstance(tag)).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        core.setTopActivity(this, callbackManager);
        core.setupNavigationView(this, navigationView);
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
