/*
 * Checks that boot starts OptimizeService and that a poll notifies the first message newer than
 * the lastId kept in the OptimizeService.txt preferences, then stores that message's id. poll
 * starts the service with a start command and waits until its worker thread is in TIMED_WAITING,
 * which the test takes as the end of one poll.
 */
package com.lorretec.fainotv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

    @Test
    public void bootStartsThePushService() {
        new BootReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(OptimizeService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());
    }

    /** Starts the service as after a boot and waits until its first poll is done. */
    static void poll() throws Exception {
        OptimizeService service = Robolectric.buildService(OptimizeService.class).create().startCommand(0, 1).get();
        waitFor(() -> service.worker.getState() == Thread.State.TIMED_WAITING);
    }

    @Test
    public void eachPollNotifiesTheFirstNewerMessageAndKeepsItsId() throws Exception {
        SharedPreferences prefs = context().getSharedPreferences("OptimizeService.txt", Context.MODE_PRIVATE);
        // Starting from lastId 1, the first poll shows message 2 and stores 2. The second shows
        // message 3, and the third finds nothing newer, leaving no notification and lastId 3.
        prefs.edit().putString("lastId", "1").commit();
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        poll();
        // Both messages are read from notification id 0, so each new one takes the previous one's
        // place.
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("Премьера", shadowOf(notification).getContentTitle());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("2", open.getStringExtra("channel_id"));
        assertEquals("http://tvapp.service.example/news.html", open.getStringExtra("Notifyurl"));
        assertEquals("2", prefs.getString("lastId", null));

        poll();
        assertEquals("Сегодня на НТВ", shadowOf(shadowOf(nm).getNotification(0)).getContentTitle());
        nm.cancelAll();
        poll();
        assertEquals(0, shadowOf(nm).size());
        assertEquals("3", prefs.getString("lastId", null));
    }
}
