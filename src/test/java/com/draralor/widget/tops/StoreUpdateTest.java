package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.draralor.widget.tops.activity.TelcelTopsApp;
import com.draralor.widget.tops.io.DatabaseHelper;
import com.draralor.widget.tops.io.handler.GamesHandler;
import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.model.UserPreferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StoreUpdateTest extends TopsTestCase {

	static final int[] ITEMS = { R.id.item_id_1, R.id.item_id_2, R.id.item_id_3, R.id.item_id_4, R.id.item_id_5,
			R.id.item_id_6, R.id.item_id_7, R.id.item_id_8, R.id.item_id_9, R.id.item_id_10 };

	/** The titles a tab shows, in order. */
	static List<String> shownTitles(TelcelTopsApp activity, int position) {
		View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
		List<String> titles = new ArrayList<>();
		for (int id : ITEMS) {
			View item = page.findViewById(id);
			if (item.getVisibility() == View.VISIBLE) {
				titles.add(((TextView) item.findViewById(R.id.item_text)).getText().toString());
			}
		}
		return titles;
	}

	/** The first titles of a catalogue file. */
	static List<String> catalogueTitles(String file, int from, int to) throws Exception {
		List<String> titles = new ArrayList<>();
		for (String line : Files.readAllLines(DEFAULT_CATALOGUE.resolve(file))) {
			if (!line.startsWith("#")) {
				titles.add(line.split("\\|")[0]);
			}
		}
		return titles.subList(from, to);
	}

	static TelcelTopsApp startAndLoad() throws Exception {
		TelcelTopsApp activity = Robolectric.buildActivity(TelcelTopsApp.class).setup().get();
		awaitStores();
		return activity;
	}

	@Test
	public void mainScreenStartFillsEachTabWithTheFirstTenOfItsCatalogue() throws Exception {
		TelcelTopsApp activity = startAndLoad();

		assertEquals(catalogueTitles("music.txt", 0, 10), shownTitles(activity, 0));
		assertEquals(catalogueTitles("apps.txt", 0, 10), shownTitles(activity, 1));
		assertEquals(catalogueTitles("games.txt", 0, 10), shownTitles(activity, 2));
		assertEquals("Costo descarga:1 crédito si tienes suscripción $10.00 (entrega = $2.00)", MainScreenTest.tabText(activity, 0, R.id.item_detail).getText().toString());
		// the full lists, with their images, and the apps reply's wrapper flag are kept
		DatabaseHelper db = DatabaseHelper.getInstance(activity);
		for (int table : new int[] { 4, 5, 3 }) {
			List<TopItem> all = db.getTops(table, 30);
			assertEquals(12, all.size());
			assertNotNull(all.get(11).getBitmap());
		}
		assertTrue(UserPreferences.getInstance().shouldOpenAppWithWrapper());
	}

	@Test
	public void anUpdateRunsOnlyWhenDueAndAFailedOneKeepsTheStoredListsAndCountsATry() throws Exception {
		TelcelTopsApp activity = startAndLoad();
		Files.delete(serveCatalogue().resolve("games.txt"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int tries = prefs.getInt("gamesTries", 0);
		new GamesHandler().updateTopItems(false);
		assertFalse(new GamesHandler().isDownloadingContent());

		prefs.edit().putLong("lastGamesUpdate", 0).commit();
		new GamesHandler().updateTopItems(false);
		await(() -> prefs.getInt("gamesTries", 0) == tries + 1 && !new GamesHandler().isDownloadingContent());
		assertEquals(1, server.requests().stream().filter(request -> request.contains("get_games.php")).count());
		assertEquals(catalogueTitles("games.txt", 0, 10), shownTitles(activity, 2));
		assertEquals(12, DatabaseHelper.getInstance(activity).getTops(3, 30).size());
	}
}
