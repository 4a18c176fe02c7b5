package com.draralor.widget.tops.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draralor.widget.tops.io.handler.AppsHandler;
import com.draralor.widget.tops.io.handler.GamesHandler;
import com.draralor.widget.tops.io.handler.MusicHandler;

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

	/**
	 * Tries the three stores' updates; each handler downloads only when its update is due.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (TRY_TO_UPDATE_ACTION.equals(intent.getAction())) {
			new MusicHandler().updateTopItems(false);
			new GamesHandler().updateTopItems(false);
			new AppsHandler().updateTopItems(false);
		}
	}
}
