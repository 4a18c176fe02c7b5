/*
 * Each start reads a window of four saved items for each store (music, games, apps) at a rotating
 * offset, advances the offsets and records each store's download state. buildUpdate then draws the
 * big widget layout and pushes it to every instance of the WidgetActivity provider. The item lists
 * and offsets are static, so the rotation carries over between starts while the process lives. A
 * store with no items gets a status message instead of tiles, and a store with fewer than four
 * items gets its spare tiles hidden.
 */
package com.draralor.widget.tops.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.draralor.widget.tops.R;
import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.DatabaseHelper;
import com.draralor.widget.tops.io.Server;
import com.draralor.widget.tops.io.handler.AppsHandler;
import com.draralor.widget.tops.io.handler.GamesHandler;
import com.draralor.widget.tops.io.handler.MusicHandler;
import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.util.Constants;

import java.util.List;

/**
 * UpdateService fills the big widget with the saved tops of each store,
 * rotating through them on every start, and pushes it to the home screen.
 * <p/>
 */
public class UpdateService extends Service {
	
	/**
	 * Filled in onStartCommand and read by buildUpdate during the same start.
	 */
	private static List<TopItem> musicTops;
	private static List<TopItem> appsTops;
	private static List<TopItem> gamesTops;
	
	/**
	 * Start index of each store's next window; being static, it persists across service instances
	 * in one process and starts again at 0 in a new process.
	 */
	private static int storeItemsOffsetApps = 0;
	private static int storeItemsOffsetMusic = 0;
	private static int storeItemsOffsetGames = 0; 
	
	/**
	 * Copied from each handler on every start; buildUpdate uses them to pick the empty-section
	 * message.
	 */
	boolean isDownloadingApps = false;
	boolean isDownloadingMusic = false;
	boolean isDownloadingGames = false;
	
	DisplayMetrics metrics;
	DatabaseHelper widgetDB;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	// handle intent passed by widget host
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		//Save preference of widgetSize
		SharedPreferences settings = getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		// Records on every start that the big widget is in use, under the key widgetGrande in the
		// private file named preferences; commit writes synchronously.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("widgetGrande", "1");
		editor.commit();
		
		metrics = getResources().getDisplayMetrics();
		
		MusicHandler musicHandler = new MusicHandler();
		// Reads a window of TOP_FOUR items starting at the current offset; the offset
		// is advanced only afterwards for the next start.
		musicTops = musicHandler.getSavedTopItems(this, Constants.TOP_FOUR, storeItemsOffsetMusic);
		
		//Reset storeOffset if we reach to the end of the list
		int total = musicHandler.getAllItems(this).size();
		// The offset cycles through 0 to total-4, so the window never runs past the end. Example:
		// 10 items give modulus 7 and offsets 0 to 6; offset 6 shows items 6 to 9, and the next
		// start goes back to 0. With 4 or fewer items there is nothing to rotate and the offset
		// stays 0.
		if(total<=Constants.TOP_FOUR)
			storeItemsOffsetMusic = 0;
		else
			storeItemsOffsetMusic = (storeItemsOffsetMusic+1)%(total-Constants.TOP_FOUR +1);
		
		GamesHandler gamesHandler = new GamesHandler();
		gamesTops = gamesHandler.getSavedTopItems(this, Constants.TOP_FOUR, storeItemsOffsetGames);
		//Reset storeOffset if we reach to the end of the list
		total = gamesHandler.getAllItems(this).size();
		// Same rotation as music, over the games list.
		if(total<=Constants.TOP_FOUR)
			storeItemsOffsetGames = 0;
		else
			storeItemsOffsetGames = (storeItemsOffsetGames+1)%(total-Constants.TOP_FOUR +1);
		
		AppsHandler appHandler = new AppsHandler();
		appsTops = appHandler.getSavedTopItems(this, Constants.TOP_FOUR, storeItemsOffsetApps);
		//Reset storeOffset if we reach to the end of the list
		total = appHandler.getAllItems(this).size();
		// Same rotation again, over the apps list.
		if(total<=Constants.TOP_FOUR)
			storeItemsOffsetApps = 0;
		else
			storeItemsOffsetApps = (storeItemsOffsetApps+1)%(total-Constants.TOP_FOUR +1);

