/*
 * Shows one channel's guide for a single day. The channel id and title arrive as intent extras,
 * and updateProgram truncates the shared calendar to local midnight, shows that date and starts a
 * DownloadProgramList for it. The task fetches JSON in the background and builds Program objects
 * for programs that have not yet ended, marking those that have a stored alert in FainoCore. Back
 * on the UI thread it hands the list to a ProgramArrayAdapter. The two arrow buttons move the
 * calendar by one day and reload, and tapping a row or its star toggles the alert and saves all
 * alerts through FainoCore.
 */
package com.lorretec.fainotv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramActivity extends Activity
{

    /**
     * Each download's onPreExecute replaces this with that download's fresh list, so it holds the
     * programs of the most recently started day.
     */
    public static ArrayList<Program> programList = new ArrayList<Program>();
    FainoCore core = FainoCore.newInstance();
    String channel_id;
    String title;
    Calendar calendar;
    TextView textView1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program);

        ListView listView = this.getListView();

        ImageButton btn1 = (ImageButton) findViewById(R.id.program_icon);
        btn1.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The last update set the calendar to midnight, so subtracting a day lands on the
                // previous midnight before updateProgram reloads.
                ProgramActivity.this.calendar.add(Calendar.DATE, -1);
                updateProgram();
            }
        });
        ImageButton btn2 = (ImageButton) findViewById(R.id.imageButton2);
        btn2.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                ProgramActivity.this.calendar.add(Calendar.DATE, 1);

                updateProgram();
            }
        });

        textView1 = (TextView) findViewById(R.id.textView1);
        calendar = Calendar.getInstance();
        Bundle extras = getIntent().getExtras();
        // Without extras no channel is known, so nothing is downloaded and the list stays empty.
        if (extras != null)
        {
            channel_id = extras.getString("id");
            title = extras.getString("title");

            updateProgram();
        }

    }

    public void onClick(View view)
    {

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {

        super.onPause();
    }

    private void updateProgram()
    {

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int offset_ms = calendar.get(Calendar.ZONE_OFFSET);
        if (offset_ms < 0)
            offset_ms = -offset_ms;

        int offset_sec = offset_ms / 1000;
        int offset_raw_min = offset_sec / 60;

        int hours = offset_raw_min / 60;
        int minutes = offset_raw_min % 60;

        // Truncating to local midnight makes the day buttons step whole days and gives the request
        // the day's start: at 19:30 local time, timeSeconds becomes that day's 00:00 in epoch
        // seconds.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 0);
        // Calendar months are zero-based, hence month + 1; the label reads year-month-day, zero
        // padded to 4, 2 and 2 digits.
        textView1.setText(String.format("%04d", year) + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day));
        long timeSeconds = calendar.getTimeInMillis() / 1000;

        // The URL-encoded title identifies the channel to the guide service. Each call starts a
        // new task, and whichever finishes last sets the list.
        new DownloadProgramList(title).execute("http://epg.provider.example/index.php?channel=" + Uri.encode(title) + "&date=" + timeSeconds);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_program, menu);
        return true;
    }

    private ListView getListView()
    {
        ListView listView = (ListView) findViewById(R.id.listView1);




        return listView;
    }

    class DownloadProgramList extends AsyncTask<String, Integer, Long>
    {

        String channel_name;

        // Each download fills its own list, so a day tapped while another loads doesn't mix into it.
        ArrayList<Program> programList;

        public DownloadProgramList(String channel_name)
        {
            this.channel_name = channel_name;

        }

        protected void onPostExecute(Long result)
        {

            super.onPostExecute(result);
            // The text array is built for logging; the adapter is given programList itself.
            String[] datas = new String[programList.size()];
            for (int i = 0; i < datas.length; i++)
            {
                datas[i] = programList.get(i).text;
                Log.i("ROO", "program: " + datas[i]);
            }
            ProgramArrayAdapter adapter = new ProgramArrayAdapter(ProgramActivity.this, R.layout.program, programList);

            ListView listView = ProgramActivity.this.getListView();
            // Assign adapter to ListView
            listView.setAdapter(adapter);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the background work, giving this task its own list and
            // publishing the same list through the static field.
            programList=ProgramActivity.programList=new ArrayList<Program>();

        }

        protected Long doInBackground(String... urls)
        {

            Log.i("ROO", "Loading... doInBackground");

            Calendar now= Calendar.getInstance();

            for (String u : urls)
            {
                Log.i("ROO", "u: " + u);
                try
                {
                    String json = Util.webGet(u);

                    // A failed fetch for one URL skips that URL without ending the task.
                    if (json == null)
                        continue;

                    Log.i("ROO", "json: " + json);

                    JSONObject root = new JSONObject(json);

                    // offset is added to raw start and stop for the display strings and unixtime,
                    // while from_cal and to_cal use the raw values; with start 1000 and offset
                    // 3600, unixtime is 4600.
                    long offset = root.optLong("offset");
                    JSONObject epg = root.optJSONObject("epg");
                    // A missing epg object makes this throw; the generic catch logs it and keeps
                    // whatever was already added.
                    Iterator<String> keys = epg.keys();
                    while (keys.hasNext())
                    {
                        String key = keys.next();
                        JSONObject channelObj = epg.optJSONObject(key);
                        String channel_id = channelObj.optString("channel_id");
                        JSONArray arr = channelObj.optJSONArray("programs");
                        if (arr != null)
                        {
                            for (int j = 0; j < arr.length(); j++)
                            {
                                Log.i("ROO", "j: 1 " + j);
                                JSONObject programObj = arr.optJSONObject(j);
                                if (programObj != null)
                                {
                                    Program program = new Program();
                                    // Each key of epg becomes the channel name of its programs.
                                    program.channel_name = key;
                                    program.name = programObj.optString("info");
                                    if (program.name.equals("QTV"))
                                    {
                                    }

                                    Log.i("grammMob", program.name);
                                    program.from = Util.nicerTime2(programObj.optLong("start") + offset);
                                    program.to = Util.nicerTime2(programObj.optLong("stop") + offset);
                                    program.text = programObj.optString("info");
                                    program.from_original=programObj.optString("start");
                                    program.from_cal = Util.toCalendar2(programObj.optLong("start"));
                                    program.to_cal = Util.toCalendar2(programObj.optLong("stop"));
                                    program.unixtime = programObj.optLong("start") + offset;
                                    // The star shows whether FainoCore already holds an alert for
                                    // this JSON channel id and raw start string.
                                    Alert alert = core.getAlert(channel_id, program.from_original);
                                    if (alert != null)
                                    {
                                        program.star = true;
                                    }

                                    // Programs that ended before the task started are dropped; one
                                    // running at that moment is kept.
                                    if(!program.to_cal.before(now))
                                   programList.add(program);
                                }
                            }
                        }
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // onPostExecute ignores this value and reads programList instead.
            return null;
        }

        private String nicerTime(String time)
        {
            String result;
            if (time == null)
                result = null;
            else
            {
                try
                {

                    // Characters 8 to 11 become hour and minute, so a string with 1930 at those
                    // positions gives 19:30; a shorter string throws and yields --:--.
                    String hour = time.substring(8, 10);
                    String minute = time.substring(10, 12);
                    result = hour + ":" + minute;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    result = "--:--";
                }

            }
            return result;
        }

    }

    class ProgramArrayAdapter extends ArrayAdapter<Program>
    {
        Context context;
        List<Program> list;
        int textViewResourceId;

        public ProgramArrayAdapter(Context context, int textViewResourceId, List<Program> objects)
        {
            super(context, textViewResourceId, objects);

            this.context = context;
            this.list = objects;
            this.textViewResourceId=textViewResourceId;
        }

        @Override
        public int getCount()
        {

            return list.size();

        }

        @Override
        public Program getItem(int position)
        {

            return list.get(position);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {

            View row = convertView;
            // A recycled row is reused when the list offers one, and the layout is inflated only
            // otherwise. Every field below is reset, so no stale values remain.
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(textViewResourceId, parent, false);
            }

            final Program program = getItem(position);

            TextView tv=(TextView) row.findViewById(R.id.program_name);
            tv.setText(program.text);
            TextView tv1=(TextView)row.findViewById(R.id.program_time);
            tv1.setText(program.from);
            final ImageButton ib=(ImageButton)row.findViewById(R.id.program_icon);
            if(program.star)
            {
                ib.setImageResource(android.R.drawable.btn_star_big_on);
            }
            else
                ib.setImageResource(android.R.drawable.btn_star_big_off);
            Calendar now= Calendar.getInstance();
            // Rows are greyed by end time when drawn, so a program that ends while the list is
            // open turns grey on the next redraw.
            if(program.to_cal.before(now))
            {
                row.setBackgroundColor(Color.GRAY);

            }
            else row.setBackgroundColor(Color.WHITE);

            View.OnClickListener clk=new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    Calendar now= Calendar.getInstance();// current local time

                    // An ended program can only be unstarred; a running or upcoming one toggles.
                    if(!program.to_cal.before(now)) {
                        program.star = !program.star;
                    }
                    else program.star = false;
                    ProgramArrayAdapter.this.notifyDataSetChanged();
                    // The alert is stored under the activity's channel id from the intent, not the
                    // one read from the JSON.
                    program.channel_id = channel_id;
                    // Adds the alert when the star is on for a program not yet ended, and
                    // otherwise removes it by channel, raw start and start calendar. All alerts
                    // are then saved.
                    if (program.star && !program.to_cal.before(now))
                        core.addAlert(program);
                    else
                        core.removeAlert(channel_id,program.from_original, program.from_cal);

                    core.saveAlerts();


                }
            };
            row.setOnClickListener(clk);
            ib.setOnClickListener(clk);

            return row;
        }

    }


    /**
     * Parses a string laid out as four digits of year, then two each of month, day, hour and
     * minute, into a local Calendar with seconds set to zero. The month is stored minus one
     * because Calendar months start at zero. Null input, or input whose parsing throws, gives
     * null.
     */
    public static Calendar toCalendar(String value)
    {
        Calendar result;
        if (value == null)
            result = null;
        else
            try
            {
                result = Calendar.getInstance();
                result.set(Calendar.YEAR, Convert.toInt(value.substring(0, 4)));
                result.set(Calendar.MONTH, Convert.toInt(value.substring(4, 6)) - 1);
                result.set(Calendar.DAY_OF_MONTH, Convert.toInt(value.substring(6, 8)));
                result.set(Calendar.HOUR_OF_DAY, Convert.toInt(value.substring(8, 10)));
                result.set(Calendar.MINUTE, Convert.toInt(value.substring(10, 12)));
                result.set(Calendar.SECOND, 0);
            }
            catch (Exception e)
            {
                result = null;
            }
        return result;
    }

}
