package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.draralor.widget.tops.activity.TelcelTopsApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

public class MainScreenTest extends TopsTestCase {

	static TextView tabText(TelcelTopsApp activity, int position, int id) {
		View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
		return (TextView) page.findViewById(id);
	}

	@Test
	public void opensWithTabsRefreshItemAndNoItemsTexts() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		TelcelTopsApp activity = Robolectric.buildActivity(TelcelTopsApp.class).setup().get();
		await(() -> true);

		assertEquals("Música", ((TextView) activity.findViewById(R.id.tab_music)).getText().toString());
		assertEquals("Apps", ((TextView) activity.findViewById(R.id.tab_apps)).getText().toString());
		assertEquals("Juegos", ((TextView) activity.findViewById(R.id.tab_games)).getText().toString());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals("Actualizar", menu.findItem(R.id.menu_refresh).getTitle().toString());
		for (int position = 0; position < 3; position++) {
			TextView noItems = tabText(activity, position, R.id.tab_noItems);
			assertEquals(View.VISIBLE, noItems.getVisibility());
			assertEquals(activity.getString(R.string.app_busyOrError), noItems.getText().toString());
		}
	}
}
