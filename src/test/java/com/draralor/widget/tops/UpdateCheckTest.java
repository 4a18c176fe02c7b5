/*
 * Tests the version check the main activity makes at start-up. The server's update.php5 reply
 * carries the version from service.txt. A version above the default one brings up an install
 * dialog: accepting opens the update link in a view intent, and cancelling dismisses the dialog.
 */
package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.draralor.widget.tops.activity.TelcelTopsApp;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateCheckTest extends TopsTestCase {

	/**
	 * Rewrites the version line of service.txt; the server answers widget@@@ followed by that
	 * line's two values, joined with @@@.
	 */
	void serveLatestVersion(int version) throws Exception {
		String service = new String(Files.readAllBytes(DEFAULT_CATALOGUE.resolve("service.txt")), "UTF-8");
		serveCatalogue("service.txt", service.replace("version|1|1", "version|" + version + "|1"));
	}

	@Test
	public void newerVersionAsksToInstallAndAcceptOpensTheUpdateLink() throws Exception {
		serveLatestVersion(2);
		TelcelTopsApp activity = Robolectric.buildActivity(TelcelTopsApp.class).setup().get();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Nueva actualización, ¿Deseas instalarla?", shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper once so the click's work gets done.
		await(() -> true);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("http://203.0.113.10:8080/wrapper/Widget/widgetWeb.html"), open.getData());
	}

	@Test
	public void sameVersionShowsNothingAndCancelCloses() throws Exception {
		Robolectric.buildActivity(TelcelTopsApp.class).setup();
		await(() -> requested("/wrapper/Widget/update.php5"));
		// No dialog is the expected result, so there is no condition to await; the pause gives the
		// reply time to be handled first.
		Thread.sleep(300);
		await(() -> true);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// Version 3 is also above the default, so the dialog appears.
		serveLatestVersion(3);
		Robolectric.buildActivity(TelcelTopsApp.class).setup();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> true);
		assertFalse(dialog.isShowing());
	}
}
