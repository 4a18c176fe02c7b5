/*
 * Provider for the small widget. onUpdate schedules UpdateSmallService to start every 3 seconds
 * from the top of the current hour and refreshes the stores. onDisabled cancels that schedule and
 * writes "0" to widgetChico, the flag UpdateSmallService sets to "1".
 */
package com.draralor.widget.tops.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.draralor.widget.tops.appdelegate.AppDelegated;

import java.util.Calendar;

public class WidgetSmallActivity extends AppWidgetProvider {
	
	public static int mSelectedStore = 0;
	private static int MILLIS_IN_SEC = 1000;
	private PendingIntent updateService = null;
	public WidgetSmallActivity() {
		super();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		if (updateService == null) {
			Intent myIntent = new Intent(context, UpdateSmallService.class);
			// Built with the same intent and request code as in onUpdate, so it matches the
			// scheduled alarm for cancellation.
			updateService = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		if (updateService != null) {
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(updateService);
			SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("widgetChico", "0");
			editor.commit();
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar time = Calendar.getInstance();
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		Intent myIntent = new Intent(context, UpdateSmallService.class);
		if (updateService == null) {
			updateService = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		// MILLIS_IN_SEC * 3 gives an interval of 3000 ms, starting from a trigger time already in
		// the past.
		alarms.setRepeating(AlarmManager.RTC, time.getTime().getTime(), MILLIS_IN_SEC * 3, updateService);
		AppDelegated.updateStores(false);
	}
}
