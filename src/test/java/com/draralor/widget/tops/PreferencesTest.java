/*
 * The preferences action sent to the widget service must start PreferencesActivity, and its list
 * has three section switches. Turning off apps and games is allowed. A music click that would hide
 * the last visible section leaves music on and shows a toast.
 */
package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.draralor.widget.tops.activity.PreferencesActivity;
import com.draralor.widget.tops.widget.RecommenderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PreferencesTest extends TopsTestCase {

	@Test
	public void widgetMenuOpensTheSwitchesAndTheLastSectionStaysOn() throws Exception {
		RecommenderService service = Robolectric.buildService(RecommenderService.class,
				new Intent("com.draralor.widget.tops.preferences")).create().startCommand(0, 1).get();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), opened.getComponent().getClassName());

		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, opened).setup().get();
		ListView list = activity.getListView();
		assertEquals(3, list.getAdapter().getCount());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);

		// Rows are 0 music, 1 apps and 2 games, matching the keys read below; turning off apps and
		// games gives no toast and leaves only music on.
		list.performItemClick(list, 2, 2);
		list.performItemClick(list, 1, 1);
		assertFalse(prefs.getBoolean(PreferencesActivity.APPS_KEY, true) || prefs.getBoolean(PreferencesActivity.GAMES_KEY, true));
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// The click on music would leave no section visible, so the music preference must stay
		// true and the toast must explain the refusal.
		list.performItemClick(list, 0, 0);
		assertTrue(prefs.getBoolean(PreferencesActivity.MUSIC_KEY, false));
		assertEquals("Debes dejar al menos una sección visible", ShadowToast.getTextOfLatestToast());
	}
}
