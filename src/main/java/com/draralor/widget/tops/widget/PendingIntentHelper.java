/*
 * Builds PendingIntents that start RecommenderService, either to open a store's list or to confirm
 * one item. The system matches PendingIntents by action, component and request code but not by
 * extras. So the action string carries the distinguishing values, and FLAG_UPDATE_CURRENT swaps in
 * fresh extras on each call.
 */
package com.draralor.widget.tops.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.draralor.widget.tops.model.TopItem;

public class PendingIntentHelper {
	public static PendingIntent createStoreClickPendingIntent(Context context, int type) {
		Intent intent = new Intent(context, RecommenderService.class);
		
    	// With type 1 the action is "com.draralor.widget.tops.top10 - 1"; RecommenderService
    	// matches it by prefix and then reads the type extra.
    	intent.setAction("com.draralor.widget.tops.top10 - " + type);
        intent.putExtra("com.draralor.widget.tops.type", type);

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

	public static PendingIntent createOnClickPendingIntent(Context context, int type, TopItem info) {
		
        Intent confirmIntent = new Intent(context, RecommenderService.class);
        
        confirmIntent.putExtra("com.draralor.widget.tops.type", type);
        confirmIntent.putExtra("com.draralor.widget.tops.name", info.getTitle());
        confirmIntent.putExtra("com.draralor.widget.tops.price", info.getPrice());
        confirmIntent.putExtra("com.draralor.widget.tops.link", info.getLink());
        confirmIntent.putExtra("com.draralor.widget.tops.publisher", info.getPublisher());
        
        // Type and item id in the action give each tile its own PendingIntent, and FLAG_UPDATE_CURRENT
        // gives it the extras of the item that now has that id.
        confirmIntent.setAction("com.draralor.widget.tops.purchase t:" + type + " i:" + info.getId());
        
        PendingIntent confirmPendingIntent = PendingIntent.getService(context, 0, confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return confirmPendingIntent;
	}

}
