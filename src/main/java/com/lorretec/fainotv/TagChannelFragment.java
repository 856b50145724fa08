/*
 * Downloads one tag's programs for today and shows them as a flat list of TagChannel rows, with a
 * header row for each channel followed by that channel's programs. onCreateView builds the
 * RecyclerView and its adapter over items, then starts DownloadTagList with the tag and the
 * current time. The task parses in the background, and onPostExecute refills items in place. A tap
 * reaches toggleStar through the listener, which updates the star and the alert list in core and
 * saves the alerts.
 */
package com.lorretec.fainotv;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Today's programs of one tag, each channel's under a header row with its logo. A tapped program
 * is starred or unstarred as in the program guide.
 */
public class TagChannelFragment extends Fragment {

    /**
     * What the adapter calls back: the tapped row, and the activity whose context loads the logos.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TagChannel item);

        Activity getActivity();
    }

    FainoCore core = FainoCore.newInstance();
    /**
     * The adapter holds this very list, so new data must be copied into it and the field never
     * reassigned.
     */
    final ArrayList<TagChannel> items = new ArrayList<>();
    MyTagChannelRecyclerViewAdapter adapter;

    /**
     * The tag travels in the arguments so a re-created fragment still has it for onCreateView.
     */
    public static TagChannelFragment newInstance(String tag) {
        TagChannelFragment fragment = new TagChannelFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = new RecyclerView(inflater.getContext());
        view.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new MyTagChannelRecyclerViewAdapter(items, new OnListFragmentInteractionListener() {
            @Override
            public void onListFragmentInteraction(TagChannel item) {
                toggleStar(item);
            }

            @Override
            public Activity getActivity() {
                return TagChannelFragment.this.getActivity();
            }
        });
        view.setAdapter(adapter);
        // Seconds, not milliseconds, since the request's date parameter takes a unix time.
        long now = System.currentTimeMillis() / 1000;
        // Uri.encode makes any tag safe in a query, turning a space into %20. The download runs
        // each time the view is created.
        new DownloadTagList().execute(FainoCore.URL_PROGRAM + "?tag=" + Uri.encode(getArguments().getString("tag")) + "&date=" + now);
        return view;
    }

    /**
     * As in the program guide: a program that is over loses its star and its alert.
     */
    void toggleStar(TagChannel item) {
        Calendar now = Calendar.getInstance();
        // A program that is running or still to come can be toggled. One that ended at 21:00 and
        // is tapped at 21:05 is forced to unstarred.
        if (!item.to_cal.before(now)) {
            item.star = !item.star;
        } else
            item.star = false;
        adapter.notifyDataSetChanged();
        // An alert is added only for a starred program that is not over; unstarring and ended
        // programs both remove it. The alerts are saved in either case.
        if (item.star && !item.to_cal.before(now)) {
            Program program = new Program();
            program.channel_id = item.channel_id;
            program.channel_name = item.channel_name;
            program.name = item.name;
            // The start is kept as the server's raw string, the key getAlert and removeAlert look
            // alerts up by.
            program.from_original = item.from_original;
            program.from_cal = item.from_cal;
            program.unixtime = item.unixtime;
            core.addAlert(program);
        } else
            core.removeAlert(item.channel_id, item.from_original, item.from_cal);
        core.saveAlerts();
    }

    /**
     * Parses on a worker thread and hands the rows to onPostExecute on the main thread.
     */
    class DownloadTagList extends AsyncTask<String, Integer, ArrayList<TagChannel>> {

        @Override
        protected ArrayList<TagChannel> doInBackground(String... urls) {
            ArrayList<TagChannel> rows = new ArrayList<>();
            String json = Util.webGet(urls[0]);
            // On a failed download the list comes back empty, so onPostExecute clears any rows
            // already shown.
            if (json == null)
                return rows;
            try {
                JSONObject root = new JSONObject(json);
                // The offset shifts only the display times and unixtime, while from_cal and to_cal
                // use the raw start and stop. With start 1000 and offset 3600, the row shows 4600
                // formatted in UTC, but from_cal is 1000.
                long offset = root.optLong("offset");
                JSONObject epg = root.optJSONObject("epg");
                Iterator<String> keys = epg.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject channelObj = epg.optJSONObject(key);
                    // Each key of "epg" becomes a header row, and the key doubles as the channel's
                    // name.
                    TagChannel header = new TagChannel();
                    header.channel = true;
                    header.channel_name = key;
                    header.channel_id = channelObj.optString("channel_id");
                    rows.add(header);
                    JSONArray arr = channelObj.optJSONArray("programs");
                    // A missing "programs" array leaves a header with no programs; entries that
                    // are not objects are skipped.
                    for (int j = 0; arr != null && j < arr.length(); j++) {
                        JSONObject programObj = arr.optJSONObject(j);
                        if (programObj != null) {
                            TagChannel row = new TagChannel();
                            row.channel_id = header.channel_id;
                            row.channel_name = key;
                            row.name = programObj.optString("info");
                            row.text = row.name;
                            row.from = Util.nicerTime2(programObj.optLong("start") + offset);
                            row.to = Util.nicerTime2(programObj.optLong("stop") + offset);
                            row.from_original = programObj.optString("start");
                            row.from_cal = Util.toCalendar2(programObj.optLong("start"));
                            row.to_cal = Util.toCalendar2(programObj.optLong("stop"));
                            row.unixtime = programObj.optLong("start") + offset;
                            // Restores the star from any saved alert, keyed the same way as in
                            // toggleStar: channel_id and the raw start string.
                            row.star = core.getAlert(row.channel_id, row.from_original) != null;
                            rows.add(row);
                        }
                    }
                }
            } catch (JSONException e) {
                // Rows parsed before the error are still returned and shown.
                e.printStackTrace();
            }
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<TagChannel> rows) {
            // Refilled in place, since the adapter holds this list.
            items.clear();
            items.addAll(rows);
            adapter.notifyDataSetChanged();
        }
    }
}
