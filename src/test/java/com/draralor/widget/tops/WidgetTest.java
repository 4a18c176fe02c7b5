/*
 * Tests the big and small home-screen widgets. Creating a widget arms a repeating alarm for its
 * update service. tick plays one alarm by building that service from the alarm's saved intent; the
 * service redraws the widget and stops itself. The big widget shows four tiles per store and moves
 * them one item per tick. The small widget shows one main item and goes through a store's items
 * before passing to the next shown store. Taps go through RecommenderService, and disabling a
 * widget cancels its alarm and writes "0" to its flag in the preferences file.
 */
package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.draralor.widget.tops.activity.ConfirmActivity;
import com.draralor.widget.tops.activity.PreferencesActivity;
import com.draralor.widget.tops.activity.TelcelTopsApp;
import com.draralor.widget.tops.widget.RecommenderService;
import com.draralor.widget.tops.widget.UpdateService;
import com.draralor.widget.tops.widget.UpdateSmallService;
import com.draralor.widget.tops.widget.WidgetActivity;
import com.draralor.widget.tops.widget.WidgetSmallActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Config(shadows = WidgetTest.ShadowProviderUpdates.class)
public class WidgetTest extends TopsTestCase {

	/** The phone's widget host: an update by provider reaches each of that provider's widgets. */
	@Implements(AppWidgetManager.class)
	public static class ShadowProviderUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	Application app;
	ShadowAppWidgetManager widgets;

	@Before
	public void newProcessState() throws Exception {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// These rotation positions are statics that outlive a test in the same JVM, so each test
		// resets them to the first item and the music store.
		for (String offset : new String[] { "storeItemsOffsetApps", "storeItemsOffsetMusic", "storeItemsOffsetGames" }) {
			setStatic(UpdateService.class, offset, 0);
			setStatic(UpdateSmallService.class, offset, 0);
		}
		setStatic(UpdateSmallService.class, "mCurrentStore", 0);
		setStatic(UpdateSmallService.class, "mCurrentMainItemPos", 0);
	}