		// Read after the lists are loaded; a true flag makes an empty section show the app_initial
		// text.
		isDownloadingMusic = musicHandler.isDownloadingContent();
		isDownloadingApps = appHandler.isDownloadingContent();
		isDownloadingGames = gamesHandler.isDownloadingContent();

		// Must run after the three lists and flags above are set, because it reads them through
		// the fields.
		buildUpdate();

		// The widget is pushed; the next alarm starts the service again.
		stopSelf(startId);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds a fresh widget_big RemoteViews each time: header click targets first, then three
	 * sections of four tiles, then the progress indicator, and replaces the whole widget with the
	 * result.
	 */
	private void buildUpdate() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		RemoteViews remoteViews = new RemoteViews(getPackageName(),
				R.layout.widget_big);
		
		// Checked once and shared by all three sections when choosing an empty-section message.
		boolean isOnline = Server.isOnline(AppDelegated.getInstance().getApplicationContext());
		
		//Refresh pressed
		Intent intent = new Intent(this, RecommenderService.class);
				intent.setAction("com.draralor.widget.tops.top10 - " + Constants.HOME);

		// The three header intents share component and action, request code 0 and flags 0, so
		// getService returns matching PendingIntents, and each one leads RecommenderService to
		// open TelcelTopsApp through its HOME action.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_refresh, pendingIntent);

		//Home pressed
						intent = new Intent(this,RecommenderService.class);

