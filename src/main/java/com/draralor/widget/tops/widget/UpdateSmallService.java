/*
 * Drives the small home-screen widget by rendering one frame from static state on each start and
 * then advancing that state for the next start. onStartCommand marks the small widget as active,
 * calls buildUpdate and then stops itself. buildUpdate reloads the current store's saved items
 * only when the main position is back at 0. It draws the item at mCurrentMainItemPos large and the
 * others as small icons, then calls calculateNextCurrentStoreAndMainItem before pushing the views.
 * The static fields outlive each service instance, so the rotation carries on across alarm-driven
 * starts while the process lives.
 */
package com.draralor.widget.tops.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.draralor.widget.tops.R;
import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.Server;
import com.draralor.widget.tops.io.handler.AppsHandler;
import com.draralor.widget.tops.io.handler.GamesHandler;
import com.draralor.widget.tops.io.handler.MusicHandler;
import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.util.Constants;

import java.util.List;

public class UpdateSmallService extends Service {
	/**
	 * Start index into one store's saved items, passed to getSavedTopItems and advanced each time
	 * that store loads a page; the three offsets are separate, so each store resumes from its own
	 * place.
	 */
	private static int storeItemsOffsetApps = 0;

	private static int storeItemsOffsetMusic = 0;

	private static int storeItemsOffsetGames = 0;

	/**
	 * Store drawn now, compared with Constants.MUSIC_STORE, GAMES_STORE and APPS_STORE and cycled
	 * by calculateNextCurrentStoreAndMainItem.
	 */
	private static int mCurrentStore = Constants.MUSIC_STORE;

	/**
	 * Index in mCurrentItems of the item drawn large; a value of 0 also tells buildUpdate to fetch
	 * a fresh page.
	 */
	private static int mCurrentMainItemPos = 0;

	/**
	 * Items of the current page, kept between starts so that later positions render without
	 * reloading; reassigned only when mCurrentMainItemPos is 0.
	 */
	private static List<TopItem> mCurrentItems;

	public UpdateSmallService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Writes "1" to widgetChico in the private "preferences" file;
		// WidgetSmallActivity.onDisabled writes "0" to the same key.
		SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("widgetChico", "1");
		editor.commit();
		buildUpdate();
		// The widget is pushed; the next alarm starts the service again.
		stopSelf(startId);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Steps the main position through at most TOP_FIVE items and changes the store when the
	 * position wraps to 0. Example: with 3 items the position goes 0, 1, 2, 0, and that last step
	 * switches the store. With a single item, or the placeholder, it stays at 0, so every run
	 * switches store. The max of 0 check keeps the modulo from dividing by zero.
	 */
	private void calculateNextCurrentStoreAndMainItem() {
		int max = Constants.TOP_FIVE; // max in the main item display
		int tempSize = mCurrentItems.size();
		if (tempSize <= Constants.TOP_FIVE)
			max = tempSize;

		mCurrentMainItemPos = max == 0 ? 0 : (mCurrentMainItemPos + 1) % max;

		if (mCurrentMainItemPos == 0) { // we already displayed the last item
			// change store
			mCurrentStore++;
			if (mCurrentStore > Constants.APPS_STORE)
				mCurrentStore = Constants.MUSIC_STORE;

			// Preferences are read again at each store switch, so edits take effect at the next
			// switch.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UpdateSmallService.this);

			// considering the new preferences
			boolean showMusicStore = prefs.getBoolean("ideasMusik", true);
			boolean showGamesStore = prefs.getBoolean("iJuegos", true);
			boolean showAppsStore = prefs.getBoolean("iApps", true);

			// The fallback is chosen by checking at most one other flag, so with all three flags
			// false, music gives apps, games gives music and apps gives games.
			if (mCurrentStore == Constants.MUSIC_STORE && (!showMusicStore)) {
				if (showGamesStore)
					mCurrentStore = Constants.GAMES_STORE;
				else
					mCurrentStore = Constants.APPS_STORE;

			} else if (mCurrentStore == Constants.GAMES_STORE && (!showGamesStore)) {
				if (showAppsStore)
					mCurrentStore = Constants.APPS_STORE;
				else
					mCurrentStore = Constants.MUSIC_STORE;

			} else if (mCurrentStore == Constants.APPS_STORE && (!showAppsStore)) {
				if (showMusicStore)
					mCurrentStore = Constants.MUSIC_STORE;
				else
					mCurrentStore = Constants.GAMES_STORE;
			}
		}
	}

