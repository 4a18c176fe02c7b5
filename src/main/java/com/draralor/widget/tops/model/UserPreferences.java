/*
 * Holds user settings in a lazily created singleton backed by Android SharedPreferences. The user
 * id is cached in memory, loaded from the default preferences on first use and accepted only if it
 * is all digits; setters write through with commit so values survive restarts. It also stores the
 * wrapper flag for opening apps and the store package names and site URLs from a parsed
 * MoreItemsUrls.
 */
package com.draralor.widget.tops.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.WebServiceInvoker;

import org.json.JSONObject;

public class UserPreferences {
	private static UserPreferences instance = null;
	private String mUserId, mCountryId;
	public int newsGeneralCode;
	public static int MAX_NUMBER_OF_PREFERENCES = 5;
	
	static {
		if (Build.MODEL.equals("XT910")) {
			MAX_NUMBER_OF_PREFERENCES = 5;
		}
	}

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized UserPreferences getInstance() {
		if (instance == null) {
			instance = new UserPreferences();
		}
		return instance;
	}

	private UserPreferences() {
	}

	public String getUserId() {
		if(mUserId == null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
			mUserId =  settings.getString("userId", null);
			// A stored value that is a JSON object with an id field is replaced by that id, and
			// setUserId rewrites the preference to the bare id.
			try {
				JSONObject jsonobject = WebServiceInvoker.parseObject(mUserId);
				String id = jsonobject .getString("id");
				setUserId(id);
			} catch (Exception e) {
				// stored value is not a JSON object; keep it as it is
			}
		}
		
		if(mUserId == null) {
			Log.e("user_id", "id: null");
		} else if (mUserId.length() == 0) {
			Log.e("user_id", "id: null");
			mUserId = null;
		} else if(!mUserId.matches("^\\d+$")) {
			mUserId = null;
		} else {
			Log.i("user_id", "id:" + mUserId);
		}
		
		return mUserId;
	}

	public String getCountryId() {
		return mCountryId;
	}

	public void setUserId(String userId){
		mUserId = userId;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("userId", userId);
		editor.commit();
	}
	
	public void setUseWrapperFlag(boolean openAppsWithWrapper){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("flag_open_apps_with_wrapper", openAppsWithWrapper);
		editor.commit();
	}
	
	public boolean shouldOpenAppWithWrapper(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		return settings.getBoolean("flag_open_apps_with_wrapper", false);
	}
	
	/**
	 * music, games and apps must all be non-null, as each is dereferenced; the values go to a
	 * separate getUrlsp preference file, not the default one.
	 */
	public void setMoreItemsUrls(MoreItemsUrls moreItemsUrls){
		SharedPreferences settings = AppDelegated.getInstance().getSharedPreferences("getUrlsp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("packageNameMusica", moreItemsUrls.music.packageName);
		editor.putString("urlSiteMusica", moreItemsUrls.music.siteUrl);
		editor.putString("packageNameJuegos", moreItemsUrls.games.packageName);
		editor.putString("urlSiteJuegos", moreItemsUrls.games.siteUrl);
		editor.putString("packageNameApps", moreItemsUrls.apps.packageName);
		editor.putString("urlSiteApps", moreItemsUrls.apps.siteUrl);
		editor.commit();
	}
}
