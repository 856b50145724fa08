/*
 * Schedules, fires and cancels program reminders, all keyed by one timer id. SetAlarm packs a
 * program's channel, name and start into a broadcast PendingIntent and sets an RTC_WAKEUP alarm at
 * the program's start time. When that alarm fires, onReceive shows a toast and a notification
 * under the same id. Tapping the notification opens MainActivity with an "open_channel" command
 * for that channel. CancelAlarm and hideNotification reuse the id to remove the alarm and the
 * notification.
 */
package com.lorretec.fainotv;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver
{
	FainoCore core=FainoCore.newInstance();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String channel_name=intent.getStringExtra("channel_name");
		String program_name=intent.getStringExtra("program_name");
		String channel_id=intent.getStringExtra("channel_id");
		String from_original=intent.getStringExtra("from_original");
		int timer_id=intent.getIntExtra("timer_id",0);

		Toast t=Toast.makeText(context,program_name,Toast.LENGTH_LONG);
		t.show();

		Uri alarmSound=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.notification_icon)
		.setContentTitle(channel_name)
		.setSound(alarmSound)
		.setOnlyAlertOnce(true)
		.setVibrate(new long[] { 0,1500 })
		.setContentText(program_name);
		
		
		Intent i = new Intent(context, MainActivity.class);
		i.putExtra("cmd","open_channel");
		i.putExtra("channel_id",channel_id);
		i.putExtra("channel_id1",channel_id);
		i.putExtra("info1","info2 "+channel_id);
		i.putExtra("timer_id",timer_id);
		// The timer id is the request code, so each reminder gets its own PendingIntent; with
		// flags 0, an existing matching PendingIntent is returned with its old extras.
		PendingIntent resultPendingIntent=PendingIntent.getActivity(context,timer_id,i,0);

		mBuilder.setContentIntent(resultPendingIntent);
		
		NotificationManager mNotificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The notification id is the timer id, which is what hideNotification cancels.
		mNotificationManager.notify(timer_id,mBuilder.build());
	}


	public static void hideNotification(Context ctx,int timer_id){
		NotificationManager mNotificationManager=(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancel(timer_id);  
	}

	
	
	
	private static final int NOTIFICATION_MESSAGE_ID=1;
	public static void SetAlarm(Context context,int id,Program p)
	{
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Intent i=new Intent(context,AlarmReceiver.class);
		i.putExtra("channel_name",p.channel_name);
		i.putExtra("program_name",p.name);
		i.putExtra("channel_id",p.channel_id);
		i.putExtra("from_original",p.from_original);
		i.putExtra("timer_id",id);
		
		// PendingIntents are matched on intent and request code but not on extras, so CancelAlarm
		// can rebuild one with the same id and no extras and still cancel this alarm.
		PendingIntent pi=PendingIntent.getBroadcast(context,id,i,0);

		long time1=p.from_cal.getTimeInMillis();
		long time2=System.currentTimeMillis();
		// dtime is the number of seconds until the start and is only logged; for example, a start
		// 90,000 ms away logs 90, and a past start logs a negative value.
		long dtime=(time1-time2)/1000;
		Log.i("ALARM","dtime"+dtime);
		// If time1 is already in the past, AlarmManager delivers the alarm at once.
		am.set(AlarmManager.RTC_WAKEUP,time1,pi);
	}

	public static void CancelAlarm(Context context,int id)
	{
		Intent intent=new Intent(context,AlarmReceiver.class);
		PendingIntent sender=PendingIntent.getBroadcast(context,id,intent,0);
		AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

}
