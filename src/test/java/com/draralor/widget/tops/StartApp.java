package com.draralor.widget.tops;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.draralor.widget.tops.activity.TelcelTopsApp;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start command (README): the stand-in server starts, the host creates the application,
 * TelcelTopsApp opens as the launcher opens it, the first store update finishes, and each tab's
 * titles are printed and the main screen written to target/main-screen.png. Not part of the test
 * run; -Dcatalogue=FOLDER serves another catalogue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(Paths.get(System.getProperty("catalogue", "stubs/catalogue")), 0).useAsProxy();
		try {
			TelcelTopsApp activity = StoreUpdateTest.startAndLoad();
			String[] tabs = { "Música", "Apps", "Juegos" };
			for (int position = 0; position < tabs.length; position++) {
				System.out.println(tabs[position] + ": " + String.join(" | ", StoreUpdateTest.shownTitles(activity, position)));
			}
			View screen = activity.getWindow().getDecorView();
			shadowOf(Looper.getMainLooper()).idle();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("main screen: target/main-screen.png");
		} finally {
			server.stop();
		}
	}
}
