package com.draralor.widget.tops.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.draralor.widget.tops.activity.ConfirmActivity;
import com.draralor.widget.tops.activity.PreferencesActivity;
import com.draralor.widget.tops.activity.TelcelTopsApp;
import com.draralor.widget.tops.activity.Top10ListActivity;
import com.draralor.widget.tops.util.Constants;

/**
 * RecommenderService is the app widget service which handles to launch the proper {@link Activity} for each each {@link View} on the widget.
 * <p/>
 */
public class RecommenderService extends Service {

    /**
     * Actions are matched by prefix. A null intent, which is delivered when the system restarts
     * the service, is ignored. Each start stops the service once it has handed the intent on.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    	
    	if (intent != null) {
    		if (intent.getAction().equals("com.draralor.widget.tops.preferences")) {
    			
    			Intent launchIntent = new Intent(this,PreferencesActivity.class);
    			launchIntent.setAction("com.draralor.widget.tops.preferences");
    			// Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
    			// CLEAR_TOP drops activities above an existing instance.
    			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(launchIntent);
    			
    		} else
    		if (intent.getAction().startsWith("com.draralor.widget.tops.top10")) {
    			
    			String action = intent.getAction();
    			int storeType = intent.getIntExtra("com.draralor.widget.tops.type", -1);
    			
    			// The HOME code opens TelcelTopsApp; a store code 0 to 2 opens that store's top ten.
    			if (intent.getAction().equals("com.draralor.widget.tops.top10 - " + Constants.HOME)) {
    				Intent launchIntent = new Intent(this,TelcelTopsApp.class);
    				launchIntent.setAction("com.draralor.widget.tops.top10 - " + Constants.HOME);
    				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				startActivity(launchIntent);
    			} else if (storeType >= Constants.MUSIC_STORE && storeType <= Constants.APPS_STORE) {
    				Intent launchIntent = new Intent(this, Top10ListActivity.class);
    				launchIntent.putExtra("com.draralor.widget.tops.type", storeType);
    				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				startActivity(launchIntent);
    			}
    			
    		} else if (intent.getAction().startsWith("com.draralor.widget.tops.purchase")) {

    			Intent confirmIntent = new Intent(this, ConfirmActivity.class);
    			// Carries type, name, price, link and publisher from createOnClickPendingIntent
    			// through unchanged.
    			confirmIntent.putExtras(intent.getExtras());
    			// NO_USER_ACTION keeps the foreground activity from receiving onUserLeaveHint for
    			// this launch.
    			confirmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
    	        		| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    			startActivity(confirmIntent);
    		}	
    	}
    	stopSelf(startId);
    }

	/**
	 * Used only as a started service; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}
}
