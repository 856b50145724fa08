/*
 * Central shared state and actions for a TV-channel app, reached through one lazily created
 * instance held in the static core field. setMainActivity must run first: it records the activity,
 * runs a one-time init that reads package and version info and loads saved program alerts, then
 * starts a background channel-list download at most once an hour. Login details from two social
 * sign-ins are kept as JSON files in app storage; saving or deleting them clears the cached email
 * and can replace the device token and force a channel-list reload. Playback, navigation-menu
 * handling, alerts and small fire-and-forget posts to the web service all go through the same
 * instance and its current activities.
 */
package com.lorretec.fainotv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretec.Kabba;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FainoCore {
	public static final String DOMAIN = "tvapp.service.example/tv_v5";
	
	/**
	 * Base URLs for the web service and the programme guide; the ones ending in "id=" or
	 * "channel=" are meant to have a value appended.
	 */
	public static final String URL_CHAN_SUB = "http://" + DOMAIN + "/ChanSubscribe_android.php?id=";
	public static final String URL_CHAN_LIST = "http://epg.service.example/index.php" + "?channel=";
	public static final String URL_PROGRAM = "http://epg.service.example/index.php";
	
	public static final String FULLSCREENAD = "YOUR_AD_UNIT_ID";
	
	public int versionCode;
	public String versionName;

	/**
	 * Static lists shared across all screens; invalidateChannelList replaces channelList with an
	 * empty list, and removeAlert replaces alertList with a new list rather than editing it in
	 * place.
	 */
	public static ArrayList<Alert> alertList = new ArrayList<>();
	public static ArrayList<Channel> channelList = new ArrayList<>();
	public static ArrayList<Channel> featuredList = new ArrayList<>();
	public static ArrayList<Program> programList = new ArrayList<>();

	/**
	 * Next alarm id to hand out; addAlert uses it and then increments it, and loadAlerts raises it
	 * above every saved id so that ids do not repeat.
	 */
	int timer_id = -1;
	/**
	 * Set by init so that its one-time work (asset setup and loading alerts) runs only once per
	 * process.
	 */
	private boolean binit;
	/**
	 * Cache flag for getLoginEmail; both save*Details methods clear it so that the next call reads
	 * the login files again.
	 */
	boolean hasLoginEmail;
	String loginEmail;
	/**
	 * Facebook callback manager supplied by setTopActivity; processNavigationMenu registers the
	 * share dialog's callback with it.
	 */
	CallbackManager callbackManager;

	private FainoCore() {
	}

    private String photoUrl;
	private MyChannelItemRecyclerViewAdapter channelAdapter;
	public MyChannelItemRecyclerViewAdapter getChannelAdapter() { return channelAdapter; }
	public void setChannelAdapter(MyChannelItemRecyclerViewAdapter channelAdapter) {
		adapters.add(channelAdapter);
		this.channelAdapter = channelAdapter;
	}

	/**
	 * Every adapter ever registered as the main or featured channel adapter. A set keeps each one
	 * only once, and old adapters are never removed, so all of them are notified on refresh.
	 */
	private Set<MyChannelItemRecyclerViewAdapter> adapters = new HashSet<>();
	MyChannelItemRecyclerViewAdapter featuredChannelAdapter;
    public MyChannelItemRecyclerViewAdapter getFeaturedChannelAdapter() { return featuredChannelAdapter; }

    /**
     * Time of the last channel-list download request, in epoch milliseconds; 0 means a reload is
     * due.
     */
    private long channelListDownloadTime;

	private ProgressDialog dialog;

	private MainActivity mainActivity;
    private TagChannelActivity tagChannelActivity;
	
	/**
	 * The activity most recently brought forward; dialogs and the share screen are shown on it,
	 * and readJSONFile uses it for the files directory.
	 */
	Activity topActivity;

	/**
	 * All main activities ever registered; invalidateChannelList refreshes each one.
	 */
	private Set<MainActivity> mainActivities = new HashSet<>();

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	/**
	 * Loads the current device id and starts a channel-list download if the last one is over an
	 * hour old. Example: a download at time T blocks every call until T plus 3,600,001 ms, and a
	 * timer reset to 0 makes the very next call download.
	 */
	public void setMainActivity2(MainActivity mainActivity)
	{
		Log.i("Faino-Core", "setMainActivity2");
		TelephonyManager manager = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		deviceToken = RooUniqueID.id(mainActivity);

        long now = System.currentTimeMillis();
        // reload the channel list at most once an hour
        if(channelListDownloadTime + 3600000 < now) {
			// The time is recorded before the task starts, so a second call made while the
			// download is still running does not start another download.
			channelListDownloadTime = now;

			DownloadChannelList2 dcl = new DownloadChannelList2();
			// The spinner is created once and kept; refreshChannelList only hides it.
			if(dialog == null) {
				dialog = new ProgressDialog(mainActivity);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage("Загрузка...");
				dialog.setIndeterminate(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
			// On API level 11 and later, the thread-pool executor lets this task run in parallel
			// with other AsyncTasks. The task receives the device token, three empty strings and
			// the package name.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				dcl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceToken, "", "", "", getPackageName());
			else
				dcl.execute(deviceToken, "", "", "", getPackageName());
		}
	}
	
	
	/**
	 * Entry point for a main activity, and it must run before most other methods because they use
	 * mainActivity. It registers the activity as both main and top activity, runs the guarded
	 * init, and then checks whether the channel list is due for a reload.
	 */
	public void setMainActivity(MainActivity mainActivity) {
		Log.i("Faino-Core", "setMainActivity");
		this.mainActivity = mainActivity;
		this.topActivity = mainActivity;
		mainActivities.add(mainActivity);

		init();

		setMainActivity2(mainActivity);
		Log.i("Faino-Core", "setMainActivity END");
	}

	/**
	 * Empties the shared channel list and sets the download time to 0, so the next
	 * setMainActivity2 downloads again.
	 */
	public void resetChannelListReloadTimer() {
        core.channelList = new ArrayList<Channel>();
        channelListDownloadTime = 0;
    }

    public RecyclerView getChannelListView() {
		return channelListView;
	}

	public void setChannelListView(RecyclerView channelListView) {
		this.channelListView = channelListView;
	}

	RecyclerView channelListView;

	static FainoCore core;
	
	/**
	 * Returns the single shared instance and creates it on the first call. Other methods reach it
	 * through the static core field, so this must have been called before them.
	 */
	public static FainoCore newInstance() {
		if (core == null)
			core = new FainoCore();
		return core;
	}
	
	public void init() {
		if (!binit) {
			binit = true;
			initAssetSystem();
			loadAlerts();
		}
	}

	/**
	 * Looks up this app's own package to get the APK path and the version fields. If the package
	 * cannot be found, it throws, because the APK path is required; a failed version lookup only
	 * leaves the version fields at 0 and null.
	 */
	void initAssetSystem() {
		PackageManager packMgmr = mainActivity.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packMgmr.getApplicationInfo(getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		String apkFilePath = applicationInfo.sourceDir;
		try {
			PackageInfo pInfo = packMgmr.getPackageInfo(core.getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode;
		}
		catch(PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
		// Passes the APK file path to Kabba.initFile.
		Kabba.initFile(apkFilePath);
	}

	/**
	 * Gives null until a main activity has been set.
	 */
	public String getPackageName() {
		return mainActivity != null ? mainActivity.getPackageName() : null;
	}

	public void showProgramActivity(Channel channel) {
		Toast.makeText(mainActivity.getApplicationContext(), channel.title, Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(mainActivity, ProgramActivity.class);
		intent.putExtra("id", channel.id);
		intent.putExtra("title", channel.title);
		mainActivity.startActivity(intent);
	}

	/**
	 * Schedules an alarm for a program. Any existing alert with the same channel and start time is
	 * removed first, and its alarm cancelled, so one program never has two alerts.
	 */
	public void addAlert(Program program) {
		Alert alert = getAlert(program.channel_id, program.from_original);
		if(alert != null) {
			removeAlert(program.channel_id, program.from_original, program.from_cal);
		}
		alert = new Alert();
		alert.channel_id = program.channel_id;
		alert.time = program.from_original;
		alert.unixtime = program.unixtime;
		// timer_id starts at -1, so the first alert gets id -1, the next 0, and so on. loadAlerts
		// moves the counter past the ids of saved alerts.
		alert.timer_id = timer_id ++;
		alertList.add(alert);
		// The program itself is passed to AlarmReceiver; the alert keeps only the fields that
		// saveAlerts writes out.
		AlarmReceiver.SetAlarm(mainActivity, alert.timer_id, program);
	}

	/**
	 * Keeps every alert that does not match the channel and start time and cancels the alarm of
	 * each one that does. Null entries are dropped while the list is rebuilt.
	 */
	public void removeAlert(String channel_id, String from_original, Calendar from_cal) {
		ArrayList<Alert> kept = new ArrayList<>();
		for(Alert alert : alertList) {
			if (alert != null) {
				if (Util.cmp(channel_id, alert.channel_id) && Util.cmp(from_original, alert.time)) {
					AlarmReceiver.CancelAlarm(mainActivity, alert.timer_id);
				} else {
					kept.add(alert);
				}
			}
		}
		alertList = kept;
	}

	/**
	 * Reads alerts.json from app storage and appends its alerts to alertList. A missing file is
	 * the normal first-run case and is ignored silently. Example: saved timer ids 3 and 7 leave
	 * timer_id at 8.
	 */
	public void loadAlerts() {
		try {
			File dir = new File(mainActivity.getApplication().getFilesDir().getAbsolutePath());
			File file = new File(dir, "alerts.json");
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			// The whole file is read into one buffer sized from its length, then decoded as UTF-8.
			byte[] buf = new byte[(int) raf.length()];
			raf.readFully(buf);
			raf.close();
			String json = new String(buf, "UTF-8");
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i ++) {
				JSONObject item = array.optJSONObject(i);
				if (item != null) {
					Alert alert = new Alert();
					alert.channel_id = item.optString("channel_id");
					alert.time = item.optString("time");
					alert.timer_id = Convert.toInt(item.optString("timer_id"));
					if (alert.timer_id >= timer_id)
						timer_id = alert.timer_id + 1;
					alert.unixtime = item.optLong("unixtime");
					alertList.add(alert);
				}
			}
		}
		catch(FileNotFoundException ex) {
		}catch(UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		catch(IOException ex) {
			ex.printStackTrace();
		}
		catch(JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes alerts.json with only the alerts whose time is not yet in the past, so expired alerts
	 * are not loaded again on the next start.
	 */
	public void saveAlerts() {
		File dir = new File(mainActivity.getApplication().getFilesDir().getAbsolutePath());
		File file = new File(dir, "alerts.json");
		Calendar cnow = Calendar.getInstance();
		JSONArray array = new JSONArray();
		for(Alert alert : alertList) {
			if (alert != null) {
				Calendar alertTime = Util.toCalendar2(alert.unixtime);
				if(!alertTime.before(cnow)) {
					JSONObject item = new JSONObject();
					try {
						item.put("channel_id", alert.channel_id);
						item.put("time", alert.time);
						// The timer id is stored as a string; loadAlerts turns it back into a
						// number with Convert.toInt.
						item.put("timer_id", "" + alert.timer_id);
						item.put("unixtime", alert.unixtime);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					array.put(item);
				}
			}
		}
		String json = array.toString();
		byte[] buf;
		try {
			buf = json.getBytes("UTF-8");
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			// Setting the length to the new size first means a shorter list leaves no trailing
			// bytes from an older, longer file.
			raf.setLength(buf.length);
			raf.write(buf);
			raf.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first alert with the same channel and start time, or null if there is none.
	 */
	public Alert getAlert(String channel_id, String time) {
		for(Alert alert : alertList) {
			if (alert != null) {
				if (Util.cmp(channel_id, alert.channel_id) && Util.cmp(time, alert.time))
					return alert;
			}
		}
		return null;
	}

    private Channel selectedChannel;

    public Channel getSelectedChannel() { return selectedChannel; }
	
	/**
	 * Decides how a channel is opened. Promo channels play without a login; any other channel
	 * needs a login email or the login screen is shown. For a paid group with a logged-in user, an
	 * empty or missing source opens UnpaidActivity instead. A null source returns to the main
	 * screen.
	 */
	public void showVideo(Activity activity, Channel channel) {
		String email = FainoCore.core.getLoginEmail();

        if(channel.promo || email != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String player_list = prefs.getString("player_list", "");
            // The "player_list" preference equal to "mx" selects an external player; if neither of
            // its packages is installed, mx is set to false and the built-in VideoActivity2 is
            // used.
            boolean mx = Util.cmp(player_list, "mx");

            // Remembered for getSelectedChannel, and cleared again only when the unpaid screen is
            // shown.
            selectedChannel = channel;
            if(channel.group != null && channel.group.paid && email != null) {
				if(channel.source != null && ! channel.source.equals("")) {
                } else {
                    selectedChannel = null;
					Intent intent = new Intent(activity, UnpaidActivity.class);
					intent.putExtra("group", channel.group);
					intent.putExtra("deviceToken", core.deviceToken);
					activity.startActivity(intent);
					return;
				}
            }
            Log.i("ROOTV", "src: " + channel.source);
			if(channel.source == null)
				FainoCore.core.showMainActivity(activity);
			else {
				if (mx) {
					if (playVideoMXPro(activity, channel.source, channel.title)) {
					} else if (playVideoMXAd(activity, channel.source, channel.title)) {
					} else {
						mx = false;
					}
				}
				if (!mx) {
					Intent intent = new Intent(activity, VideoActivity2.class);
					intent.putExtra("url", channel.source);
					activity.startActivity(intent);
				}
			}
		} else {
            FainoCore.core.showLoginActivity(activity);
        }
	}
			
	/**
	 * Returns true only when the named player package is installed and the view intent has been
	 * started. getApplicationInfo throws NameNotFoundException for a missing package, which turns
	 * into false so the caller can try the next player.
	 */
	private boolean playVideoMXPro(Activity activity, String source, String title) {
		// check if MX Player Pro is installed
		try {
			PackageManager pm = activity.getPackageManager();
			pm.getApplicationInfo("com.mxtech.videoplayer.pro", 0);

			Log.d("ROO", "MXPlayer pro");

			// play the video
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri videoUri = Uri.parse(source);
			// The stream is given the HLS playlist MIME type, and setPackage sends the intent to
			// this player only.
			intent.setDataAndType(videoUri, "application/x-mpegURL");		
			intent.putExtra("decode_mode", (byte)1);
			intent.putExtra("title", title);
			intent.putExtra("position", 0);
			intent.setPackage("com.mxtech.videoplayer.pro");
			activity.startActivity(intent);

			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		} 
	}
	
	/**
	 * Same as playVideoMXPro but for the other player package, with decode_mode 2 instead of 1.
	 */
	private boolean playVideoMXAd(Activity activity, String source, String title) {
		// check if the free MX Player is installed
		try {
			PackageManager pm = activity.getPackageManager();
			pm.getApplicationInfo("com.mxtech.videoplayer.ad", 0);

			Log.d("ROO", "MXPlayer Ad");

			// play the video
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri videoUri = Uri.parse(source);
			intent.setDataAndType(videoUri, "application/x-mpegURL");
			intent.putExtra("decode_mode", (byte)2);
			intent.putExtra("title", title);
			intent.putExtra("position", 0);
			intent.setPackage("com.mxtech.videoplayer.ad");
			activity.startActivity(intent);

			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		} 
	}
	
    public void showLoginActivity(Activity activity) {
        Intent intent = new Intent(activity, Login2Activity.class);
        activity.startActivity(intent);
    }

    public void showTagActivity(Activity activity, String tag) {
        Intent intent = new Intent(activity, TagChannelActivity.class);
        intent.putExtra("tag", tag);
        activity.startActivity(intent);
    }

    /**
     * Set when the remove-ads menu item is chosen before login, so the offer can be repeated after
     * the user logs in.
     */
    boolean m_sellRemoveAds;

    /**
     * Reads and clears the flag in one step, so it returns true at most once for each time the
     * menu set it.
     */
    public boolean triggerSellAds() {
        boolean wasSet = m_sellRemoveAds;
        m_sellRemoveAds = false;
        return wasSet;
    }

    /**
     * Maps a navigation-menu id to an action. Most ids open TagChannelActivity with a fixed tag
     * string. The share item uses topActivity and the callbackManager from setTopActivity, and a
     * successful share is reported through postPostSucess.
     */
    public void processNavigationMenu(Activity activity, int id) {
        if(id == R.id.nav_faino) {
            core.showMainActivity(activity);
        } else if(id == R.id.nav_info) {
            core.showTagActivity(activity, "Инфо");
        } else if(id == R.id.nav_kino) {
            core.showTagActivity(activity, "Фильмы");
        } else if(id == R.id.nav_serial) {
            core.showTagActivity(activity, "Сериалы");
        } else if(id == R.id.nav_pozn) {
            core.showTagActivity(activity, "Познавательное");
        } else if(id == R.id.nav_tema) {
            core.showTagActivity(activity, "Развлечения");
        } else if(id == R.id.nav_dete) {
            core.showTagActivity(activity, "Детям");
        } else if(id == R.id.nav_musi) {
            core.showTagActivity(activity, "Музыка");
        } else if(id == R.id.nav_sport) {
            core.showTagActivity(activity, "Спорт");
        } else if(id == R.id.menu_item_ads) {
            if(getLoginEmail() == null) {
                // offer the purchase again once the user has logged in
                m_sellRemoveAds = true;
                showLoginActivity(activity);
            } else {
                core.sellRemoveAds();
            }
        } else if(id == R.id.menu_settings) {
            Intent intent = new Intent(activity, Settings2Activity.class);
            activity.startActivity(intent);
        } else if(id == R.id.menu_item_share) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.lorretec.fainotv"))
                    .setQuote("Смотрю телевидение в мобильном")
                    .build();
            ShareDialog shareDialog = new ShareDialog(topActivity);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    FainoCore.core.postPostSucess(result.getPostId());
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                }
            });
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }
    }

    public void showMainActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Cached after the first call, so login files created or deleted later do not change the
     * answer.
     */
    private boolean wasEverLoggedIn_checked;
    private boolean wasEverLoggedIn_value;
    public boolean wasEverLoggedIn()
    {
        if(!wasEverLoggedIn_checked) {
            wasEverLoggedIn_checked = true;

            File dir = new File(mainActivity.getApplication().getFilesDir().getAbsolutePath());
            File file_Gplus = new File(dir, "gplus.json");
            File file_Facebook = new File(dir, "facebook.json");

            // True if either social login file exists in app storage, whether or not it holds
            // valid JSON.
            wasEverLoggedIn_value = file_Gplus.exists() || file_Facebook.exists();
        }
        return wasEverLoggedIn_value;
    }

    /**
     * The billing helper is built with this instance during construction.
     */
    AdsBilling adsBilling = new AdsBilling(this);
    /**
     * Runs the same confirmation flow as the remove-ads button; a null view is passed because the
     * listener does not use it.
     */
    private void sellRemoveAds() {
        removeAdsClickListener.onClick(null);
    }

    /**
     * Asks on the top activity whether to remove ads; only the positive button starts
     * adsBilling.purchase, and the negative button does nothing.
     */
    public View.OnClickListener removeAdsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)

        {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            adsBilling.purchase();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(FainoCore.core.getTopActivity());
            builder.setMessage("Убрать рекламу из приложения?").setNegativeButton("Нет", dialogClickListener)
                    .setPositiveButton("Да", dialogClickListener).show();
        }

    };


    /**
     * Linear search of the shared channel list; returns the first channel with a matching id, or
     * null.
     */
    public Channel getChannelByChannelId(String channel_id) {
        for(Channel channel : channelList) {
            if(Util.cmp(channel.id, channel_id)) {
                return channel;
            }
        }
        return null;
    }

	/**
	 * Also adds the adapter to the set that refreshChannelList and invalidateChannelList notify.
	 */
	public void setFeaturedChannelAdapter(MyChannelItemRecyclerViewAdapter featuredChannelAdapter) {
		adapters.add(featuredChannelAdapter);
		this.featuredChannelAdapter = featuredChannelAdapter;
	}

	/**
	 * Refreshes the main activity, hides the loading spinner, and tells every registered adapter
	 * that the data changed. mainActivity must already be set.
	 */
	public void refreshChannelList() {
		core.getMainActivity().refreshChannelList();
		if(dialog != null) {
			dialog.hide();
		}
		for(MyChannelItemRecyclerViewAdapter chan : adapters) {
			chan.notifyDataSetChanged();
		}
	}

    public Activity getTopActivity() {
        return topActivity;
    }

    /**
     * Stores the callback manager together with the activity, so that the next share dialog
     * reports back through it.
     */
    public void setTopActivity(Activity topActivity, CallbackManager callbackManager) {
        this.topActivity = topActivity;
        this.callbackManager = callbackManager;
    }

    public void setTopActivity(Activity topActivity) {
        this.topActivity = topActivity;
    }

    /**
     * The tag screen also becomes the top activity used for dialogs and file access.
     */
    public void setTagChannelActivity(TagChannelActivity tagChannelActivity) {
        this.tagChannelActivity = tagChannelActivity;
        topActivity = tagChannelActivity;
    }

    /**
     * Saves or removes the Facebook login. A null json deletes facebook.json and, if the file
     * existed, replaces the device token, which counts as a logout. Otherwise the JSON is written
     * over the file.
     */
    public void saveFacebookDetails(Activity activity, JSONObject json) {
		// Cleared first so that getLoginEmail reads the files again on its next call.
		hasLoginEmail = false;
        File dir = new File(activity.getApplication().getFilesDir().getAbsolutePath());
        File file = new File(dir, "facebook.json");
		boolean exists = file.exists();
		if (json == null) {
			file.delete();
			if(exists) {
				resetToken();
			}
		}
		else {
			String jsonString = json.toString();
			byte[] buf;
			try {
				buf = jsonString.getBytes("UTF-8");
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				raf.setLength(buf.length);
				raf.write(buf);
				raf.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The profile is posted only on a new login, when no Facebook file existed before this save.
			if(!exists) {
				postSocial();
			}
		}
    }

    /**
     * Same steps as saveFacebookDetails but for gplus.json: a null json logs out and resets the
     * token if a file existed, and a first save posts the profile.
     */
    public void saveGoogleDetails(Activity activity, JSONObject json) {
		hasLoginEmail = false;
        File dir = new File(activity.getApplication().getFilesDir().getAbsolutePath());
        File file = new File(dir, "gplus.json");
		boolean exists = file.exists();
		if (json == null) {
			file.delete();
			if(exists) {
				resetToken();
			}
		}
		else {
			String jsonString = json.toString();
			byte[] buf;
			try {
				buf = jsonString.getBytes("UTF-8");
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				raf.setLength(buf.length);
				raf.write(buf);
				raf.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(!exists) {
				postSocial();
			}
		}
    }

	/**
	 * Device token shared by all requests; it is reloaded from RooUniqueID before each post and
	 * replaced on logout or after a profile post.
	 */
	public static String deviceToken;

	/**
	 * Replaces the device token with a new random UUID, stores it through RooUniqueID, and forces
	 * the channel list to reload under the new token.
	 */
	private void resetToken() {
		String deviceToken= UUID.randomUUID().toString();
		this.deviceToken = deviceToken;
		RooUniqueID.setId(mainActivity, deviceToken);
		invalidateChannelList();
	}

	/**
	 * Posts both saved login JSONs along with the current token. The network call runs on a new
	 * thread, and the token that comes back is applied on the UI thread, where the channel list is
	 * reloaded.
	 */
	private void postSocial() {
        try {
            // A missing or unreadable file gives null, and Android's JSONObject.put with a null
            // value leaves that key out of the request.
            JSONObject facebook = readJSONFile("facebook.json");
            JSONObject gplus = readJSONFile("gplus.json");
            JSONObject json = new JSONObject();
            deviceToken = RooUniqueID.id(mainActivity);
            json.put("prime", deviceToken);
            json.put("facebook", facebook);
            json.put("gplus", gplus);
            String jsonString = json.toString();
            Log.i("FainoPost", "PostProfile");
            final byte[] bjson = jsonString.getBytes("UTF-8");
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] rs = Util.webPost("https://tvapp.service.example/tv_v5/PostProfile.php", bjson);
                    // If the response can't be read or parsed, a fresh random UUID becomes the new
                    // token, as it does when the response has no device_token.
                    String device_token = UUID.randomUUID().toString();
                    try {
                        String value = new String(rs, "UTF-8");
                        JSONObject response = new JSONObject(value);
                        device_token = response.optString("device_token", device_token);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Copied into a final local so the UI-thread runnable can use it.
                    final String dt = device_token;
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            core.deviceToken = dt;
                            RooUniqueID.setId(mainActivity, dt);
                            invalidateChannelList();
                        }
                    });
                }
            });
            t.start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Reads a JSON object from app storage under topActivity's files directory. Returns null when
	 * the file is missing, cannot be read, or is not valid JSON.
	 */
	private JSONObject readJSONFile(String fn) {
		JSONObject json = null;
        try {
            File dir = new File(topActivity.getApplication().getFilesDir().getAbsolutePath());
            File file = new File(dir, fn);
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            byte[] rs = new byte[(int) raf.length()];
            raf.readFully(rs);
            raf.close();
            String value = new String(rs, "UTF-8");
            json = new JSONObject(value);
        }
		catch(IOException ex) {
		}
		catch(JSONException ex) {
		}
		return json;
	}

	/**
	 * A parseable gplus.json is preferred. Otherwise the picture URL is built from the id in
	 * facebook.json, and null means neither file could be read.
	 */
	public String getPhotoUrl() {
		JSONObject json = readJSONFile("gplus.json");
		if(json != null) {
			String photoUrl = json.optString("photoUrl");
			if(photoUrl != null)
				return photoUrl;
		}
		json = readJSONFile("facebook.json");
		if(json != null) {
			String photoUrl = "https://graph.facebook.com/"+ json.optString("id") + "/picture?type=square&width=100";
			return photoUrl;
		}
		return null;
	}

	/**
	 * Sets up the navigation header. It stores the "loggedIn" preference from the login email,
	 * shows the share item only when an email is present, opens the login screen on a click on the
	 * text, button or photo, and loads the profile photo or a default icon.
	 */
	public void setupNavigationView(final Activity activity, final NavigationView navigationView) {
		View headerLayout = navigationView.getHeaderView(0);

		View.OnClickListener clk = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("FainoDebug", "Photo View clicked");
				core.showLoginActivity(activity);
			}
		};

		String email = this.getLoginEmail();
		MenuItem share = navigationView.getMenu().findItem(R.id.menu_item_share);
		if(email == null) {
			PreferenceManager.getDefaultSharedPreferences(mainActivity).edit().putBoolean("loggedIn", false).apply();
			share.setVisible(false);
		} else {
			PreferenceManager.getDefaultSharedPreferences(mainActivity).edit().putBoolean("loggedIn", true).apply();
			share.setVisible(true);
		}

		TextView txt = (TextView) headerLayout.findViewById(R.id.textView);
		Button btn = (Button) headerLayout.findViewById(R.id.button);
		if(email == null) {
			btn.setVisibility(View.GONE);
			txt.setVisibility(View.GONE);
			SpannableString content = new SpannableString("Войти");
			txt.setText(content);

		} else {
			btn.setVisibility(View.GONE);
			txt.setVisibility(View.GONE);
			SpannableString content = new SpannableString(email);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			txt.setText(content);
		}
		txt.setOnClickListener(clk);
		btn.setOnClickListener(clk);

		final ImageView photoView = (ImageView) headerLayout.findViewById(R.id.photo);
		photoView.setOnClickListener(clk);
		ImageLoader imageLoader = new ImageLoader(activity.getApplicationContext());
		final String photoUrl = core.getPhotoUrl();
		if(photoUrl == null) {
			photoView.setImageResource(R.drawable.defaultuser_icon);
		} else {
			imageLoader.DisplayImage(photoUrl, photoView);
		}
	}

	/**
	 * Caches the result of _getLoginEmail until a save*Details call clears hasLoginEmail.
	 */
	public String getLoginEmail() {
		if(!hasLoginEmail) {
			loginEmail = _getLoginEmail();
			hasLoginEmail = true;
		}
		return loginEmail;
	}

	/**
	 * The Facebook file is checked first; the Google file is read only when that leaves the email
	 * null.
	 */
	public String _getLoginEmail() {
		String email = null;
		JSONObject json = readJSONFile("facebook.json");
		JSONObject gplus = readJSONFile("gplus.json");
		if(json != null) {
			email = json.optString("email");
		}
		if(email == null && gplus != null) {
			email = gplus.optString("email");
		}
		return email;
	}

	/**
	 * Each call reads the file again; null if it is missing or invalid.
	 */
	public JSONObject getFacebookDetails() {
		return readJSONFile("facebook.json");
	}

	public JSONObject getGoogleDetails() {
		return readJSONFile("gplus.json");
	}

    /**
     * Reports a shared post id with the current token. After the post finishes, it invalidates the
     * channel list and calls setMainActivity again; because the timer is now 0, setMainActivity2
     * starts a new download right away.
     */
    public void postPostSucess(String postId) {
        try {
            JSONObject json = new JSONObject();
            deviceToken = RooUniqueID.id(mainActivity);
            json.put("device_token", deviceToken);
            json.put("postId", postId);
            String jsonString = json.toString();
            Log.i("FainoPost", "PostPostSucess " + postId);
            final byte[] bjson = jsonString.getBytes("UTF-8");
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The response is not read; only the fact that the post has finished matters
                    // here.
                    byte[] rs = Util.webPost("https://tvapp.service.example/tv_v5/PostPostSucess.php", bjson);
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
							core.invalidateChannelList();
							setMainActivity(mainActivity);
                        }
                    });
                }
            });
            t.start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Sends the rating and comment with the current id on a background thread.
	 */
	public void postRating(int rate, String comment) {
		try {
			JSONObject json = new JSONObject();
			deviceToken = RooUniqueID.id(mainActivity);
			json.put("device_token", deviceToken);
			json.put("rate", rate);
			json.put("comment", comment);
			Log.i("FainoPost", "PostRating " + rate);
			final byte[] bjson = json.toString().getBytes("UTF-8");
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Fire-and-forget: the response is ignored and nothing is updated afterwards.
					Util.webPost("https://tvapp.service.example/tv_v5/PostRating.php", bjson);
				}
			});
			t.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the channel list, resets the reload timer, and refreshes every main activity ever
	 * registered and every adapter, so all screens show the empty list until the next download
	 * fills it.
	 */
	public void invalidateChannelList() {
		resetChannelListReloadTimer();
		for(MainActivity activity : mainActivities) {
			activity.refreshChannelList();
		}
		for(MyChannelItemRecyclerViewAdapter chan : adapters) {
			chan.notifyDataSetChanged();
		}
	}
}
