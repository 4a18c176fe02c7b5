/*
 * Application subclass that, when the process starts, records screen size, density and a WebView
 * user agent in static fields, creates one shared Server and the default preferences, and
 * schedules the update alarm. Its other methods use that state. getUserIdFromServer asks the
 * server for a user id at most once a week. sendUsageStatistics uploads queued statistic logs on a
 * background thread once an id exists. updateStores refreshes the apps, music and games lists on
 * three threads. Static helpers that go through getInstance need onCreate to have run first.
 */
package com.draralor.widget.tops.appdelegate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.draralor.widget.tops.R;
import com.draralor.widget.tops.io.Server;
import com.draralor.widget.tops.io.ServerResponse;
import com.draralor.widget.tops.io.handler.AppsHandler;
import com.draralor.widget.tops.io.handler.GamesHandler;
import com.draralor.widget.tops.io.handler.MusicHandler;
import com.draralor.widget.tops.model.DeviceType;
import com.draralor.widget.tops.model.MoreItemsUrls;
import com.draralor.widget.tops.model.StatisticLog;
import com.draralor.widget.tops.model.UserPreferences;
import com.draralor.widget.tops.service.AlarmSetter;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class AppDelegated extends android.app.Application {
	/**
	 * Set in onCreate; HelpMainActivity copies it into its feedback info, and getUserIdFromServer
	 * sends it URL-encoded.
	 */
	public static String userAgent;
	public static float density;
	/**
	 * Pixel size of the default display, assigned only in onCreate, so later rotation does not
	 * change these values.
	 */
	public static int windowHeight;
	public static int windowWidth;
	/**
	 * Default shared preferences, set in onCreate; getUserIdFromServer stores its last-attempt
	 * time here.
	 */
	static SharedPreferences preferences;
	// Singleton
	private static AppDelegated mInstance;

	/**
	 * One Server for the whole process; getUserIdFromServer locks on it so the id check and the
	 * request run for one caller at a time.
	 */
	private static Server server;

	public static AppDelegated getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so getInstance works for anything that runs later in this method or
		// afterwards.
		mInstance = this;

		// Obtenemos el tamaño de la ventana y la densidad
		WindowManager mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mWinMgr.getDefaultDisplay();
		windowWidth = display.getWidth();
		windowHeight = display.getHeight();
		density = this.getResources().getDisplayMetrics().density;

		Log.d("APP STARTUP", "app started with density selection: "
				+ getString(R.string.values_file));

		WebView wv = new WebView(AppDelegated.this);
		// Read from a WebView created only to obtain the device's browser user agent string.
		userAgent = wv.getSettings().getUserAgentString();
		Log.i("userAgentComplete", userAgent);

		server = new Server();

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		AlarmSetter.setupUpdateServiceAlarm(getApplicationContext());
	}

	/**
	 * Encodes which widgets exist as a code string: both gives "4", only big "3", only small "2",
	 * neither "1". A flag counts only when its stored value is exactly "1", and a missing key
	 * reads as "0". It reads the private file named preferences, not the default preferences used
	 * elsewhere in this class.
	 */
	public String getWidgetPreferences() {
		SharedPreferences prefs = getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		String widgetPreferences = "1";
		boolean hasBigWidget = prefs.getString("widgetGrande", "0").equals("1");
		boolean hasSmallWidget = prefs.getString("widgetChico", "0").equals(
				"1");
		if (hasBigWidget && hasSmallWidget)
			/* has both widgets */
			widgetPreferences = "4";
		else if (!hasSmallWidget && hasBigWidget)
			/* has only big widget */
			widgetPreferences = "3";
		else if (hasSmallWidget && !hasBigWidget)
			/* has only small widget */
			widgetPreferences = "2";
		else
			/* has no widget */
			widgetPreferences = "1";

		return widgetPreferences;
	}

	/**
	 * Gets Android SDK
	 */
	public static int getAndroidSDKVersion() {
		// SDK is the API level as a string, for example "19", parsed to an int.
		String versionAndroid = android.os.Build.VERSION.SDK;
		return Integer.parseInt(versionAndroid);
	}

	/**
	 * Gets version code for app
	 * */
	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup fails.
		int versionCode = 0;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionCode;
	}

	/**
	 * The more-items operation's response is cast to MoreItemsUrls. Any failure, including a failed
	 * cast or a call before onCreate set server, is only logged and leaves the stored URLs unchanged.
	 */
	public static void getUrlMas() {

		try {
			ServerResponse response = server.doNetworkOperation(
					Server.OPERATION_GET_MORE_ITEMS_URLS, null);

			UserPreferences.getInstance().setMoreItemsUrls(
					(MoreItemsUrls) response.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get user id from server
	 */
	public void getUserIdFromServer() {
		// check if enough time has elapsed (one week)
		boolean isWeeklyUpdate = false;
		try {

			// A missing timestamp reads as 0, so nextUpdate is one week after the epoch and the
			// first call always qualifies. Example: lastUpdate 1,000,000 ms gives nextUpdate
			// 605,800,000 ms, and the check passes only once the clock is past that.
			Long lastUpdate = preferences.getLong("lastUserIdUpdate", 0L);
			Long nextUpdate = lastUpdate + (7L * 24L * 60L * 60L * 1000L);
			Long time = (new Date()).getTime();

			if (nextUpdate < time) {
				isWeeklyUpdate = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// If the schedule can't be read, no request is made.
			return;
		}

		// Sent as N/A when the package lookup fails.
		String versionName = "N/A";

		try {

			// ---get the package info---
			PackageInfo packageInfo = null;
			try {
				packageInfo = getPackageManager().getPackageInfo(
						getPackageName(), -1);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			// ---get the package info---

			Hashtable<String, Object> params = new Hashtable<String, Object>(2);
			params.put("user_agent", URLEncoder
					.encode(AppDelegated.userAgent));
			params.put("widget_version", versionName);
			params.put("widget_configuration",
					getWidgetPreferences());
			params.put("android_version", android.os.Build.VERSION.SDK);

			// The id check, the timestamp write and the request all happen under one lock, so two
			// threads can't both request in the same window.
			synchronized (server) {

				String user = UserPreferences.getInstance().getUserId();

				// if userId is not set or is not a valid user Id
				if (((user == null) || !user.matches("^\\d+$"))
				// and it's time to get it
						&& isWeeklyUpdate) {
					// save update time
					SharedPreferences.Editor editor = preferences.edit();
					// The attempt time is saved before the request, so even a failed request waits
					// a full week before the next try.
					editor.putLong("lastUserIdUpdate",
							(new Date()).getTime());
					editor.commit();
					server.doNetworkOperation(
							Server.OPERATION_GET_UNIQUE_USER_ID, params);

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send API requests for usage statistics
	 */
	public void sendUsageStatistics() {
		// All work runs off the calling thread.
		new Thread() {
			@Override
			public void run() {
				if (UserPreferences.getInstance().getUserId() == null) {
					// With no id, this tries to fetch one first; if that leaves an id set, the
					// method starts again on a new thread, otherwise nothing is sent this time.
					getUserIdFromServer();
					// if we now have user ID, recursively launch operation
					if (UserPreferences.getInstance().getUserId() != null) {
						sendUsageStatistics();
					}

				} else {
					try {
						List<StatisticLog> list = StatisticLog
								.getStatisticsList();
						// Each log goes out as its own statistics request, and one failing log
						// does not stop the rest.
						for (int i = 0; i < list.size(); i++) {
							try {
								StatisticLog log = list.get(i);
								server.doNetworkOperation(
										Server.OPERATION_SEND_USAGE_STATISTIC,
										log.toParams());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Runs once the loop ends, whether or not each send succeeded.
						StatisticLog.resetStatistics();
					} catch (Exception e) {
						// Reached if reading the list or resetting it throws.
						e.printStackTrace();
						Log.d("Top Ideas",
								"couldn't send some statistics: "
										+ e.getCause());
					}
				}
			}
		}.start();
	}

	public static DeviceType getDeviceType() {
		Configuration conf = AppDelegated.getInstance()
				.getApplicationContext().getResources().getConfiguration();

		// Only the size bits of screenLayout are compared: LARGE maps to Tablet7, XLARGE to
		// Tablet10, and NORMAL, SMALL or any other value to Phone.
		if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return DeviceType.Tablet7;
		} else if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			return DeviceType.Phone;
		} else if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			return DeviceType.Phone;
		} else if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return DeviceType.Tablet10;
		} else {
			return DeviceType.Phone;
		}
	}

	/**
	 * uri is a package name; the result is true exactly when the package manager finds that
	 * package.
	 */
	public static boolean appInstalledOrNot(String uri) {
		PackageManager pm = AppDelegated.getInstance().getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	public static void updateStores(final boolean forceUpdate) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(AppDelegated.getInstance()
						.getApplicationContext());
		// widget_update works as a once-only latch: it is set to true before the threads start and
		// this method never clears it, so later calls do nothing while it stays true. An offline
		// call leaves it false so a later online call can still run.
		boolean hasBeenUpdated = preferences.getBoolean("widget_update", false);

		boolean isOnline = Server.isOnline(AppDelegated.getInstance()
				.getApplicationContext());

		if (isOnline && !hasBeenUpdated) {
			// One editor is shared by the three threads below, and each thread commits only its
			// own show_dowloading_* flag.
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("widget_update", true);
			editor.commit();

			new Thread() {
				@Override
				public void run() {
					try {
						// True for the length of the apps refresh, then set back to false on
						// success or on any exception; the music and games threads follow the same
						// pattern.
						editor.putBoolean("show_dowloading_apps", true);
						editor.commit();
						AppsHandler handler = new AppsHandler();
						handler.updateTopItems(forceUpdate);
						editor.putBoolean("show_dowloading_apps", false);
						editor.commit();
					} catch (Exception e) {
						editor.putBoolean("show_dowloading_apps", false);
						editor.commit();

					}

				}
			}.start();

			new Thread() {

				@Override
				public void run() {
					try {
						editor.putBoolean("show_dowloading_music", true);
						editor.commit();
						MusicHandler handler = new MusicHandler();
						handler.updateTopItems(forceUpdate);
						editor.putBoolean("show_dowloading_music", false);
						editor.commit();
					} catch (Exception e) {
						editor.putBoolean("show_dowloading_music", false);
						editor.commit();
					}

				}
			}.start();

			new Thread() {

				@Override
				public void run() {
					try {
						editor.putBoolean("show_dowloading_games", true);
						editor.commit();
						GamesHandler handlerGames = new GamesHandler();
						handlerGames.updateTopItems(forceUpdate);
						editor.putBoolean("show_dowloading_games", false);
						editor.commit();
					} catch (Exception e) {
						editor.putBoolean("show_dowloading_games", false);
						editor.commit();
					}

				}
			}.start();
		}

	}

}
