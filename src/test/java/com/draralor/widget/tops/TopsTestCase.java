package com.draralor.widget.tops;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.draralor.widget.tops.io.DatabaseHelper;
import com.draralor.widget.tops.io.handler.AppsHandler;
import com.draralor.widget.tops.io.handler.GamesHandler;
import com.draralor.widget.tops.io.handler.MusicHandler;
import com.draralor.widget.tops.io.handler.StoreHandler;
import com.draralor.widget.tops.model.Model;
import com.draralor.widget.tops.model.StatisticLog;
import com.draralor.widget.tops.model.UserPreferences;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * Runs each test against the stand-in server, which the JVM's proxy setting points at, with the
 * app's process-wide statics as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TopsTestCase {

	protected static final Path DEFAULT_CATALOGUE = Paths.get("stubs/catalogue");
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(DEFAULT_CATALOGUE, 0).useAsProxy();
		setStatic(DatabaseHelper.class, "instance", null);
		setStatic(UserPreferences.class, "instance", null);
		StatisticLog.resetStatistics();
		// tabs of earlier tests' screens must not stay listeners
		MusicHandler.model = new Model();
		AppsHandler.model = new Model();
		GamesHandler.model = new Model();
	}

	@After
	public void stopServer() throws Exception {
		// handler threads of this test must not run into the next one
		await(() -> !new MusicHandler().isDownloadingContent() && !new AppsHandler().isDownloadingContent()
				&& !new GamesHandler().isDownloadingContent());
		server.stop();
	}

	/** Serves a catalogue of its own: the default one with the given files replaced. */
	protected Path serveCatalogue(String... nameAndContent) throws IOException {
		Path folder = Files.createTempDirectory("catalogue");
		for (String file : new String[] { "music.txt", "apps.txt", "games.txt", "service.txt" }) {
			Files.copy(DEFAULT_CATALOGUE.resolve(file), folder.resolve(file));
		}
		for (int i = 0; i < nameAndContent.length; i += 2) {
			Files.write(folder.resolve(nameAndContent[i]), nameAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		server.stop();
		server = StandInServer.start(folder, 0).useAsProxy();
		return folder;
	}

	/** Waits until each store has loaded once and none is downloading. */
	protected static void awaitStores() throws Exception {
		StoreHandler[] handlers = { new MusicHandler(), new AppsHandler(), new GamesHandler() };
		await(() -> {
			for (StoreHandler handler : handlers) {
				if (!handler.hasStoreLoaded() || handler.isDownloadingContent()) {
					return false;
				}
			}
			return true;
		});
	}

	/** Whether the server got a request whose printed line holds the text. */
	protected boolean requested(String text) {
		return new ArrayList<>(server.requests()).stream().anyMatch(request -> request.contains(text));
	}

	/** Sets the phone offline or back online. */
	protected static void setOnline(boolean online) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Lets the main looper and the app's own threads run until the condition holds. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
