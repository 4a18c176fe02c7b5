/*
 * Serves a 25-app catalogue and taps refresh on the apps tab to page it ten titles at a time. The
 * last page shows the final ten titles rather than a short page. A refresh after that wraps back
 * to the first ten with a no-more-apps toast. Offline with nothing stored, refresh only shows a
 * no-internet toast.
 */
package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.draralor.widget.tops.activity.TelcelTopsApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RefreshTest extends TopsTestCase {

	/**
	 * Builds prefix plus i for i from "from" up to but not including "to"; for example, "App ",
	 * 10, 20 gives "App 10" through "App 19".
	 */
	static List<String> titles(String prefix, int from, int to) {
		List<String> titles = new ArrayList<>();
		for (int i = from; i < to; i++) {
			titles.add(prefix + i);
		}
		return titles;
	}

	/** Taps the refresh item and waits for the apps tab to show the expected page. */
	static void refreshUntilAppsShow(TelcelTopsApp activity, List<String> expected) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		await(() -> expected.equals(StoreUpdateTest.shownTitles(activity, 1)));
	}

	@Test
	public void refreshPagesTheSelectedTabTenAtATimeThenSaysNoMore() throws Exception {
		StringBuilder apps = new StringBuilder();
		// Each line is a title followed by two '|'-separated fields, so the 25 lines give titles
		// "App 0" to "App 24".
		for (int i = 0; i < 25; i++) {
			apps.append("App ").append(i).append("|Autor|Gratis\n");
		}
		serveCatalogue("apps.txt", apps.toString());
		TelcelTopsApp activity = StoreUpdateTest.startAndLoad();
		activity.findViewById(R.id.tab_apps).performClick();
		assertEquals(titles("App ", 0, 10), StoreUpdateTest.shownTitles(activity, 1));

		refreshUntilAppsShow(activity, titles("App ", 10, 20));
		// Worked paging: the pages start at 0, then 10, then 20, but 20 would leave only five
		// titles, so this page is 15 to 24 to keep ten shown.
		refreshUntilAppsShow(activity, titles("App ", 15, 25));
		// No toast appears until the refresh that comes after the last page.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		refreshUntilAppsShow(activity, titles("App ", 0, 10));
		assertEquals(activity.getString(R.string.no_more_apps), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshOfflineWithNothingStoredSaysSo() throws Exception {
		setOnline(false);
		TelcelTopsApp activity = Robolectric.buildActivity(TelcelTopsApp.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertEquals(activity.getString(R.string.error_no_internet_update), ShadowToast.getTextOfLatestToast());
	}
}