	/** The alarm the provider armed for the service, if any. */
	ScheduledAlarm alarmFor(Class<?> service) {
		// Matches alarms by the class named in their PendingIntent's saved intent; gives null when
		// none is armed, as after onDisabled.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	/** Runs the service start the alarm sends; returns the service. */
	android.app.Service tick(Class<? extends android.app.Service> service) {
		// Needs an armed alarm for the service; otherwise alarmFor gives null and this line
		// throws.
		return Robolectric.buildService(service, shadowOf(alarmFor(service).operation).getSavedIntent()).create().startCommand(0, 1).get();
	}

	static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** Clicks a widget view and runs the RecommenderService start it sends; returns what that opens. */
	Intent tap(View widget, int id) {
		// The click sends a PendingIntent, which Robolectric only records as a started service;
		// running that start is what opens the activity returned.
		widget.findViewById(id).performClick();
		Intent recommender = shadowOf(app).getNextStartedService();
		Robolectric.buildService(RecommenderService.class, recommender).create().startCommand(0, 1);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void bigWidgetRotatesFourTilesPerStoreAndTilesOpenTheConfirmDialog() throws Exception {
		int id = widgets.createWidget(WidgetActivity.class, R.layout.widget_big);
		// Creating the widget armed the update alarm with a 7000 ms interval.
		assertEquals(7000L, alarmFor(UpdateService.class).getIntervalMs());
		awaitStores();

		// The first tick shows titles 0 to 3 in the four music tiles. The second tick moves each
		// by one, so tile 1 shows title 1 and tile 4 shows title 4, which is why five titles are
		// read.
		assertTrue(shadowOf(tick(UpdateService.class)).isStoppedBySelf());
		View widget = widgets.getViewFor(id);
		List<String> music = StoreUpdateTest.catalogueTitles("music.txt", 0, 5);
		assertEquals(music.get(0), text(widget, R.id.widget_music_item_text_1));
		assertEquals(music.get(3), text(widget, R.id.widget_music_item_text_4));
		assertEquals("Carrera Extrema", text(widget, R.id.widget_games_item_text_1));
		assertEquals("Clima Hoy", text(widget, R.id.widget_apps_item_text_1));
		assertEquals("Actualizar", text(widget, R.id.widget_refresh));
		tick(UpdateService.class);
		widget = widgets.getViewFor(id);
		assertEquals(music.get(1), text(widget, R.id.widget_music_item_text_1));
		assertEquals(music.get(4), text(widget, R.id.widget_music_item_text_4));

		// The second tick moved the games tiles too, so tile 1 now holds the game after Carrera
		// Extrema.
		Intent confirm = tap(widget, R.id.widget_games_item_1);
		assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals("Fútbol Total", confirm.getStringExtra("com.draralor.widget.tops.name"));
		// The widget's title opens the main activity.
		assertEquals(TelcelTopsApp.class.getName(), tap(widget, R.id.widget_titleLabel).getComponent().getClassName());

		// onDisabled cancels the alarm and writes "0" to widgetGrande in the preferences file.
		new WidgetActivity().onDisabled(app);
		assertEquals(null, alarmFor(UpdateService.class));
		assertEquals("0", app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("widgetGrande", null));
	}

	@Test
	public void bigWidgetEmptySectionsSayWhy() throws Exception {
		// The phone is offline from the start, so the first tick finds nothing stored and no
		// network.
		setOnline(false);
		int id = widgets.createWidget(WidgetActivity.class, R.layout.widget_big);
		tick(UpdateService.class);
		View widget = widgets.getViewFor(id);
		assertEquals(View.GONE, widget.findViewById(R.id.widget_musicSection).getVisibility());
		// The hidden music section is replaced by a text that gives the reason, here no internet.
		assertEquals(app.getString(R.string.error_no_internet), text(widget, R.id.widget_musicSection_noItems));

		setOnline(true);
		// Back online but with no store loaded yet, the games section shows the initial text
		// instead.
		tick(UpdateService.class);
		assertEquals(app.getString(R.string.widget_initial), text(widgets.getViewFor(id), R.id.widget_gameSection_noItems));
	}

	@Test
	public void smallWidgetRotatesItemsThenStoresSkippingHiddenOnes() throws Exception {
		setOnline(false);
		int id = widgets.createWidget(WidgetSmallActivity.class, R.layout.widget_small);
		tick(UpdateSmallService.class);
		assertEquals(app.getString(R.string.error_no_internet), text(widgets.getViewFor(id), R.id.small_widget_main_item_text));
		// Reset so that the counted ticks below start at the first music item.
		setStatic(UpdateSmallService.class, "mCurrentStore", 0);
		setStatic(UpdateSmallService.class, "mCurrentMainItemPos", 0);
		setOnline(true);
		new WidgetSmallActivity().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { id });
		awaitStores();

		// Turns the games store off, so the store shown after music is apps.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PreferencesActivity.GAMES_KEY, false).commit();
		List<String> music = StoreUpdateTest.catalogueTitles("music.txt", 0, 5);
		// Five ticks show music items 0 to 4 as the main item, and the items section holds four
		// views each time.
		for (int i = 0; i < 5; i++) {
			assertTrue(shadowOf(tick(UpdateSmallService.class)).isStoppedBySelf());
			View widget = widgets.getViewFor(id);
			assertEquals(app.getString(R.string.widget_music), text(widget, R.id.small_widget_title_text));
			assertEquals(music.get(i), text(widget, R.id.small_widget_main_item_text));
			assertEquals(4, ((ViewGroup) widget.findViewById(R.id.small_widget_itemsSection)).getChildCount());
		}
		// The sixth tick has gone through music's five items and passes to apps.
		tick(UpdateSmallService.class);
		View widget = widgets.getViewFor(id);
		assertEquals(app.getString(R.string.widget_apps), text(widget, R.id.small_widget_title_text));
		assertEquals("Clima Hoy", text(widget, R.id.small_widget_main_item_text));
		assertEquals("Actualizar", text(widget, R.id.widget_refresh));

		// Tapping the main image confirms the app it shows.
		Intent confirm = tap(widget, R.id.small_widget_main_item_img);
		assertEquals("Clima Hoy", confirm.getStringExtra("com.draralor.widget.tops.name"));
		assertEquals(PreferencesActivity.class.getName(), tap(widget, R.id.small_widget_menu).getComponent().getClassName());

		// Same as for the big widget, with widgetChico as the flag.
		new WidgetSmallActivity().onDisabled(app);
		assertTrue(alarmFor(UpdateSmallService.class) == null);
		assertEquals("0", app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("widgetChico", null));
	}
}
