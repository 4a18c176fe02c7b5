package com.draralor.widget.tops.io.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.DatabaseHelper;
import com.draralor.widget.tops.io.Server;
import com.draralor.widget.tops.model.Model;
import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.util.Constants;

import java.util.Date;
import java.util.List;

/**
 * Handles the business logic shared by all the stores.
 *
 */
public abstract class StoreHandler {
	protected List<TopItem> itemsList;
	
	/**
	 * Retrieves the saved data from the correspondent store offline database
	 * @param context
	 */
	public List<TopItem> getAllItems(Context context){
		return getSavedTopItems(context, 10, 0);
	}
	
	/**
	 * Retrieves the saved data from the correspondent store offline database
	 * @param context
	 */
	public List<TopItem> getSavedTopItems(Context context, int numberOfItems, int offset){
		DatabaseHelper db = DatabaseHelper.getInstance(context.getApplicationContext());
		return db.getTops(getStoreId(), numberOfItems, offset);
	}
	
	/**
	 * Indicates if the store has ever been updated using the Internet connection
	 */
	public boolean hasStoreLoaded(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		return prefs.getBoolean(getHasStoreLoadedPreference(), false);
	}
	
	/**
	 * Launches the thread that fetches data from the Store
	 * @param forceUpdate
	 */
	public void updateTopItems(boolean forceUpdate){
		//Helpers
		final boolean finalForceUpdate = forceUpdate;
		final Context context = AppDelegated.getInstance().getApplicationContext();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isWeeklyUpdate;
		long lastUpdate = preferences.getLong(getLastUpdatePreference(), 0);
		final boolean isOnline = Server.isOnline(context);
		
		//Milliseconds in a day times the days between updates
		isWeeklyUpdate = Constants.MILIS_IN_DAY * getDaysTillNextUpdate() + lastUpdate < new Date().getTime();
		
		//First of all, we check if we have available connection
		if(!isOnline && isWeeklyUpdate){
			// A due update waits offline: the last update time stays, so the first start back
			// online fetches.
		}else{
			//We verify also that we aren't downloading content and we have something to update after calendar or user's input
			if(!isDownloadingContent() && (forceUpdate || isWeeklyUpdate)){
				setIsLoading(true);
				try{
					getModel().notifyStartLoading();
				} catch (Exception e){
					Log.e("Handler", "model error: " + e.getMessage());
				}
				
				Thread updateWorkerThread = new Thread(new Runnable(){
					public void run(){
						boolean success = false;
						try{
							List<TopItem> items = getTopItemsFromServer(finalForceUpdate);
							
							if(!items.isEmpty()){
								DatabaseHelper db = DatabaseHelper.getInstance(context);
								
								//Erasing all previous records
								db.deleteRecord(DatabaseHelper.getTableNameForStore(getStoreId()), null);
								
								for(TopItem item : items){
									db.insertTopItem(item, getStoreId());
								}
								
								if(isOnline){
									SharedPreferences.Editor editor = preferences.edit();
									editor.putLong(getLastUpdatePreference(), new Date().getTime());
									editor.commit();
								}
							}
							
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt(getConnectionTriesPreference(), 0);
							editor.putBoolean(getHasStoreLoadedPreference(), true);
							editor.commit();
							
							success = true;
							getModel().notifyListeners();
						} catch(Exception e){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt(getConnectionTriesPreference(), preferences.getInt(getConnectionTriesPreference(), 0) + 1);
							editor.commit();
							e.printStackTrace();
						} finally{
							setIsLoading(false);
				
							try{
								getModel().notifyFinishedLoading(success);
							} catch (Exception e){
								Log.e("Handler", "model error: " + e.getMessage());
							}
						}   
					}
				});
				
				updateWorkerThread.start();
			}
		}
	}
	
	/**
	 * Gets the offset preference
	 */
	protected abstract int getOffset(SharedPreferences preferences);
	
	/**
	 * Sets the offset preference
	 */
	protected abstract void setOffset(SharedPreferences preferences, int offset);
	
	/**
	 * Gets the proper TopItem list (independently of the implementation of the Store) 
	 * @param forceUpdate
	 * @throws Exception 
	 */
	public abstract List<TopItem> getTopItemsFromServer(boolean forceUpdate) throws Exception;
	
	/**
	 * Indicates if this store is downloading content
	 */
	public abstract boolean isDownloadingContent();

	/**
	 * Indicates if this store list is empty
	 */
	public abstract boolean isEmpty();
	
	/**
	 * Returns the identifier of the store
	 */
	public abstract int getStoreId();
	
	/**
	 * Indicates that there are no more items to page through
	 */
	public abstract boolean getShowNoMore();
	
	/**
	 * Sets the attribute to the store implementation
	 * @param showNoMore
	 */
	public abstract void setShowNoMore(Boolean showNoMore);
	
	/**
	 * Used to get the corresponding model for the updates
	 */
	public abstract Model getModel();
	
	/**
	 * Gets the name of the preference used to know if the store has ever been synchronized
	 */
	protected abstract String getHasStoreLoadedPreference();
	
	/**
	 * Gets the name of the preference that stores the last update time
	 */
	protected abstract String getLastUpdatePreference();
	
	/**
	 * Gets the name of the preference that counts the connection tries for the store
	 */
	protected abstract String getConnectionTriesPreference();
	
	/**
	 * Gets the number of days till next synchronization
	 */
	public abstract int getDaysTillNextUpdate();
	
	/**
	 * Sets is the store is in a state of downloading data
	 * @param loadingStatus
	 */
	protected abstract void setIsLoading(boolean loadingStatus);
}
