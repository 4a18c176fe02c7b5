/*
 * Schedules a daily inexact repeating broadcast to AlarmReceiver with its update action, both on
 * any broadcast this receiver gets and when setupUpdateServiceAlarm is called directly.
 */
package com.draralor.widget.tops.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmSetter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		setupUpdateServiceAlarm(context);
	}
	
	public static void setupUpdateServiceAlarm(Context aParentContext) {
		Intent alarmIntent = new Intent(aParentContext, AlarmReceiver.class);
		alarmIntent.setAction(AlarmReceiver.TRY_TO_UPDATE_ACTION);
		PendingIntent firedIntent = PendingIntent.getBroadcast(aParentContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		AlarmManager alrmMgr = (AlarmManager) aParentContext.getSystemService(Context.ALARM_SERVICE);
		// The PendingIntent matches any earlier one with the same intent and request code 0, so
		// cancelling first leaves a single repeating alarm; it fires now, then roughly daily,
		// waking the device.
		alrmMgr.cancel(firedIntent);
		alrmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, firedIntent);
	}
}
