/*
 * Background task that rebuilds the channel and program lists in FainoCore. doInBackground passes
 * a temp file path and its five string arguments to Kabba.nativeSetTemp1. The JSON array of
 * sessions that comes back is turned into ChannelGroup and Channel objects. For each session,
 * Kabba.kabbificator supplies a "token:hw" pair, whose hw part is added to that session's channel
 * source URLs. The task then fetches the EPG for all channel titles and creates a Program for each
 * entry, starring those that already have an alert. onPostExecute logs the titles and calls
 * refreshChannelList on the UI thread.
 */
package com.lorretec.fainotv;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lorretec.Kabba;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DownloadChannelList2 extends AsyncTask<String,Integer,Long>{
		FainoCore core=FainoCore.newInstance();
		
		@Override
		protected void onPostExecute(Long result){
			super.onPostExecute(result);
			// channelList is read through the class here and assigned through core in
			// doInBackground, so both refer to the same static list.
			String[] titles=new String[FainoCore.channelList.size()];
			Log.i("ROO","loading channel list "+titles.length);
			for(int i=0;i<titles.length;i++){
				titles[i]=FainoCore.channelList.get(i).title;
				Log.i("ROO","channel: "+titles[i]);
			}

			core.refreshChannelList();
		}

		@Override
		protected void onPreExecute(){
			Log.i("Faino-Web", "DownloadChannelList2.onPreExecute()");
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(String... arg0){
			Log.i("ROO", "Loading... doInBackground");
			

			// Fewer than five arguments throw ArrayIndexOutOfBoundsException before the lists are
			// replaced.
			String klucze=arg0[0];
			String temat=arg0[1];
			String kolejka=arg0[2];
			String promocja=arg0[3];
			String prezent=arg0[4];
		
			// If the temp file cannot be written, p stays "" and is still passed to the native
			// call.
			String p="";
			try {
				File f1 = File.createTempFile("ca17", "txt");
				FileWriter w = new FileWriter(f1);
				w.write("OK");
				w.close();
				p = f1.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String json = Kabba.nativeSetTemp1(p,klucze,temat,kolejka,promocja,prezent);
		
			// The lists are replaced before parsing, so a JSON error leaves them empty or partly
			// filled instead of keeping the old data.
			core.channelList=new ArrayList<Channel>();
			core.programList=new ArrayList<Program>();
			
			try{
				JSONArray arr=new JSONArray(json);
				for(int i=0;i<arr.length();i++){
					JSONObject o_session=arr.optJSONObject(i);
					if(o_session!=null){						
						String group_id=o_session.optString("group_id");
						String group_name=o_session.optString("group_name");
						String purchase_id=o_session.optString("purchase_id");
						String s_paid=o_session.optString("paid");
						boolean paid=false;
						// optString returns "" for a missing key, so only the exact value "1"
						// marks a group as paid.
						if(s_paid!=null&&s_paid.equals("1")){

							paid=true;
						}

						ChannelGroup tcg=new ChannelGroup();
						tcg.group_id=group_id;
						tcg.group_name=group_name;
						tcg.purchase_id=purchase_id;
						tcg.paid=paid;
						
						String session_id=o_session.optString("session_id");
						// The task object itself is passed as the first argument.
						String director = Kabba.kabbificator(this,this.core.getPackageName(),session_id,"2564","vfbre","24h2",System.currentTimeMillis());
						// native result is "token:hw"
						String[] adirector = director.split(":");
						// A result without a colon makes adirector[1] throw
						// ArrayIndexOutOfBoundsException; the JSONException handler does not catch
						// it, so doInBackground ends with an exception.
						String token = adirector[0];
						String hw = adirector[1];

						JSONArray a_channels=o_session.optJSONArray("channels");
						if(a_channels!=null){
							for(int j=0;j<a_channels.length();j++){
								JSONObject o_channel=a_channels.optJSONObject(j);
								if(o_channel!=null){
									Channel channel=new Channel();
									channel.group=tcg;
									channel.id=o_channel.optString("channel_id");
									channel.ratio=o_channel.optString("ratio");
									channel.title=o_channel.optString("channel");
									channel.logoUrl=o_channel.optString("logo");
									channel.ads=false;
									String sadv=o_channel.optString("adv");
									// Because a missing key yields "", the ads, featured and promo
									// flags are true only when their value is exactly "1".
									if (sadv!=null){
										channel.ads="1".equals(sadv);
									}
									String sfeatured=o_channel.optString("featured");
									if (sfeatured!=null){
										channel.featured="1".equals(sfeatured);
									}
									
									String spromo=o_channel.optString("promo");
									if (spromo!=null){
										channel.promo="1".equals(spromo);
									}
									String source=null;
									if(o_channel.has("source")){
										source=o_channel.optString("source");
										if(source!=null&&source.equals("")){
											source=null;
										}
									}
									if(source!=null){
										channel.source=
											source+
												"?v="+this.core.versionName+
												"&vc="+this.core.versionCode+
												"&pac="+this.core.getPackageName()+
												"&hw="+hw;
									}else{
										channel.source=null;
									}
									this.core.channelList.add(channel);
								}
							}
						}
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}

			String listString="";
			for(Channel s : this.core.channelList){
				// This compares references, and it holds only until the first append replaces the
				// literal, so titles A, B and C join to "A,B,C".
				if(listString!=""){
					listString+=",";
				}
				listString+=s;
			}

			String u;
			Calendar c=Calendar.getInstance();
			SimpleDateFormat df=new SimpleDateFormat("yyyyMMddHHmm");
			// The date parameter is the current time in whole seconds.
			long t1 = System.currentTimeMillis()/1000;
			u="http://epg.tvservice.example/index.php?channel="+Uri.encode(listString)+"&date="+t1;
			String[] urls={
		
				u
			};
			for(String su : urls){
				Log.i("ROO","u: "+su);
				try{
					String epg=Util.webGet(su);
					if(epg!=null){

						JSONObject root=new JSONObject(epg);
						// offset, in seconds, is added to start and stop for the displayed times
						// and unixtime; from_original and the calendars use the raw values, so a
						// start of 1000 with an offset of 3600 gives a unixtime of 4600.
						long offset=root.optLong("offset");


						JSONObject tvzoom_epg=root.optJSONObject("epg");

						// If "epg" is missing, tvzoom_epg is null and this throws; the generic
						// catch ends parsing, and programs added so far are kept.
						Iterator<String> tvzoom_channels_iterator=tvzoom_epg.keys();
						while(tvzoom_channels_iterator.hasNext()){
							String channel_name=tvzoom_channels_iterator.next();
							JSONObject _channel=tvzoom_epg.optJSONObject(channel_name);
							String channel_id=_channel.optString("channel_id");

							JSONArray tvzoom_programs=_channel.optJSONArray("programs");
							if(tvzoom_programs!=null){
								for(int j=0;j<tvzoom_programs.length();j++){
									Log.i("ROO","j: 1 "+j);
									JSONObject _program=tvzoom_programs.optJSONObject(j);
									if(_program!=null){
										Program faino_program=new Program();
										// name is the EPG channel key, not a program title.
										faino_program.name=channel_name;
										faino_program.from=Util.nicerTime2(_program.optLong("start")+offset);
										faino_program.to=Util.nicerTime2(_program.optLong("stop")+offset);
										faino_program.text=_program.optString("info");
										faino_program.from_original=_program.optString("start");
										faino_program.from_cal=Util.toCalendar2(_program.optLong("start"));
										faino_program.to_cal=Util.toCalendar2(_program.optLong("stop"));
										faino_program.unixtime=_program.optLong("start")+offset;
										
										// tutaj przypiszemy gwiazdke dla programu
										Alert a=this.core.getAlert(channel_id,faino_program.from_original);
										if(a!=null){
											faino_program.star=true;
										}
										this.core.programList.add(faino_program);

									}
								}
							}
						}
				
					}
				}catch(JSONException e){
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// Always returns null, so onPostExecute gets no status about failures.
			return null;
		}
	}
