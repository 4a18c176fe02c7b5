/*
 * Serves the music top list to the widget one page at a time, with paging state kept in
 * SharedPreferences so it survives between calls. A forced update, or having no connection, pages
 * through the list cached under MUSIC_STORE_TOTAL. Otherwise a fresh list is fetched through
 * Server.doNetworkOperation, and only the requested page is returned. StoreHandler.updateTopItems
 * calls getTopItemsFromServer on a worker thread, replaces the store table with the result and
 * notifies the static model.
 */
package com.draralor.widget.tops.io.handler;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.DatabaseHelper;
import com.draralor.widget.tops.io.Server;
import com.draralor.widget.tops.io.ServerResponse;
import com.draralor.widget.tops.model.Model;
import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.model.music.MusicTrack;
import com.draralor.widget.tops.util.Constants;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler used to retrieve Top items from the music store
 *
 */
public class MusicHandler extends StoreHandler {
	/**
	 * Shared by all MusicHandler instances, so listeners registered on it receive every music
	 * update.
	 */
	public static Model model = new Model();	
	
	//Used to prevent downloading multiple times
	private static boolean sAlreadyCalling = false;
	
	@Override
	public Model getModel() {
		return model;
	}

	/*
	 * Indicates whether a music download is already in progress
	 */
	@Override
	public boolean isDownloadingContent(){
		return sAlreadyCalling;
	}
	
	@Override
	protected void setIsLoading(boolean loadingStatus){
		sAlreadyCalling = loadingStatus;
	}
	
	@Override
	public int getStoreId(){
		return Constants.MUSIC_STORE;
	}
	
	@Override
	protected String getHasStoreLoadedPreference() {
		return "didLoadedMusicAtLeastOnce";
	}
	
	@Override
	protected String getLastUpdatePreference() {
		return "lastMusicUpdate";
	}

	@Override
	protected String getConnectionTriesPreference(){
		return "musicTries";
	}

	protected String getOffsetPreference(){
		return "musicOffset";
	}
	
	@Override
	public int getDaysTillNextUpdate(){
		// Seven days between automatic refreshes.
		return 7;
	}
	
	public boolean isEmpty(){
		DatabaseHelper db = DatabaseHelper.getInstance(AppDelegated.getInstance().getApplicationContext());
		// Also replaces itemsList with up to 30 cached rows.
		itemsList = db.getTops(Constants.MUSIC_STORE_TOTAL, 30, 0);
		return itemsList.isEmpty();
	}
	
	@Override
	protected int getOffset(SharedPreferences preferences){
		return preferences.getInt(getOffsetPreference(), 0);
	}
	
	@Override
	protected void setOffset(SharedPreferences preferences, int offset){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(getOffsetPreference(), offset);
		editor.commit();
	}

	@Override
	public boolean getShowNoMore() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		return prefs.getBoolean("showNoMoreMusic", false);
	}

	@Override
	public void setShowNoMore(Boolean showNoMore) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("showNoMoreMusic", showNoMore);
		editor.commit();
		
	}
	
	/**
	 * Unlike the games handler, the downloaded full list is not written to MUSIC_STORE_TOTAL here.
	 */
	@Override
	public List<TopItem> getTopItemsFromServer(boolean forceUpdate) throws Exception {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		DatabaseHelper db = DatabaseHelper.getInstance(AppDelegated.getInstance().getApplicationContext());
		
		int offset = getOffset(preferences);
		int tops = Constants.TOP_TEN;
		int length;
		
		boolean isOnline = Server.isOnline(AppDelegated.getInstance().getApplicationContext());
		
		setShowNoMore(false);
		
		//int offset should be initialized before this possible return statement
		itemsList = db.getTops(Constants.MUSIC_STORE_TOTAL, 30, 0);
		
		// The cached list is used when an update is forced or the device is offline, but only if
		// it holds at least one item.
		if((forceUpdate && !itemsList.isEmpty()) || (!isOnline && !itemsList.isEmpty())){
			length = itemsList.size();
			if(length <= tops){
				tops = length;
				itemsList = itemsList.subList(0, tops);
				setShowNoMore(true);
			} else if(offset + tops <= length){
				itemsList = itemsList.subList(offset, offset + tops);
				if(offset + tops == length){
					setOffset(preferences, 0);
					setShowNoMore(true);
				} else{
					setOffset(preferences, offset + tops);
				}
			} else{
				// An overrunning offset shows the final page-sized slice instead: with 25 items
				// and offset 20, items 15 to 24.
				itemsList = itemsList.subList(length - tops, length);
				setOffset(preferences, 0);
				setShowNoMore(true);
			}
			
			// Items get image bytes: an existing bitmap is encoded as PNG, otherwise the bytes are
			// downloaded from the poster URL.
			for(TopItem topItem : itemsList){
				if(topItem.getBitmap() != null){
					Bitmap bitmap = topItem.getBitmap();
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					topItem.setBitmapBytes(stream.toByteArray());
				} else{
					topItem.setBitmapBytes(DatabaseHelper.getImageBytes(topItem.getPosterUrl(), false));
				}
			}
			
			return itemsList;
		} else{
			if(isOnline){
				// The response is cast to MusicTrack; its top items become the new list.
				ServerResponse response = new Server().doNetworkOperation(Server.OPERATION_GET_MUSIC_ITEMS, null);
				MusicTrack items = (MusicTrack)response.getResponse();
				itemsList = items.getTopItems();
				
				if(!itemsList.isEmpty()){
					length = itemsList.size();
					if(length <= tops){
						tops = length;
						itemsList = itemsList.subList(0, tops);
						setShowNoMore(true);
					} else {
						// A page that would run past the end of the new list starts again at 0.
						if(offset + tops > length){
							offset = 0;
						}
						// The saved offset is always the page end, so a page ending exactly at the
						// list end leaves the flag false until the next call wraps to 0.
						itemsList = itemsList.subList(offset, offset + tops);
						setOffset(preferences, offset + tops);
					}
				}
			} else{
				// Offline with an empty cache, an empty list is returned, so nothing gets saved.
				itemsList = new ArrayList<TopItem>(10);
			}
			
			return itemsList;
		}
	}
}
