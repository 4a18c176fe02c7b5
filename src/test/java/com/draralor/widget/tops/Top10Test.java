/*
 * Tests the top-ten screen reached through a store's click PendingIntent. The intent starts
 * RecommenderService, whose start launches Top10ListActivity with the store number as the type
 * extra. The tests check the header, top item and tiles, and what a tile click opens. They also
 * check what a failed refresh leaves on screen and where back leads. With an empty database, music
 * must come from the RSS feed and apps from their catalogue service.
 */
package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.draralor.widget.tops.activity.ConfirmActivity;
import com.draralor.widget.tops.activity.TelcelTopsApp;
import com.draralor.widget.tops.activity.Top10ListActivity;
import com.draralor.widget.tops.io.DatabaseHelper;
import com.draralor.widget.tops.model.StatisticLog;
import com.draralor.widget.tops.widget.PendingIntentHelper;
import com.draralor.widget.tops.widget.RecommenderService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Top10Test extends TopsTestCase {

	/** Sends the store's top10 PendingIntent, runs the service start and opens what it launches. */
	static Activity openTop10(int store) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PendingIntentHelper.createStoreClickPendingIntent(app, store).send();
		// Robolectric records the service start that the PendingIntent sent instead of running it,
		// so the service is built and started here with flags 0 and start id 1.
		Robolectric.buildService(RecommenderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Top10ListActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(store, opened.getIntExtra("com.draralor.widget.tops.type", -1));
		return Robolectric.buildActivity(Top10ListActivity.class, opened).setup().get();
	}

	static String text(Activity top10, int id) {
		return ((TextView) top10.findViewById(id)).getText().toString();
	}

	static String tile(Activity top10, int i) {
		// Tiles are found by the tag "0" plus their index, e.g. "01" for index 1, while the views
		// clicked below carry the plain index as their tag.
		return ((TextView) top10.findViewById(R.id.itemsContainer).findViewWithTag("0" + i)).getText().toString();
	}

	@Test
	public void top10ActionOpensEachStoresStoredTopTen() throws Exception {
		StoreUpdateTest.startAndLoad();

		// Store 0 is music, 1 is games and 2 is apps, as the titles checked for each show.
		Activity music = openTop10(0);
		assertEquals("TOP ideasmusik", text(music, R.id.title));
		assertEquals("Luz de Luna", text(music, R.id.topTitle));
		assertEquals("($ 10.00 + 2.00)", text(music, R.id.topPrice));
		assertEquals("Camino Real", tile(music, 1));
		// Clicking the music tile tagged 1 opens ConfirmActivity for that song.
		music.findViewById(R.id.itemsContainer).findViewWithTag("1").performClick();
		Intent confirm = shadowOf(music).getNextStartedActivity();
		assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals("Camino Real", confirm.getStringExtra("com.draralor.widget.tops.name"));

		Activity games = openTop10(1);
		assertEquals("Carrera Extrema", text(games, R.id.topTitle));
		assertEquals("Fútbol Total", tile(games, 1));
		// Clears earlier logs so that the click's log is the first entry.
		StatisticLog.resetStatistics();
		games.findViewById(R.id.itemsContainer).findViewWithTag("2").performClick();
		// This is the server's buy URL for the game at index 2 (juego=2), with the user id 1001
		// added.
		assertEquals(Uri.parse("http://juegos.example/comprar?juego=2&id_usuario=1001"), shadowOf(games).getNextStartedActivity().getData());
		assertEquals("Piratas", StatisticLog.getStatisticsList().get(0).getAction());

		Activity apps = openTop10(2);
		assertEquals("Clima Hoy", text(apps, R.id.topTitle));
		assertEquals("Recetas Fáci", tile(apps, 5));
		// a due fetch of the apps catalogue that fails keeps the stored top ten
		Files.delete(serveCatalogue().resolve("apps.txt"));
		PreferenceManager.getDefaultSharedPreferences(apps).edit().putLong("lastAppsUpdate", 0).commit();
		assertEquals("Clima Hoy", text(openTop10(2), R.id.topTitle));
		apps.onBackPressed();
		// Back from the list opens the main activity.
		assertEquals(TelcelTopsApp.class.getName(), shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withNothingStoredMusicComesFromTheFeedAndAppsFromTheirCatalogue() throws Exception {
		// the feed's second song has no price in its description
		String songs = new String(Files.readAllBytes(DEFAULT_CATALOGUE.resolve("music.txt")), StandardCharsets.UTF_8);
		serveCatalogue("music.txt", songs.replace("Rita Vega|12.00|", "Rita Vega||"));
		// With the database empty, these opens start the music and apps downloads that the await
		// below waits for.
		openTop10(0);
		openTop10(2);
		DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		await(() -> db.getTops(0, 10).size() == 10 && db.getTops(2, 10).size() == 10);
		assertTrue(requested("GET m.ideasmusik.com /rss/") && requested("GET tops.example /aplicaciones/obtener_aplicaciones/1.json"));

		Activity music = openTop10(0);
		assertEquals("Luz de Luna", text(music, R.id.topTitle));
		// Unlike the stored price in the first test, the price read from the feed is shown without
		// the parentheses that the server's description puts around it.
		assertEquals("$ 10.00 + 2.00", text(music, R.id.topPrice));
		music.findViewById(R.id.itemsContainer).findViewWithTag("1").performClick();
		// The feed gives song i the link /cancion/ followed by 5000+i, so the tile tagged 1 opens
		// 5001.
		assertEquals("http://m.ideasmusik.com/cancion/5001", shadowOf(music).getNextStartedActivity().getStringExtra("com.draralor.widget.tops.link"));
		assertEquals("Clima Hoy", text(openTop10(2), R.id.topTitle));
	}
}