		intent.setAction("com.draralor.widget.tops.top10 - " + Constants.HOME);
		pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_titleIcon,
				pendingIntent);

		intent = new Intent(this, RecommenderService.class);
		intent.setAction("com.draralor.widget.tops.top10 - " + Constants.HOME);

		pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_titleLabel,
				pendingIntent);
		
		widgetDB = DatabaseHelper.getInstance(getApplicationContext());
		
		// Declared outside the loops so the catch blocks can reach the id of the tile that failed;
		// each switch case assigns all three ids before they are used.
		int buttonId = 0, imageId = 0, textViewId = 0;

		TopItem topItem = null;

		//Music Section ---
		for (int i = 0; i < Constants.TOP_FOUR; i++) {
			try {
				switch (i) {
				case 0:
					buttonId = R.id.widget_music_item_1;
					imageId = R.id.widget_music_item_img_1;
					textViewId = R.id.widget_music_item_text_1;
					break;
				case 1:
					buttonId = R.id.widget_music_item_2;
					imageId = R.id.widget_music_item_img_2;
					textViewId = R.id.widget_music_item_text_2;
					break;
				case 2:
					buttonId = R.id.widget_music_item_3;
					imageId = R.id.widget_music_item_img_3;
					textViewId = R.id.widget_music_item_text_3;
					break;
				case 3:
					buttonId = R.id.widget_music_item_4;
					imageId = R.id.widget_music_item_img_4;
					textViewId = R.id.widget_music_item_text_4;
					break;		
				default:
					break;
				}
				if (buttonId > 0) {
					// get throws IndexOutOfBoundsException once i reaches the list size, and the
					// catch below turns that into hiding tiles or the whole section.
					topItem = musicTops.get(i);
	
					// Set views for the LinearLayout
					if (i == 0) {
						// Only the first successful tile switches the section on and its no-items
						// text off.
						remoteViews.setViewVisibility(R.id.widget_musicSection,
								View.VISIBLE);
						remoteViews.setViewVisibility(
								R.id.widget_musicSection_noItems, View.GONE);
					}
	
					remoteViews.setViewVisibility(buttonId, View.VISIBLE);
					
					remoteViews.setTextViewText(textViewId, topItem.getTitle());
					
					// Items without a downloaded bitmap show the ex_music drawable.
					if (topItem.getBitmap () != null) {
						remoteViews.setImageViewBitmap(imageId,topItem.getBitmap());
					} else {
						// use default image
						remoteViews.setImageViewResource(imageId, R.drawable.ex_music);
					}
					
					// Each tile gets a PendingIntent whose action holds the music type and this
					// item's id.
					remoteViews.setOnClickPendingIntent(buttonId, PendingIntentHelper.createOnClickPendingIntent(this, Constants.MUSIC_STORE, topItem));
				}
			} catch (IndexOutOfBoundsException e) {
				// An empty list fails at i == 0. The section is then replaced by one message,
				// chosen in this order: downloading, offline, loaded before, otherwise the
				// first-run text. The loop then ends.
				if (i == 0) {
					remoteViews.setViewVisibility(R.id.widget_musicSection, View.GONE);
					remoteViews.setViewVisibility(R.id.widget_musicSection_noItems,View.VISIBLE);
					if(isDownloadingMusic)
						remoteViews.setTextViewText(R.id.widget_musicSection_noItems, getResources().getText(R.string.app_initial));
					else if(!isOnline)
						remoteViews.setTextViewText(R.id.widget_musicSection_noItems, getResources().getText(R.string.error_no_internet));
					else if(prefs.getBoolean("didLoadedMusicAtLeastOnce", false))
						remoteViews.setTextViewText(R.id.widget_musicSection_noItems, getResources().getText(R.string.widget_noItems));
					else
						remoteViews.setTextViewText(R.id.widget_musicSection_noItems, getResources().getText(R.string.widget_initial));
					break;
				} else {
					// A shorter list fails later: with 2 items, for example, tiles 3 and 4 become
					// INVISIBLE, which keeps their space in the layout.
					remoteViews.setViewVisibility(buttonId, View.INVISIBLE);
					// continue moves to the next tile, which fails too, so every tile from the
					// first missing item onward is hidden.
					continue;
				}
			}
		}

		//Games Section ---
		for(int i=0; i<Constants.TOP_FOUR; i++) {
			
			try {
				switch (i) {
				case 0:
					buttonId = R.id.widget_games_item_1;
					imageId = R.id.widget_games_item_img_1;
					textViewId = R.id.widget_games_item_text_1;
					break;
				case 1:
					buttonId = R.id.widget_games_item_2;
					imageId = R.id.widget_games_item_img_2;
					textViewId = R.id.widget_games_item_text_2;
					break;
				case 2:
					buttonId = R.id.widget_games_item_3;
					imageId = R.id.widget_games_item_img_3;
					textViewId = R.id.widget_games_item_text_3;
					break;
				case 3:
					buttonId = R.id.widget_games_item_4;
					imageId = R.id.widget_games_item_img_4;
					textViewId = R.id.widget_games_item_text_4;
					break;
				default:
					break;
				}
				if (buttonId > 0) {
					// Games tiles follow the music pattern, with their own ids, the
					// iconos_genericos_ij default image and GAMES_STORE as type.
					topItem = gamesTops.get(i);
	
					// Set views for the LinearLayout
					if (i == 0) {
						remoteViews.setViewVisibility(R.id.widget_gameSection,View.VISIBLE);
						remoteViews.setViewVisibility(R.id.widget_gameSection_noItems, View.GONE);
					}
	
					remoteViews.setViewVisibility(buttonId, View.VISIBLE);
					
					remoteViews.setTextViewText(textViewId, topItem.getTitle());
					
					if (topItem.getBitmap () != null) {
						remoteViews.setImageViewBitmap(imageId,	topItem.getBitmap());
					} else {
						// use default image
						remoteViews.setImageViewResource(imageId, R.drawable.iconos_genericos_ij);
					}
					
					remoteViews.setOnClickPendingIntent(buttonId,
							PendingIntentHelper.createOnClickPendingIntent
							(this, Constants.GAMES_STORE, topItem));
				}

			} catch (IndexOutOfBoundsException e) {
				// Same message order as music, using the games download flag and the
				// didLoadedGamesAtLeastOnce key.
				if (i == 0) {
					remoteViews.setViewVisibility(R.id.widget_gameSection, View.GONE);
					remoteViews.setViewVisibility(R.id.widget_gameSection_noItems,View.VISIBLE);
					if(isDownloadingGames)
						remoteViews.setTextViewText(R.id.widget_gameSection_noItems, getResources().getText(R.string.app_initial));
					else if(!isOnline)
						remoteViews.setTextViewText(R.id.widget_gameSection_noItems, getResources().getText(R.string.error_no_internet));
					else if(prefs.getBoolean("didLoadedGamesAtLeastOnce", false))
						remoteViews.setTextViewText(R.id.widget_gameSection_noItems, getResources().getText(R.string.widget_noItems));
					else
						remoteViews.setTextViewText(R.id.widget_gameSection_noItems, getResources().getText(R.string.widget_initial));
					break;
				} else {
					remoteViews.setViewVisibility(buttonId, View.INVISIBLE);
					continue;
				}
			}
		}

		//App Section ---
		for(int i=0; i<Constants.TOP_FOUR; i++) {

			try {

				switch (i) {
				case 0:
					buttonId = R.id.widget_apps_item_1;
					imageId = R.id.widget_apps_item_img_1;
					textViewId = R.id.widget_apps_item_text_1;
					break;
				case 1:
					buttonId = R.id.widget_apps_item_2;
					imageId = R.id.widget_apps_item_img_2;
					textViewId = R.id.widget_apps_item_text_2;
					break;
				case 2:
					buttonId = R.id.widget_apps_item_3;
					imageId = R.id.widget_apps_item_img_3;
					textViewId = R.id.widget_apps_item_text_3;
					break;
				case 3:
					buttonId = R.id.widget_apps_item_4;
					imageId = R.id.widget_apps_item_img_4;
					textViewId = R.id.widget_apps_item_text_4;
					break;
				default:
					break;
				}
				if (buttonId > 0) {
					// Apps tiles repeat the pattern, with iconos_genericos_ia as default image and
					// APPS_STORE as type.
					topItem = appsTops.get(i);
	
					// Set views for the LinearLayout
					if (i == 0) {
						remoteViews.setViewVisibility(R.id.widget_appSection, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.widget_appSection_noItems, View.GONE);
					}
	
					remoteViews.setViewVisibility(buttonId, View.VISIBLE);
					
					remoteViews.setTextViewText(textViewId, topItem.getTitle());
					
					if (topItem.getBitmap () != null) {
						remoteViews.setImageViewBitmap(imageId, topItem.getBitmap());
					} else {
						// use default image
						remoteViews.setImageViewResource(imageId, R.drawable.iconos_genericos_ia);
					}
					
					remoteViews.setOnClickPendingIntent(buttonId,
							PendingIntentHelper.createOnClickPendingIntent
							(this, Constants.APPS_STORE, topItem ));
				}
			} catch (IndexOutOfBoundsException e) {
				// Same message order again, with the apps download flag and the
				// didLoadedAppsAtLeastOnce key.
				if (i == 0) {
					remoteViews.setViewVisibility(R.id.widget_appSection, View.GONE);
					remoteViews.setViewVisibility(R.id.widget_appSection_noItems,View.VISIBLE);
					if(isDownloadingApps)
						remoteViews.setTextViewText(R.id.widget_appSection_noItems, getResources().getText(R.string.app_initial));
					else if(!isOnline)
						remoteViews.setTextViewText(R.id.widget_appSection_noItems, getResources().getText(R.string.error_no_internet));
					else if(prefs.getBoolean("didLoadedAppsAtLeastOnce", false))
						remoteViews.setTextViewText(R.id.widget_appSection_noItems, getResources().getText(R.string.widget_noItems));
					else
						remoteViews.setTextViewText(R.id.widget_appSection_noItems, getResources().getText(R.string.widget_initial));
					break;
				} else {
					remoteViews.setViewVisibility(buttonId, View.INVISIBLE);
					continue;
				}
			}
		}
		
		//Hide the progress bar when there is no internet
	  	if(!Server.isOnline(getApplicationContext())){
	  		// When online, the indicator keeps whatever visibility the layout gives it.
	  		remoteViews.setViewVisibility(R.id.widget_activityIndicator, View.GONE);
	  	}

		// Push update for this widget to the home screen
		ComponentName thisWidget = new ComponentName(this,
				WidgetActivity.class);
		AppWidgetManager manager = AppWidgetManager
				.getInstance(getApplicationContext());

		// Updating by ComponentName replaces the views of every placed instance of this provider
		// at once.
		manager.updateAppWidget(thisWidget, remoteViews);
	}

	@Override
	public IBinder onBind(Intent arg0) {

		// Returning null means the service can be started but not bound.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
