/*
 * Shows the preference screen for which store sections are visible and stops all three from being
 * turned off. A listener on the default shared preferences runs after each change. When the toggle
 * just switched off would leave every section hidden, it writes that toggle back to true, clicks
 * the matching list row and shows a toast.
 */
package com.draralor.widget.tops.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Toast;

import com.draralor.widget.tops.R;

public class PreferencesActivity extends PreferenceActivity {
	
	public static String MUSIC_KEY = "ideasMusik";
	public static String GAMES_KEY = "iJuegos";
	public static String APPS_KEY = "iApps";
	
	/**
	 * Kept in a field so the registered listener stays reachable for as long as the activity
	 * lives.
	 */
	PreferencesListener preferencesListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		preferencesListener = new PreferencesListener(this, getApplicationContext());
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		finish();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		finish();
	}

	public class PreferencesListener implements SharedPreferences.OnSharedPreferenceChangeListener{
		private PreferenceActivity activity;
		private Context context;
		private SharedPreferences settings;
		
		public PreferencesListener(PreferenceActivity activity, Context context){
			this.activity = activity;
			this.context = context;
			settings = PreferenceManager.getDefaultSharedPreferences(context);
			settings.registerOnSharedPreferenceChangeListener(this);
		}
		
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			int indexChecker = 0;
			
			/*CHECKING THE ACTUAL STATE OF THE PREFERENCES*/
			boolean hideMusicStore = !(sharedPreferences.getBoolean(MUSIC_KEY, true));
			// A missing key reads as true, so a section counts as visible until it is switched
			// off.
			boolean hideGamesStore = !(sharedPreferences.getBoolean(GAMES_KEY, true));
			boolean hideAppsStore = !(sharedPreferences.getBoolean(APPS_KEY, true));


			// Only a key that was just switched off is checked. Rows 0, 1 and 2 are passed for
			// music, games and apps.
			if(key.equals(MUSIC_KEY) && hideMusicStore){ // Sees if the MUSIC_KEY was disabled. (!)
				if(hideGamesStore && hideAppsStore){
					indexChecker = 0;
					unHideCheck(sharedPreferences, indexChecker, MUSIC_KEY);
				}
			}else if(key.equals(GAMES_KEY) && hideGamesStore){	// Sees if the GAMES_KEY was disabled. (!)
				if(hideMusicStore && hideAppsStore){
					indexChecker = 1;
					unHideCheck(sharedPreferences, indexChecker, GAMES_KEY);
				}
			}else if(key.equals(APPS_KEY) && hideAppsStore){	// Sees if the APPS_KEY was disabled. (!)
				if(hideGamesStore && hideMusicStore){
					indexChecker = 2;
					unHideCheck(sharedPreferences, indexChecker, APPS_KEY);
				}
			}
		}

		private void unHideCheck(SharedPreferences sharedPreferences, int indexChecker, String sectionTab){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// This commit fires the listener again, but the key now reads true and no longer
			// counts as hidden, so it does not recurse.
			editor.putBoolean(sectionTab, true); // Avoids to hide all tabs.
			editor.commit();
			final ListView list = activity.getListView();
			// Clicks the row for the section being restored on the preference list.
			list.performItemClick(list, indexChecker, list.getItemIdAtPosition(0));
			Toast.makeText(context, "Debes dejar al menos una sección visible", Toast.LENGTH_SHORT).show();
		}
	}

}
