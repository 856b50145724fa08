/*
 * Activity that, on creation, writes a temporary file holding "OK" and passes its path with fixed
 * string arguments to a native method from the "cccp" library. That method returns a JSON array,
 * which is logged. For each session object in the array, its session_id goes to a second native
 * method, and the id and name of each of its channels are logged under the tag "tvzoom". The
 * screen then shows the string from a third native call in a plain TextView. The static block
 * loads the library when the class is initialized, before any native method can run.
 */
package com.lorretec;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kabba extends Activity
{

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		
		
			
			// p stays null if creating or writing the temp file throws, and the native call still
			// receives that null.
			String p = null;
		try {
			File f1 = File.createTempFile("ca17", "txt");
			FileWriter w = new FileWriter(f1);
			w.write("OK");
			w.close();
			p = f1.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String out1 = nativeSetTemp1(p,"f42g3287fh24","24t323r1","325","2375","267565234");
		Log.i("tvzoom",out1);
		try {
			JSONArray arr = new JSONArray(out1);
			for (int i=0;i<arr.length();i++){
				JSONObject o_session = arr.optJSONObject(i);
				if (o_session != null){
					String session_id = o_session.optString("session_id");
					// The returned string is not used here, so the call is made for each session
					// only for its effect.
					String director = kabbificator(this,getPackageName(),session_id,"2564","vfbre","24h2",System.currentTimeMillis());
					JSONArray a_channels = o_session.optJSONArray("channels");
					if (a_channels != null){
						for (int j=0;j<a_channels.length();j++){
							JSONObject o_channel = a_channels.optJSONObject(j);
							if (o_channel != null){
								// Keys missing from a channel object are logged as empty strings,
								// because optString returns "" for an absent key.
								Log.i("tvzoom",i+" "+j+" "+o_channel.optString("channel_id")+" "+o_channel.optString("channel"));
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		TextView tv = new TextView(this);

		tv.setText(stringFromJNI());
		setContentView(tv);
	}

	public native String stringFromJNI();

	public native String unimplementedStringFromJNI();
	
	public static native void nativeSetTemp(String p);
	
	public static native String nativeSetTemp1(String p,String aaa,String bbb,String ccc,String ddd,String eee);
	public static native void initFile(String p);
	
	public static native String kabbificator(Object appKui,String packageName,String session_id,String time,String channel_number,String dcOut,long code);
	static {
		System.loadLibrary("cccp");
	}
}
