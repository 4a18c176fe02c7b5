package com.draralor.widget.tops.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm Receiver for TelcelTops service
 *
 */

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Action that AlarmSetter puts on the alarm intent; it must match any filter declared for this
	 * receiver.
	 */
	public static final String TRY_TO_UPDATE_ACTION = "com.draralor.widget.tops.service.TRY_TO_UPDATE_ACTION";

	@Override
	public void onReceive(Context context, Intent intent) {

	}
}
