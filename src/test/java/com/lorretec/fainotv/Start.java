/*
 * Launches the main screen and prints its featured titles, each channel with its current program,
 * and the visible drawer items. It reuses MainActivityTest.text to read each row.
 */
package com.lorretec.fainotv;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;

/**
 * The app's start (see README), not part of the test run: launches the main screen as the
 * phone's launcher does, waits for the download and prints what the screen shows.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        // Uses the package's own launch intent, so the activity comes from the manifest's launcher
        // entry.
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        MainActivity main = launchMain(launcher);
        RecyclerView list = main.findViewById(R.id.channel_list);
        RecyclerView featured = main.findViewById(R.id.featured_list);
        // The loops read child views, not adapter items, so the wait lasts until every item has
        // been laid out as a child.
        waitFor(() -> list.getChildCount() == list.getAdapter().getItemCount());
        StringBuilder out = new StringBuilder("\n== " + main.getString(R.string.app_name) + " ==\nFeatured:");
        for (int i = 0; i < featured.getChildCount(); i++)
            out.append("  [").append(MainActivityTest.text(featured, i, R.id.channel_title)).append("]");
        out.append("\nChannels:\n");
        for (int i = 0; i < list.getChildCount(); i++)
            out.append(String.format("  %-10s %s%n", MainActivityTest.text(list, i, R.id.channel_title),
                    MainActivityTest.text(list, i, R.id.channel_now)));
        out.append("Drawer:");
        NavigationView nav = main.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            // Hidden items, such as share while logged out, are skipped.
            if (item.isVisible())
                out.append("  ").append(item.getTitle());
        }
        System.out.println(out);
    }
}
