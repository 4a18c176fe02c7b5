/*
 * Checks each page's "more" button. It opens the site saved in the "getUrlsp" preferences or, for
 * the games tab here, an installed launchable app. With no saved site and no app it shows a
 * no-site toast. Offline it starts nothing and shows the no-internet toast.
 */
package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.draralor.widget.tops.activity.TelcelTopsApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class MoreButtonTest extends TopsTestCase {

	static View moreButton(TelcelTopsApp activity, int position) {
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)
				.getView().findViewById(R.id.tab_moreButton);
	}

	@Test
	public void moreButtonOpensTheStoreAppOrItsSiteAndNeedsAConnection() throws Exception {
		TelcelTopsApp activity = StoreUpdateTest.startAndLoad();
		// The sites are saved after the first load, so the test waits for the apps site key before
		// clicking.
		await(() -> activity.getSharedPreferences("getUrlsp", 0).contains("urlSiteApps"));
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		ComponentName gamesApp = new ComponentName("com.example.juegos", "com.example.juegos.Main");
		// The app only counts as launchable with the main/launcher filter, and only games gets
		// one, so the music tab falls back to its site.
		packages.addActivityIfNotPresent(gamesApp);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(gamesApp, launcher);

		moreButton(activity, 0).performClick();
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("http://musica.example/"), site.getData());

		moreButton(activity, 2).performClick();
		assertEquals(gamesApp, shadowOf(activity).getNextStartedActivity().getComponent());

		// before the sites were ever saved, with the store app not installed
		activity.getSharedPreferences("getUrlsp", 0).edit().clear().commit();
		// With checkActivities on, starting an activity that nothing resolves fails; after the
		// preferences are cleared, the apps tab has no site and no app and must show the no-site
		// toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		moreButton(activity, 1).performClick();
		assertEquals(activity.getString(R.string.error_no_site), ShadowToast.getTextOfLatestToast());

		setOnline(false);
		moreButton(activity, 1).performClick();
		// Offline, the click must start no activity at all.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
	}
}
