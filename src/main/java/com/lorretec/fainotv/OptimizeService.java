/*
 * Background service that polls a fixed JSON feed once an hour and raises a notification for at
 * most one unseen item per poll. onCreate restores the highest item id already shown from private
 * preferences. onStartCommand starts the polling thread if none is alive, and onDestroy stops it
 * through the volatile stop flag plus an interrupt. The thread persists the first id greater than
 * lastId before notifying. The notification opens MainActivity with the item's channel and URL as
 * extras.
 */
package com.lorretec.fainotv;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptimizeService extends Service {

    final MyBinder mBinder = new MyBinder();
    /**
     * Highest feed id already notified; it is also saved to preferences, so a restarted service
     * does not repeat items.
     */
    long lastId;
    boolean start;
    volatile boolean stop;

    Thread worker;
    int startcnt;

    private void showMessage(String sid, String title,String message,String channel_id,String NotifyUrl) {


        //define sound URI, the sound to be played when there's a notification
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setSound(soundUri)        //This sets the sound to play
                .setOnlyAlertOnce(true)
                .setVibrate(new long[]{0,1500})
                .setContentText(message);



        // Creates an explicit intent for an Activity in your app
        Intent i = new Intent(this, MainActivity.class);
        // PendingIntent matching compares the action, so using the item id as action keeps each
        // notification's intent and its own extras distinct from the previous one.
        i.setAction(sid);
        i.putExtra("cmd","open_channel");
        i.putExtra("channel_id",channel_id);
        i.putExtra("channel_id1",channel_id);
        i.putExtra("Notifyurl",NotifyUrl);
        i.putExtra("info1","info3 "+channel_id);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, i, 0);
        mBuilder.setContentIntent(resultPendingIntent);

        //Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A fixed notification id makes each new notification replace the previous one.
        int m=0;//at most one notification is shown
        mNotificationManager.notify(m,   mBuilder.build());
    }
    private static final String MY_PREFS_FILE_NAME = "OptimizeService.txt";
    private void mustRun()
    {
        Log.i("OPSE","mustRun() "+worker+" "+((worker!=null)? ""+ worker.isAlive():"NULL"));
        // Repeated start commands reuse a live worker rather than starting a second poll thread.
        if(worker==null || !worker.isAlive()){
            Log.i("OPSE", "mustRun() START");
            worker=new Thread(pollTask);
            worker.start();
        }

    }
    Runnable pollTask=new Runnable() {
        @Override
        public void run() {

            while(!stop){
                try {


                    String json = getStringContent("http://tvpush.provider.example/tv.json");
                    Log.i("OPSE","json: "+json);
                    // Any fetch or parse failure lands in the catch below, and the loop still
                    // sleeps before retrying.
                    JSONArray items = new JSONArray(json);

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) {
                            String sid=item.optString("id");
                            // A non-numeric id throws here and ends this pass's scan through the
                            // outer catch.
                            long lid=Long.parseLong(sid);
                            // Items are checked in feed order and the first id above lastId wins:
                            // with lastId 5 and ids 3, 7, 9, this pass shows 7 and the next hour's
                            // pass shows 9.
                            if(lid>lastId)
                            {
                                lastId=lid;

                                SharedPreferences sharedPref = getSharedPreferences(MY_PREFS_FILE_NAME, MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("lastId", Long.toString(lastId));
                                // The id is committed before the notification is shown, so a crash
                                // after this point skips the item rather than showing it twice.
                                editor.commit();

                                String title=item.optString("title");
                                String message=item.optString("message");
                                String channel_id=item.optString("channel_id");
                                String NotifyUrl=item.optString("url");
                                if (item != null) {
                                    showMessage(sid, title,message,channel_id,NotifyUrl);
                                }
                                break;//show one at a time
                            }
                        }

                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    // onDestroy's interrupt wakes this sleep early; the caught exception falls
                    // through to the loop test, which then sees stop and exits.
                    Thread.sleep(60 * 60000);// hour
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mustRun();
        start =true;
        startcnt++;
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and this method again.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("OPSE", "onCreate");

        SharedPreferences prefs = getSharedPreferences(MY_PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs == null)
            Log.i("ROO", "NO PREF SETTINGS FILE TO OPEN and read");
        else {

            // A missing entry parses to -1, and an unparsable one is ignored and leaves lastId at
            // 0, so either way every positive feed id counts as new.
            String slastId=prefs.getString("lastId","-1");
            if(slastId!=null)
            {
                try {
                    lastId= Long.parseLong(slastId);
                }
                catch(Exception ex2)
                {

                }

            }

        }
    }

    @Override
    public void onDestroy() {

        stop = true;
        if (worker != null)
            worker.interrupt();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }


    /**
     * Lets a client bound through onBind reach this service instance directly.
     */
    public class MyBinder extends Binder {
        OptimizeService getService() {
            return OptimizeService.this;
        }

    }
    /**
     * Returns the body fetched by Util.webGet, or null after logging the stack trace when the
     * fetch throws.
     */
    public static String getStringContent(String uri) throws Exception {



        Log.i("OPSE", "URL: " + uri);
        String content = null;
        try {
            content=Util.webGet(uri);
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));

            Log.i("OPSE", "ex " + errors.toString());

        }
        return content;
    }

}
