/*
 * Drives the confirm screen through intents carrying an item's type, name, price, link and
 * publisher. Type 0 (music) and type 1 (games) turn the price text into a cost breakdown, while
 * type 2 (apps) opens the link at once. A missing link, an empty price or no connection shows an
 * error with a single button. Accepting or cancelling sends a request to transaction 1001, and
 * each wait also requires the pending statistics list to be empty.
 */
package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.draralor.widget.tops.activity.ConfirmActivity;
import com.draralor.widget.tops.activity.TelcelTopsApp;
import com.draralor.widget.tops.model.StatisticLog;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConfirmTest extends TopsTestCase {

	static ConfirmActivity confirm(int type, String name, String price, String link) {
		Intent intent = new Intent().setClassName("com.draralor.widget.tops", ConfirmActivity.class.getName())
				.putExtra("com.draralor.widget.tops.type", type).putExtra("com.draralor.widget.tops.name", name)
				.putExtra("com.draralor.widget.tops.price", price).putExtra("com.draralor.widget.tops.link", link)
				.putExtra("com.draralor.widget.tops.publisher", "Editor");
		// setup() runs create, start and resume, so the cost and description texts are final when
		// this returns.
		return Robolectric.buildActivity(ConfirmActivity.class, intent).setup().get();
	}

	static String text(ConfirmActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void tappingAnItemOpensTheConfirmDialogWithItsData() throws Exception {
		TelcelTopsApp activity = StoreUpdateTest.startAndLoad();
		// Pager pages are found by the "android:switcher:<pager id>:<position>" tag, so position 2
		// is the games page; the click goes to the parent of the first item's image.
		View firstItem = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2")
				.getView().findViewById(R.id.item_id_1);
		((View) firstItem.findViewById(R.id.item_img).getParent()).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConfirmActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("com.draralor.widget.tops.type", -1));
		assertEquals("Carrera Extrema", intent.getStringExtra("com.draralor.widget.tops.name"));
		assertEquals("$20.00 + $5.00 por descarga", intent.getStringExtra("com.draralor.widget.tops.price"));
	}

	@Test
	public void musicPriceWithAndWithoutPlus() {
		// Music worked example: "($ 10.00 + 2.00)" gives song 10.00 plus download 2.00, total
		// 12.00; the plain "15" gets the same 2.00 download added, total 17.00.
		assertEquals("Costo canción:    $10.00 +\nCosto descarga:  $2.00\nCosto total:          $12.00 pesos \n",
				text(confirm(0, "Luz", "($ 10.00 + 2.00)", "http://m/1"), R.id.costo));
		ConfirmActivity plain = confirm(0, "Luz", "15", "http://m/1");
		assertEquals("Costo canción:    $15.00 +\nCosto descarga:  $2.00\nCosto total:          $17.00 pesos \n", text(plain, R.id.costo));
		assertEquals(View.VISIBLE, plain.findViewById(R.id.music_content).getVisibility());
	}

	@Test
	public void gamesPriceFreeByDownloadAndPlain() {
		// Games cases: "100% gratis" passes through unchanged, "$20.00 + $5.00 por descarga"
		// splits into 20.00 + 5.00 = 25.00, plain "30" gets 5.00 added for 35.00, and "0" shows a
		// free-download text instead.
		assertEquals("100% gratis", text(confirm(1, "Sudoku", "100% gratis", "http://j/1"), R.id.costo_juego));
		assertEquals("Costo del juego: $20.00 +\nCosto descarga: $5.00\nCosto total:         $25.00 pesos\n",
				text(confirm(1, "Carrera", "$20.00 + $5.00 por descarga", "http://j/1"), R.id.costo_juego));
		assertEquals("Costo del juego: $30.00 +\nCosto descarga: $5.00\nCosto total:         $35.00 pesos\n",
				text(confirm(1, "Piratas", "30", "http://j/1"), R.id.costo_juego));
		assertEquals("Descarga 100% gratuita", text(confirm(1, "Bolos", "0", "http://j/1"), R.id.costo_juego));
	}

	@Test
	public void offlineOrMissingLinkOrPriceShowAnErrorWithOneButton() {
		String missing = "No fue posible obtener la información de compra, intenta de nuevo.";
		// A null link and an empty price both give the same missing-data message; the cancel
		// button is then hidden and accept only closes the screen.
		assertEquals(missing, text(confirm(0, "Luz", "10", null), R.id.descripcion));
		ConfirmActivity noPrice = confirm(1, "Piratas", "", "http://j/1");
		assertEquals(missing, text(noPrice, R.id.descripcion));
		assertEquals(View.GONE, noPrice.findViewById(R.id.cancelar).getVisibility());
		noPrice.findViewById(R.id.aceptar).performClick();
		assertTrue(noPrice.isFinishing());

		// Offline, even an apps item with a link and a price shows the no-internet text rather
		// than opening anything.
		setOnline(false);
		ConfirmActivity offline = confirm(2, "Clima", "Gratis", "http://a/1");
		assertEquals(noPrice.getString(R.string.error_no_internet), text(offline, R.id.descripcion));
	}

	@Test
	public void acceptLogsAndOpensTheLinkCancelCloses() throws Exception {
		ConfirmActivity music = confirm(0, "Luz de Luna", "10", "http://m/1");
		music.findViewById(R.id.aceptar).performClick();
		Intent open = shadowOf(music).getNextStartedActivity();
		assertEquals(Uri.parse("http://m/1"), open.getData());
		// The name reaches the server form-encoded, so the spaces in "Luz de Luna" arrive as '+'.
		await(() -> server.transactions("1001").size() == 1 && StatisticLog.getStatisticsList().isEmpty());
		assertTrue(server.transactions("1001").get(0).contains("nombreAccion=Luz+de+Luna"));

		// Once an activity of that wrapper package is known to the package manager, accepting a
		// game starts the wrapper action with the link in the "uri" extra instead of a view
		// intent.
		shadowOf(music.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.motorola.container40.telcel", "w.Wrapper"));
		ConfirmActivity game = confirm(1, "Piratas", "30", "http://j/1");
		game.findViewById(R.id.aceptar).performClick();
		Intent wrapper = shadowOf(game).getNextStartedActivity();
		assertEquals("com.motorola.container40.WRAPPER", wrapper.getAction());
		assertEquals("http://j/1", wrapper.getStringExtra("uri"));

		ConfirmActivity cancelled = confirm(0, "Luz", "10", "http://m/1");
		cancelled.findViewById(R.id.cancelar).performClick();
		assertTrue(cancelled.isFinishing());
		// Cancel also sends a request, which brings transaction 1001 to two requests in this test.
		await(() -> server.transactions("1001").size() == 2 && StatisticLog.getStatisticsList().isEmpty());
	}

	@Test
	public void appsOpenTheLinkAtOnceWithAStatistic() throws Exception {
		// Type 2 needs no accept click: creating the screen already starts the link and finishes
		// the activity.
		ConfirmActivity apps = confirm(2, "Clima Hoy", "Gratis", "http://apps.example/app/0");
		assertEquals(Uri.parse("http://apps.example/app/0"), shadowOf(apps).getNextStartedActivity().getData());
		assertTrue(apps.isFinishing());
		await(() -> server.transactions("1001").size() == 1 && StatisticLog.getStatisticsList().isEmpty());
	}
}
