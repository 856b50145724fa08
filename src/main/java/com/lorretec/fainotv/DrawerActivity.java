package com.lorretec.fainotv;

import android.content.Intent;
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
 * A screen with the navigation drawer (the main and the category screens): its items are routed
 * by FainoCore, and FainoCore gets the CallbackManager whose results this screen forwards, so the
 * share dialog's result reaches its callback.
 */
public abstract class DrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    FainoCore core = FainoCore.newInstance();
    CallbackManager callbackManager;
    DrawerLayout drawer;
    NavigationView navigationView;

    /**
     * The layout holds the toolbar, drawer_layout and nav_view.
     */
    void setDrawerContentView(int layout, String title) {
        callbackManager = CallbackManager.Factory.create();
        setContentView(layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (title != null)
            toolbar.setTitle(title);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * The drawer is set up again on every resume, so it follows a login or logout made meanwhile.
     */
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
