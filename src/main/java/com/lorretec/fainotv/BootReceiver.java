/*
 * Logs and then starts OptimizeService for every broadcast it receives, so the service can run
 * without any activity being open.
 */
package com.lorretec.fainotv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context,Intent intent)
	{
		Log.i("OPSE","ONBOOTCOMPLETE");
		Intent startServiceIntent=new Intent(context,OptimizeService.class);
		context.startService(startServiceIntent);
	}
}
