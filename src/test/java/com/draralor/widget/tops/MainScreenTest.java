/*
 * Checks the main screen. The three tabs are Música, Apps and Juegos, and the refresh item reads
 * "Actualizar" both in the menu and in the action bar. Offline, each page shows the busy-or-error
 * text. Tab clicks and pager moves keep the selected tab and the current page in step.
 */
package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.draralor.widget.tops.activity.TelcelTopsApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class MainScreenTest extends TopsTestCase {

	/**
	 * Reaches a view inside the page fragment at the given position through the pager's
	 * "android:switcher" fragment tag.
	 */
	static TextView tabText(TelcelTopsApp activity, int position, int id) {
		View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
		return (TextView) page.findViewById(id);
	}

	@Test
	public void opensWithTabsRefreshItemAndNoItemsTexts() throws Exception {
		setOnline(false);
		TelcelTopsApp activity = Robolectric.buildActivity(TelcelTopsApp.class).setup().get();
		await(() -> true);

		assertEquals("Música", ((TextView) activity.findViewById(R.id.tab_music)).getText().toString());
		assertEquals("Apps", ((TextView) activity.findViewById(R.id.tab_apps)).getText().toString());
		assertEquals("Juegos", ((TextView) activity.findViewById(R.id.tab_games)).getText().toString());
		RoboMenu menu = new RoboMenu(activity);
		// The options menu is built by calling the panel callback on a detached menu, so item
		// titles can be read without showing the menu.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals("Actualizar", menu.findItem(R.id.menu_refresh).getTitle().toString());
		// The refresh item is also looked up as a TextView in the window, so it must appear as
		// text in the action bar and not only as an icon.
		assertEquals("Actualizar", ((TextView) activity.getWindow().getDecorView().findViewById(R.id.menu_refresh)).getText().toString());
		for (int position = 0; position < 3; position++) {
			TextView noItems = tabText(activity, position, R.id.tab_noItems);
			assertEquals(View.VISIBLE, noItems.getVisibility());
			assertEquals(activity.getString(R.string.app_busyOrError), noItems.getText().toString());
		}
	}

	@Test
	public void tabButtonsSwitchPagesAndSwipingSelectsTheTab() throws Exception {
		TelcelTopsApp activity = Robolectric.buildActivity(TelcelTopsApp.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		View music = activity.findViewById(R.id.tab_music);
		View games = activity.findViewById(R.id.tab_games);

		games.performClick();
		// Positions are music 0, apps 1 and games 2, and only the clicked tab may be selected.
		assertEquals(2, pager.getCurrentItem());
		assertTrue(games.isSelected() && !music.isSelected());

		// Changing the page in code must also select the music tab, so tab selection follows the
		// pager and not just clicks.
		pager.setCurrentItem(0);
		assertTrue(music.isSelected() && !games.isSelected());
		await(() -> true);
	}
}
