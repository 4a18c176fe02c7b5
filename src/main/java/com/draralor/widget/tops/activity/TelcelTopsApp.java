/*
 * Hosts a three-page pager of top lists for music, apps and games, keeps the three tab header
 * views' selected state matched to the current page, and starts background refreshes of the lists
 * through one handler per store. onCreate must run first, because every other method relies on the
 * tab views and pager it finds and wires up. It also starts two background tasks: one fetching
 * extra service URLs and one reading a remote version file, which may then show an update dialog.
 * Shared state drives two progress indicators: the storeProcessing set controls the action bar
 * spinner and waitingDialogCount controls barraDProgress. The static instance field exposes the
 * activity to other code.
 */
package com.draralor.widget.tops.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draralor.widget.tops.R;
import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.help.FrequentQuestionsHelpActivity;
import com.draralor.widget.tops.help.HelpMainActivity;
import com.draralor.widget.tops.io.Server;
import com.draralor.widget.tops.io.handler.AppsHandler;
import com.draralor.widget.tops.io.handler.GamesHandler;
import com.draralor.widget.tops.io.handler.MusicHandler;
import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.tabs.SectionTabId;
import com.draralor.widget.tops.view.ItemView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProxySelector;
import java.util.Collection;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

public class TelcelTopsApp extends SherlockFragmentActivity {

	/**
	 * Assigned in onCreate, so it always refers to the most recently created activity.
	 */
	public static TelcelTopsApp instance;

	private ViewPager mViewPager;
	private View mMusicTab;
	private View mAppsTab;
	private View mGamesTab;
	private TabFragmentPagerAdapter mAdapter;

	private TextView text;
	private TextView timer;
	private Button update;
	private ProgressBar barraDProgress;

	/**
	 * Ids of stores currently loading; the action bar spinner shows while this is non-empty. Being
	 * a set, repeated starts for one store count once: started(1), started(1), finished(1) leaves
	 * it empty and hides the spinner.
	 */
	private Collection<Integer> storeProcessing = new HashSet<Integer>(3);

	/**
	 * Both waiting-dialog methods change nothing unless this is true.
	 */
	private boolean isVisible;
	private boolean isShowingAlert;
	/**
	 * Number of showWaitingDialog calls not yet matched by a hide; the progress bar stays visible
	 * while it is above zero.
	 */
	private int waitingDialogCount;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		instance = this;

		// Window features must be requested before setContentView; the spinner is set up as
		// indeterminate but starts hidden.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminate(true);
		setSupportProgressBarIndeterminateVisibility(false);

		boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
		// Only tablets are released to any orientation; other devices keep whatever orientation
		// the manifest declares.
		if (isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		setContentView(R.layout.main);

		
		mMusicTab = findViewById(R.id.tab_music);
		mAppsTab = findViewById(R.id.tab_apps);
		mGamesTab = findViewById(R.id.tab_games);

		// These tags are how onClickTab and loadSectionTab map a header view to its section.
		mMusicTab.setTag(SectionTabId.MUSIC);
		mAppsTab.setTag(SectionTabId.APPS);
		mGamesTab.setTag(SectionTabId.GAMES);

		mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 2 keeps both neighbours of any page alive, so all three pages stay loaded and
		// switching never recreates them.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(mAdapter);
		// Swipes keep the header selection in step with the page; the explicit MUSIC call below
		// covers the initial page.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				loadSectionTab(SectionTabId.findById(position));
			}
		});

		loadSectionTab(SectionTabId.MUSIC);
		
		ActionBar actionBar = getSupportActionBar();

		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.theme));

		actionBar.setIcon(R.drawable.top);

		// Looks up the platform's own action bar title id by name; the view may not exist, hence
		// the null check before applying the font.
		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitle);
		Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/DINComp.ttf");

		if (actionBarTitleView != null) {
			actionBarTitleView.setTypeface(customFont);
		}

		// Both tasks run off the UI thread; the version task may post an update dialog later.
		new GoForMoreServicesUrlsTask().execute();
		new LookupForNewVersionTask().execute();

	}

	/**
	 * The view's tag must be a numeric string: "0" opens the main help, "1" the frequent
	 * questions, any other number does nothing, and a non-numeric tag throws
	 * NumberFormatException.
	 */
	public void launchHelp(View v) {
		String tagViewString = (String) v.getTag();
		int id = Integer.parseInt(tagViewString);

		switch (id) {
		case 0:
			Intent helpIntent = new Intent(this, HelpMainActivity.class);
			startActivity(helpIntent);
			break;

		case 1:
			Intent questionsIntent = new Intent(this, FrequentQuestionsHelpActivity.class);
			startActivity(questionsIntent);
			break;
		}
	}

	/**
	 * The tag's id is used directly as the pager index; the page change listener then updates the
	 * header selection.
	 */
	public void onClickTab(View tab) {
		SectionTabId tabId = (SectionTabId) tab.getTag();
		mViewPager.setCurrentItem(tabId.getId());
	}

	/**
	 * Tags are compared with ==, so a header is selected only when its tag is the very object
	 * passed in; the other two are cleared.
	 */
	private void loadSectionTab(SectionTabId tab) {
		mMusicTab.setSelected(mMusicTab.getTag() == tab);
		mAppsTab.setSelected(mAppsTab.getTag() == tab);
		mGamesTab.setSelected(mGamesTab.getTag() == tab);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		int tab_index = getSupportActionBar().getSelectedNavigationIndex();
		outState.putInt("tab_index", tab_index);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int tab_index;
		// GET SAVED TAB_POSITION AND APPLY
		if (savedInstanceState != null) {
			tab_index = savedInstanceState.getInt("tab_index");
			// Index 0 is skipped, since it is the default selection anyway.
			if (tab_index > 0) {
				getSupportActionBar().setSelectedNavigationItem(tab_index);

			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// On returning to the foreground the spinner is hidden if no store is loading, then every
		// list gets a non-forced refresh.
		if (storeProcessing.isEmpty()) {
			setSupportProgressBarIndeterminateVisibility(false);
		}
		updateLists(false);

	}

	// logs the name of the values resources in use
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("TOPS STARTUP", "app started with density selection: " + getString(R.string.values_file));
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	/**
	 * The synchronized lock only covers posting; the counter and views change on the UI thread
	 * inside the runnable.
	 */
	public synchronized void showWaitingDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (isVisible) {
					waitingDialogCount++;
					barraDProgress.setVisibility(View.VISIBLE);
					update.setBackgroundResource(R.drawable.actualizaractivado);
				}
			}
		});
	}

	/**
	 * The counter is clamped at zero: after two shows and three hides it goes 2, 1, 0 (bar
	 * hidden), then -1 reset to 0.
	 */
	public synchronized void hideWaitingDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (isVisible) {
					waitingDialogCount--;
					if (waitingDialogCount <= 0) {
						waitingDialogCount = 0;
						barraDProgress.setVisibility(View.GONE);
						update.setBackgroundResource(R.drawable.actualizar);
					}
				}
			}
		});
	}

	/**
	 * The Handler binds to the calling thread's looper, so this must be called from a looper
	 * thread such as the UI thread; the dialog is dismissed after time milliseconds.
	 */
	public void timerDelayRemoveDialog(long time, final Dialog dialog) {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				dialog.dismiss();
			}
		}, time);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Forced refresh touches only the selected tab's store, with toasts for offline-and-empty or
	 * nothing-more cases; non-forced refresh updates all three stores, but only when online. Each
	 * update runs on its own thread and its exceptions are discarded.
	 */
	private void updateLists(final boolean forceUpdate) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		// The flag is only written while still false, so later calls skip the commit.
		if (!preferences.getBoolean("widget_update", false)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("widget_update", true);
			editor.commit();
		}

		final GamesHandler games = new GamesHandler();
		final MusicHandler music = new MusicHandler();
		final AppsHandler apps = new AppsHandler();

		// Connectivity is checked once and reused by every branch below.
		boolean isOnline = Server.isOnline(getApplicationContext());
		if (forceUpdate) {
			if (mMusicTab.isSelected()) {
				boolean musicIsEmpty = music.isEmpty();
				// Offline with an empty list only adds a toast; the update thread is still
				// started.
				if (!isOnline && musicIsEmpty) {
					Toast.makeText(this, R.string.error_no_internet_update, Toast.LENGTH_SHORT).show();
				}

				// The no-more flag is read only when the list already has items.
				if (!musicIsEmpty) {
					Boolean showNoMore = music.getShowNoMore();
					if (showNoMore) {
						Toast.makeText(this, R.string.no_more_music, Toast.LENGTH_SHORT).show();
					}
				}
				// Network work stays off the UI thread, and a failing store cannot crash the
				// activity because its exception is swallowed here.
				new Thread() {
					@Override
					public void run() {
						try {
							music.updateTopItems(forceUpdate);
						} catch (Exception e) {
						}
					}
				}.start();
			} else if (mAppsTab.isSelected()) {
				boolean appsIsEmpty = apps.isEmpty();
				if (!isOnline && appsIsEmpty) {
					Toast.makeText(this, R.string.error_no_internet_update, Toast.LENGTH_SHORT).show();
				}
				if (!appsIsEmpty) {
					Boolean showNoMore = apps.getShowNoMore();
					if (showNoMore) {
						Toast.makeText(this, R.string.no_more_apps, Toast.LENGTH_SHORT).show();
					}
				}

				new Thread() {
					@Override
					public void run() {
						try {
							apps.updateTopItems(forceUpdate);
						} catch (Exception e) {
						}
					}
				}.start();
			} else if (mGamesTab.isSelected()) {
				boolean gameIsEmpty = games.isEmpty();
				if (!isOnline && gameIsEmpty) {
					Toast.makeText(this, R.string.error_no_internet_update, Toast.LENGTH_SHORT).show();
				}
				if (!gameIsEmpty) {
					Boolean showNoMore = games.getShowNoMore();
					if (showNoMore) {
						Toast.makeText(this, R.string.no_more_games, Toast.LENGTH_SHORT).show();
					}
				}

				new Thread() {
					@Override
					public void run() {
						try {
							games.updateTopItems(forceUpdate);
						} catch (Exception e) {
						}
					}
				}.start();
			}

		} else {
			// When offline a non-forced refresh does nothing at all.
			if (isOnline) {
				// Each thread builds its own handler instance rather than reusing the ones created
				// above.
				new Thread() {
					@Override
					public void run() {
						try {
							new AppsHandler().updateTopItems(forceUpdate);
						} catch (Exception e) {
						}
					}
				}.start();

				new Thread() {
					@Override
					public void run() {
						try {
							new MusicHandler().updateTopItems(forceUpdate);
						} catch (Exception e) {
						}
					}
				}.start();

				new Thread() {
					@Override
					public void run() {
						try {
							new GamesHandler().updateTopItems(forceUpdate);
						} catch (Exception e) {
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Returns the installed versionCode of the package, or -1 when it is not installed, e.g.
	 * versionCode 7 gives 7 and an absent package gives -1.
	 */
	public static int getWrapperInstallVersion(Context context, String idPaquete) {
		int installVersion = -1;
		try {

			PackageInfo pinfo = context.getPackageManager().getPackageInfo(idPaquete, 0);
			installVersion = pinfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
		}
		return installVersion;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item triggers a forced refresh of the selected tab; returning false lets
		// other handlers still process the item.
		updateLists(true);
		return false;
	}

	/**
	 * The clicked view must be a direct child of an ItemView; the item's fields travel to
	 * ConfirmActivity as extras.
	 */
	public void onItemClick(View v) {
		ItemView itemView = (ItemView) v.getParent();
		TopItem topItem = itemView.getTopItemInfo();

		Intent intent = new Intent(this, ConfirmActivity.class);
		intent.putExtra("com.draralor.widget.tops.type", topItem.getStoreType());
		intent.putExtra("com.draralor.widget.tops.name", topItem.getTitle());
		intent.putExtra("com.draralor.widget.tops.price", topItem.getPrice());
		intent.putExtra("com.draralor.widget.tops.link", topItem.getLink());
		intent.putExtra("com.draralor.widget.tops.publisher", topItem.getPublisher());
		intent.putExtra("TelcelTopsApp", "telceltopsapp");
		Log.i("information", topItem.getTitle() + " " + topItem.getPrice() + " " + topItem.getLink() + " "
				+ topItem.getPublisher());
		startActivity(intent);
	}

	/**
	 * The spinner is shown only on the empty-to-non-empty transition and posted to the UI thread,
	 * so worker threads may call this.
	 */
	public void startedLoadingItems(int store) {
		if (storeProcessing.isEmpty()) {
			runOnUiThread(new Runnable() {
				public void run() {
					setSupportProgressBarIndeterminateVisibility(true);
				}
			});
		}
		storeProcessing.add(store);
	}

	/**
	 * The id is boxed and removed as an object; the spinner hides only once the last loading store
	 * finishes.
	 */
	public void finishedLoadingItems(int store) {
		storeProcessing.remove(store);
		if (storeProcessing.isEmpty()) {
			runOnUiThread(new Runnable() {
				public void run() {
					setSupportProgressBarIndeterminateVisibility(false);
				}
			});
		}
	}

	private class GoForMoreServicesUrlsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... voids) {
			// The fetched value is not used here, and the task always reports true.
			AppDelegated.getUrlMas();
			return true;
		}
	}

	private class LookupForNewVersionTask extends AsyncTask<String, Void, String> {

		private static final String WIDGET_UPDATE_URL = "http://203.0.113.10:8080/wrapper/Widget/update.php5";
		private static final String WIDGET_UPDATE_LINK = "http://203.0.113.10:8080/wrapper/Widget/widgetWeb.html";

		/**
		 * Reads the whole response, splits it into fields and compares the advertised version with
		 * the installed one; the task always returns null.
		 */
		@Override
		protected String doInBackground(String... urls) {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				((DefaultHttpClient) httpClient).setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
				HttpGet getMethod = new HttpGet(WIDGET_UPDATE_URL);
				HttpResponse webServerResponse = httpClient.execute(getMethod);

				HttpEntity httpEntity = webServerResponse.getEntity();
				InputStream is = httpEntity.getContent();

				// Lines are re-joined with newline, which trim() later strips from each field.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				String result = sb.toString();
				// fields are separated by "@@@": [1] latest app version, [2] latest wrapper version
				final String[] array = result.split("@@@");
				// For a response like "x@@@12@@@5", array[1] is "12" and array[2] is "5"; fewer
				// than three fields throws and is caught below, so no dialog appears.
				final String lastAppVersion = array[1].trim();
				final String lastWrapperVersion = array[2].trim();
				int currentAppVersion = AppDelegated.getVersionCode(getApplicationContext());

				// Both sides are compared as integers, so a non-numeric version throws and is
				// caught, skipping the dialog.
				if (Integer.parseInt(lastAppVersion) > currentAppVersion) {
					// The dialog must be built on the UI thread, so it is posted from this
					// background task.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(TelcelTopsApp.this);
							builder.setMessage("Nueva actualizaci\u00f3n, \u00bfDeseas instalarla?").setCancelable(false)
									.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {

											// Before Ice Cream Sandwich the update page simply
											// opens in a browser in a new task.
											if (AppDelegated.getAndroidSDKVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
												Intent iBrowser = new Intent("android.intent.action.VIEW",
														Uri.parse(WIDGET_UPDATE_LINK));
												iBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(iBrowser);
											} else {
												// If the com.portal package is installed at or above
												// the required wrapper version, the link opens
												// inside its Portal activity and this activity
												// finishes; an older version falls back to the
												// browser.
												int wrapperVersion;
												wrapperVersion = getWrapperInstallVersion(TelcelTopsApp.this,
														"com.portal");
												if (wrapperVersion > -1) {
													if (wrapperVersion >= Integer.parseInt(lastWrapperVersion)) {
														Intent iBrowser = new Intent("android.intent.action.VIEW",
																Uri.parse(WIDGET_UPDATE_LINK));
														iBrowser.setClassName("com.portal", "com.portal.Portal");
														startActivity(iBrowser);
														finish();
													} else {
														Intent iBrowser = new Intent("android.intent.action.VIEW",
																Uri.parse(WIDGET_UPDATE_LINK));
														iBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														startActivity(iBrowser);
													}

												} else {
													// Otherwise the second container package is tried
													// via its WRAPPER action with the link as a "uri"
													// extra; if neither is installed the browser is
													// used.
													wrapperVersion = getWrapperInstallVersion(TelcelTopsApp.this,
															"com.motorola.container40.telcel");
													if (wrapperVersion > -1) {
														Intent intent = new Intent(
																"com.motorola.container40.WRAPPER");
														intent.putExtra("uri",
																Uri.parse(WIDGET_UPDATE_LINK));
														startActivity(intent);
													} else {
														Intent iBrowser = new Intent("android.intent.action.VIEW",
																Uri.parse(WIDGET_UPDATE_LINK));
														iBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														startActivity(iBrowser);
													}
												}
											}

										}
									}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											// Only the cancel button clears this flag; accepting
											// leaves it true.
											isShowingAlert = false;
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
							// Set after show(), so the flag is raised only once the dialog is
							// actually displayed.
							isShowingAlert = true;
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