	/**
	 * Rebuilds the whole view tree on each run and replaces the widget's views with it. The next
	 * position and store are computed only after rendering, so each frame shows the current state.
	 */
	@SuppressWarnings("unused")
	private void buildUpdate() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UpdateSmallService.this);
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_small);
		boolean isDownloadingContent = false;
		// Used only to choose the placeholder text when there are no items.
		boolean isOnline = Server.isOnline(AppDelegated.getInstance().getApplicationContext());

		// A tap on the menu starts RecommenderService with the preferences action.
		Intent clickIntent = new Intent(this, RecommenderService.class);
		clickIntent.setAction("com.draralor.widget.tops.preferences");
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, clickIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.small_widget_menu, pendingIntent);

		// The refresh, title icon and title label taps build equal intents with request code 0, so
		// all three send the same top10 action for Constants.HOME.
		Intent refreshIntent = new Intent(this, RecommenderService.class);
		refreshIntent.setAction("com.draralor.widget.tops.top10 - " + Constants.HOME);
		PendingIntent refreshPendingIntent = PendingIntent.getService(this, 0, refreshIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_refresh, refreshPendingIntent);

		Intent titleIconIntent = new Intent(this, RecommenderService.class);
		titleIconIntent.setAction("com.draralor.widget.tops.top10 - " + Constants.HOME);
		PendingIntent titleIconPendingIntent = PendingIntent.getService(this, 0, titleIconIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_titleIcon, titleIconPendingIntent);

		Intent titleLabelIntent = new Intent(this, RecommenderService.class);
		titleLabelIntent.setAction("com.draralor.widget.tops.top10 - " + Constants.HOME);
		PendingIntent titleLabelPendingIntent = PendingIntent.getService(this, 0, titleLabelIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_titleLabel, titleLabelPendingIntent);

		// A new page is fetched only at the start of a rotation; at any other position the items
		// from the previous run are reused.
		if (mCurrentMainItemPos == 0) {
			if (mCurrentStore == Constants.MUSIC_STORE) {
				remoteViews.setInt(R.id.small_widget_title_text, "setText", R.string.widget_music);
				MusicHandler musicHandler = new MusicHandler();
				mCurrentItems = musicHandler.getSavedTopItems(UpdateSmallService.this, Constants.TOP_FIVE, storeItemsOffsetMusic);
				int tempSize = musicHandler.getAllItems(UpdateSmallService.this).size();
				// The offset steps by TOP_FIVE and wraps modulo TOP_TEN, and it drops back to 0
				// when the store holds no more than TOP_FIVE items, since one page already covers
				// them.
				storeItemsOffsetMusic = tempSize <= Constants.TOP_FIVE ? 0 : (storeItemsOffsetMusic + Constants.TOP_FIVE) % Constants.TOP_TEN;
				isDownloadingContent = musicHandler.isDownloadingContent();

			} else if (mCurrentStore == Constants.GAMES_STORE) {
				remoteViews.setInt(R.id.small_widget_title_text, "setText", R.string.widget_games);
				GamesHandler gamesHandler = new GamesHandler();
				mCurrentItems = gamesHandler.getSavedTopItems(UpdateSmallService.this, Constants.TOP_FIVE, storeItemsOffsetGames);
				int tempSize = gamesHandler.getAllItems(UpdateSmallService.this).size();
				storeItemsOffsetGames = tempSize <= Constants.TOP_FIVE ? 0 : (storeItemsOffsetGames + Constants.TOP_FIVE) % Constants.TOP_TEN;
				isDownloadingContent = gamesHandler.isDownloadingContent();

			} else {
				remoteViews.setInt(R.id.small_widget_title_text, "setText", R.string.widget_apps);
				AppsHandler appsHandler = new AppsHandler();
				mCurrentItems = appsHandler.getSavedTopItems(UpdateSmallService.this, Constants.TOP_FIVE, storeItemsOffsetApps);
				int tempSize = appsHandler.getAllItems(UpdateSmallService.this).size();
				storeItemsOffsetApps = tempSize <= Constants.TOP_FIVE ? 0 : (storeItemsOffsetApps + Constants.TOP_FIVE) % Constants.TOP_TEN;
				isDownloadingContent = appsHandler.isDownloadingContent();
			}
		}

		// Secondary icons are added again below, so the old ones are cleared first to avoid
		// duplicates.
		remoteViews.removeAllViews(R.id.small_widget_itemsSection);

		// Placeholder precedence runs downloading first, then offline, then a short "no items"
		// text if this store has loaded before, and otherwise the initial message.
		if (mCurrentItems.isEmpty()) // contingency, nothing to print
		{
			TopItem nothingToPrintItem = new TopItem();
			if (isDownloadingContent)
				nothingToPrintItem.setTitle(getResources().getString(R.string.app_initial));
			else if (!isOnline)
				nothingToPrintItem.setTitle(getResources().getString(R.string.error_no_internet));
			else if (mCurrentStore == Constants.MUSIC_STORE && prefs.getBoolean("didLoadedMusicAtLeastOnce", false))
				nothingToPrintItem.setTitle(getResources().getString(R.string.widget_noItems_short));
			else if (mCurrentStore == Constants.APPS_STORE && prefs.getBoolean("didLoadedAppsAtLeastOnce", false))
				nothingToPrintItem.setTitle(getResources().getString(R.string.widget_noItems_short));
			else if (mCurrentStore == Constants.GAMES_STORE && prefs.getBoolean("didLoadedGamesAtLeastOnce", false))
				nothingToPrintItem.setTitle(getResources().getString(R.string.widget_noItems_short));
			else
				nothingToPrintItem.setTitle(getResources().getString(R.string.widget_initial));

			// The placeholder becomes the only item and is drawn in the large slot with smaller
			// text. The one-item list then makes the next run switch store.
			mCurrentItems.add(nothingToPrintItem);
			remoteViews.setFloat(R.id.small_widget_main_item_text, "setTextSize", 12);
		} else {
			// at least one item to print
			remoteViews.setFloat(R.id.small_widget_main_item_text, "setTextSize", 15);
		}

		for (int i = 0; i < mCurrentItems.size(); i++) {
			TopItem item = mCurrentItems.get(i);

			// Only the item at the current position takes the large slot; all the others become
			// small icons, so the large item is left out of the icon row.
			if (i == mCurrentMainItemPos) { // Main item

				// Icon
				setAppInfo(remoteViews, item, R.id.small_widget_main_item_img, R.id.small_widget_main_item_text, true);
				String subtext = item.getPublisher();

				// With a publisher, the title is held to one line above the subtext; without one,
				// the subtext is hidden and the title may use two lines.
				if (subtext != null && subtext.length() != 0) {
					remoteViews.setViewVisibility(R.id.small_widget_main_item_subtext, View.VISIBLE);
					remoteViews.setInt(R.id.small_widget_main_item_text, "setLines", 1);
					remoteViews.setBoolean(R.id.small_widget_main_item_text, "setSingleLine", true);
					remoteViews.setTextViewText(R.id.small_widget_main_item_subtext, subtext);
				} else {
					remoteViews.setViewVisibility(R.id.small_widget_main_item_subtext, View.GONE);
					remoteViews.setInt(R.id.small_widget_main_item_text, "setLines", 2);
					remoteViews.setBoolean(R.id.small_widget_main_item_text, "setSingleLine", false);
				}

				remoteViews.setOnClickPendingIntent(R.id.small_widget_main_item_img, PendingIntentHelper.createOnClickPendingIntent(this,
						mCurrentStore, item));

			} else {
				// secondaries items
				RemoteViews app;
				// Apps items that have a bitmap use the widget_app_icon layout; all other items
				// use widget_icon.
				if (mCurrentStore == Constants.APPS_STORE && item.getBitmap() != null) {
					app = new RemoteViews(getPackageName(), R.layout.widget_app_icon);
				} else {
					app = new RemoteViews(getPackageName(), R.layout.widget_icon);
				}
				remoteViews.addView(R.id.small_widget_itemsSection, app);

				app.setOnClickPendingIntent(R.id.small_widget_item_img, PendingIntentHelper.createOnClickPendingIntent(this, mCurrentStore,
						item));

				setAppInfo(app, item, R.id.small_widget_item_img, R.id.small_widget_item_text, false);
			}
		}

		// Advanced after rendering, then the views are pushed to every instance of the small
		// widget through its provider component.
		calculateNextCurrentStoreAndMainItem();
		ComponentName mainWidget = new ComponentName(this, WidgetSmallActivity.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		appWidgetManager.updateAppWidget(mainWidget, remoteViews);
	}

	/**
	 * Fills one slot with the item's bitmap, or else a generic drawable for the current store (the
	 * dark variant for the main slot), and always sets the title.
	 */
	private void setAppInfo(RemoteViews remoteViews, TopItem info, int imageId, int textid, boolean isMainItem) {

		if (info.getBitmap() != null) {
			remoteViews.setImageViewBitmap(imageId, info.getBitmap());
		} else {
			if (mCurrentStore == Constants.MUSIC_STORE)
				remoteViews.setImageViewResource(imageId, isMainItem ? R.drawable.iconos_genericos_im_dark : R.drawable.iconos_genericos_im);
			else if (mCurrentStore == Constants.APPS_STORE)
				remoteViews.setImageViewResource(imageId, isMainItem ? R.drawable.iconos_genericos_ia_dark : R.drawable.iconos_genericos_ia);
			else
				remoteViews.setImageViewResource(imageId, isMainItem ? R.drawable.iconos_genericos_ij_dark : R.drawable.iconos_genericos_ij);

		}
		remoteViews.setTextViewText(textid, info.getTitle());

	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

}
