/*
 * Checks application start-up. The application object fills the density, window size and
 * user-agent statics and schedules a daily repeating alarm. Firing that alarm fills the three
 * stores, and a boot broadcast schedules the alarm again.
 */
package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.DatabaseHelper;
import com.draralor.widget.tops.service.AlarmReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AppStartTest extends TopsTestCase {

	/**
	 * Returns the first scheduled alarm whose pending intent carries the update action, or null
	 * when none does; the boot check below waits on that null turning non-null.
	 */
	static ScheduledAlarm dailyAlarm() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (AlarmReceiver.TRY_TO_UPDATE_ACTION.equals(intent.getAction())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void applicationSetsUpScreenFactsAndArmsTheDailyAlarm() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppDelegated);
		assertTrue(AppDelegated.density > 0 && AppDelegated.windowWidth > 0 && AppDelegated.windowHeight > 0);
		assertTrue(AppDelegated.userAgent.startsWith("Mozilla/"));
		assertEquals(AlarmManager.INTERVAL_DAY, dailyAlarm().getIntervalMs());
	}

	@Test
	public void dailyAlarmFillsTheEmptyStoresAndBootArmsItAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		dailyAlarm().operation.send();
		DatabaseHelper db = DatabaseHelper.getInstance(app);
		// Stores 0, 1 and 2 must each return ten tops, so the single send has filled every store
		// and not just one.
		await(() -> db.getTops(0, 10).size() == 10 && db.getTops(1, 10).size() == 10 && db.getTops(2, 10).size() == 10);

		// Clearing every scheduled alarm first means an alarm found afterwards can only have come
		// from the boot broadcast.
		ShadowAlarmManager.reset();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		await(() -> dailyAlarm() != null);
		assertNotNull(dailyAlarm());
	}
}
