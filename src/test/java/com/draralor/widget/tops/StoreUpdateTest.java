/*
 * Tests how the main activity's three stores load and update. After start-up each tab shows the
 * first ten titles of its catalogue file, and the database keeps all twelve items with their
 * images. An update runs only once the store's last-update time in the default shared preferences
 * is due. An update that fails adds one to the store's try counter and leaves the stored lists and
 * shown titles as they were. A separate test writes an old database file and checks that its rows
 * survive the upgrade.
 */
package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.draralor.widget.tops.activity.TelcelTopsApp;
import com.draralor.widget.tops.io.DatabaseHelper;
import com.draralor.widget.tops.io.handler.AppsHandler;
import com.draralor.widget.tops.io.handler.GamesHandler;
import com.draralor.widget.tops.io.handler.MusicHandler;
import com.draralor.widget.tops.io.handler.StoreHandler;
import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.model.UserPreferences;
import com.draralor.widget.tops.tabs.MusicTab;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class StoreUpdateTest extends TopsTestCase {

	/**
	 * The ten item views of a tab page in display order; shownTitles reads them in this order.
	 */
	static final int[] ITEMS = { R.id.item_id_1, R.id.item_id_2, R.id.item_id_3, R.id.item_id_4, R.id.item_id_5,
			R.id.item_id_6, R.id.item_id_7, R.id.item_id_8, R.id.item_id_9, R.id.item_id_10 };

	/** The titles a tab shows, in order. */
	static List<String> shownTitles(TelcelTopsApp activity, int position) {
		// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so
		// positions 0, 1 and 2 give the music, apps and games pages compared below.
		View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
		List<String> titles = new ArrayList<>();
		for (int id : ITEMS) {
			View item = page.findViewById(id);
			// Hidden items are skipped, so a tab with fewer than ten items gives a shorter list.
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
				// Lines starting with # are comments. The title is the text before the first '|',
				// so a line A|B|10.00 gives A.
				titles.add(line.split("\\|")[0]);
			}
		}
		// subList throws if the file holds fewer than `to` titles.
		return titles.subList(from, to);
	}

	static TelcelTopsApp startAndLoad() throws Exception {
		// setup() takes the activity through create, start and resume, and makes it visible.
		TelcelTopsApp activity = Robolectric.buildActivity(TelcelTopsApp.class).setup().get();
		awaitStores();
		return activity;
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void mainScreenStartFillsEachTabWithTheFirstTenOfItsCatalogue() throws Exception {
		new MusicTab(); // a tab that is never attached still listens on the model
		TelcelTopsApp activity = startAndLoad();

		assertEquals(catalogueTitles("music.txt", 0, 10), shownTitles(activity, 0));
		assertEquals(catalogueTitles("apps.txt", 0, 10), shownTitles(activity, 1));
		assertEquals(catalogueTitles("games.txt", 0, 10), shownTitles(activity, 2));
		assertEquals("Costo descarga:1 crédito si tienes suscripción $10.00 (entrega = $2.00)", MainScreenTest.tabText(activity, 0, R.id.item_detail).getText().toString());
		assertEquals(15f, MainScreenTest.tabText(activity, 1, R.id.item_text).getTextSize(), 0f);
		// the full lists, with their images, and the apps reply's wrapper flag are kept
		DatabaseHelper db = DatabaseHelper.getInstance(activity);
		// Read with a limit of 30, each of these tables must hold exactly twelve rows, two more
		// than a tab shows.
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
		// Without games.txt the server cannot read the games file, so it answers the games request
		// with status 500.
		Files.delete(serveCatalogue().resolve("games.txt"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Counter value before the failure, to compare with later.
		int tries = prefs.getInt("gamesTries", 0);
		new GamesHandler().updateTopItems(false);
		// Just after a load the update is not due, so this call starts no download.
		assertFalse(new GamesHandler().isDownloadingContent());

		// A last-update time of 0 makes the games update due.
		prefs.edit().putLong("lastGamesUpdate", 0).commit();
		setOnline(false);
		// The offline call and the failing online call after it must together add one to
		// gamesTries, not two.
		new GamesHandler().updateTopItems(false);
		setOnline(true);
		new GamesHandler().updateTopItems(false);
		// The download runs on its own thread, so the test waits both for the counter and for the
		// download to end.
		await(() -> prefs.getInt("gamesTries", 0) == tries + 1 && !new GamesHandler().isDownloadingContent());
		assertEquals(1, server.requests().stream().filter(request -> request.contains("get_games.php")).count());
		assertEquals(catalogueTitles("games.txt", 0, 10), shownTitles(activity, 2));
		assertEquals(12, DatabaseHelper.getInstance(activity).getTops(3, 30).size());
	}

	@Test
	public void aDueUpdateAfterTheFirstShowsTheFirstTenAgain() throws Exception {
		TelcelTopsApp activity = startAndLoad();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Sum of the three try counters; successful updates must leave it unchanged.
		int tries = prefs.getInt("musicTries", 0) + prefs.getInt("appsTries", 0) + prefs.getInt("gamesTries", 0);
		// Zeroing all three last-update times makes every store's update due.
		prefs.edit().putLong("lastMusicUpdate", 0).putLong("lastAppsUpdate", 0).putLong("lastGamesUpdate", 0).commit();
		for (StoreHandler handler : new StoreHandler[] { new MusicHandler(), new AppsHandler(), new GamesHandler() }) {
			handler.updateTopItems(false);
		}
		awaitStores();
		assertEquals(tries, prefs.getInt("musicTries", 0) + prefs.getInt("appsTries", 0) + prefs.getInt("gamesTries", 0));
		// After this second download the games tab starts again at the catalogue's first title.
		assertEquals(catalogueTitles("games.txt", 0, 10), shownTitles(activity, 2));
	}

	@Test
	public void anInstalledDatabaseUpgradesKeepingItsRows() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Column list shared by the old tables; for version 28 the music table is built without
		// the publisher column.
		String columns = " (top_id integer primary key autoincrement, title text not null, poster text not null, image blob null, publisher text null, link text not null, price text not null)";
		// version 28 had no music publisher column; a later one may already hold filled total tables
		for (int version : new int[] { 28, 30 }) {
			// Clears the helper singleton, so that getInstance below opens the file just written
			// and not the one from the previous pass.
			setStatic(DatabaseHelper.class, "instance", null);
			app.deleteDatabase("tops_telcel_widget.db");
			SQLiteDatabase old = app.openOrCreateDatabase("tops_telcel_widget.db", 0, null);
			old.execSQL("create table music_tops" + (version == 28 ? columns.replace("publisher text null, ", "") : columns));
			old.execSQL("create table games_tops" + columns);
			old.execSQL("create table app_tops" + columns);
			// One row in the old layout, which must be found again after the upgrade.
			old.execSQL("insert into music_tops (title, poster, link, price) values ('Luz de Luna', 'p', 'l', '$ 10.00 + 2.00')");
			if (version == 30) {
				old.execSQL("create table music_tops_total" + columns);
				old.execSQL("insert into music_tops_total select * from music_tops");
			}
			// Stamps the file with the old schema version that the helper upgrades from.
			old.setVersion(version);
			old.close();
			DatabaseHelper db = DatabaseHelper.getInstance(app);
			assertEquals("Luz de Luna", db.getTops(0, 10).get(0).getTitle());
			// Table 4 is empty after an upgrade from 28, and holds the one copied row after an
			// upgrade from 30.
			assertEquals(version == 28 ? 0 : 1, db.getTops(4, 10).size());
			TopItem song = new TopItem();
			song.setTitle("Mar Abierto");
			song.setPosterUrl("p");
			song.setLink("l");
			song.setPrice("$ 10.00 + 2.00");
			song.setPublisher("Pablo Ríos");
			// A positive row id shows the upgraded music table accepts a publisher, including when
			// version 28 had no such column.
			assertTrue(db.insertTopItem(song, 0) > 0);
		}
	}
}
