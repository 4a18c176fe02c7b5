/*
 * Home-screen widget provider that schedules repeated starts of UpdateService and cancels them
 * when the last instance is removed. onUpdate sets a repeating alarm and asks AppDelegated to
 * refresh the stores. onDisabled builds an equal PendingIntent to cancel that alarm and writes "0"
 * to widgetGrande.
 */
package com.draralor.widget.tops.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.draralor.widget.tops.appdelegate.AppDelegated;

import java.util.Calendar;

/**
 * this class is the mainWidget Provider
 */
public class WidgetActivity extends AppWidgetProvider {
	/**
	 * Held per provider instance; when it is null, each callback builds an equal PendingIntent.
	 */
	private PendingIntent updateService = null;
	
	public WidgetActivity() {
		super();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.i("onDisabled", "onDisabled");
		if (updateService == null) {
		Intent myIntent = new Intent(context, UpdateService.class);
		// The same data as in onUpdate, so that this PendingIntent matches the alarm's.
		myIntent.setData(Uri.parse(myIntent.toUri(Intent.URI_INTENT_SCHEME)));
		updateService = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if (updateService != null) {
			AlarmManager alarms = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(updateService);
			SharedPreferences preferences = context.getSharedPreferences(
					"preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("widgetGrande", "0");
			editor.commit();
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar time = Calendar.getInstance();
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		Intent myIntent = new Intent(context, UpdateService.class);							
		// Putting the intent's own URI in as its data makes it differ from a plain UpdateService
		// intent, so its PendingIntent stays distinct.
		myIntent.setData(Uri.parse(myIntent.toUri(Intent.URI_INTENT_SCHEME)));
		if (updateService == null) {
		updateService = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// The first trigger is the top of the current hour, which has already passed, and the
		// alarm repeats every 7000 ms; RTC does not wake the device.
		alarms.setRepeating(AlarmManager.RTC, time.getTime().getTime(), 7000L, updateService);
		Log.i("onUpdate", "onUpdate");
		AppDelegated.updateStores(false);
	}
}
