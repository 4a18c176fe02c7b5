/*
 * Serves the games top list to the widget, ten items at a time, by paging through one cached list
 * of up to 30 items. getTopItemsFromServer either pages the list already saved under
 * GAMES_STORE_TOTAL, when an update is forced or the device is offline, or downloads a fresh list
 * from the games web service, saves all of it under that table and returns one page. The page
 * start and the "no more" flag live in SharedPreferences, so paging carries on across calls and
 * restarts. StoreHandler.updateTopItems runs the fetch on a worker thread, saves the returned page
 * under the store id and notifies the static model.
 */
package com.draralor.widget.tops.io.handler;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.DatabaseHelper;
import com.draralor.widget.tops.io.Server;
import com.draralor.widget.tops.io.WebServiceInvoker;
import com.draralor.widget.tops.model.Model;
import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.model.UserPreferences;
import com.draralor.widget.tops.util.Constants;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamesHandler extends StoreHandler {
	/**
	 * Static, so every GamesHandler instance reports to the same listeners.
	 */
	public static Model model = new Model();	
	/**
	 * Static loading flag that StoreHandler.updateTopItems checks, so a second update is not
	 * started while one worker thread is still running for any instance.
	 */
	private static boolean sAlreadyCalling = false;
	
	@Override
	public Model getModel() {
		return model;
	}

	@Override
	protected void setIsLoading(boolean loadingStatus){
		sAlreadyCalling = loadingStatus;
	}
	
	@Override
	public boolean isDownloadingContent(){
		return sAlreadyCalling;
	}
	
	@Override
	public int getStoreId(){
		return Constants.GAMES_STORE;
	}
	
	@Override
	protected String getHasStoreLoadedPreference() {
		return "didLoadedGamesAtLeastOnce";
	}
	
	@Override
	protected String getLastUpdatePreference() {
		return "lastGamesUpdate";
	}

	@Override
	protected String getConnectionTriesPreference(){
		return "gamesTries";
	}
	
	/**
	 * Preference key holding where the next page of the cached list starts.
	 */
	protected String getOffsetPreference(){
		return "gameOffset";
	}
	
	@Override
	public int getDaysTillNextUpdate(){
		// updateTopItems adds this many days' worth of milliseconds to the last update time; once
		// that sum is in the past, the weekly refresh is due.
		return 7;
	}
	
	public boolean isEmpty(){
		DatabaseHelper db = DatabaseHelper.getInstance(AppDelegated.getInstance().getApplicationContext());
		// Reads up to 30 rows of the full cached list and also overwrites itemsList with them as a
		// side effect.
		itemsList = db.getTops(Constants.GAMES_STORE_TOTAL, 30, 0);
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
		// commit writes synchronously, so the next call already reads the new offset.
		editor.commit();
	}

	@Override
	public boolean getShowNoMore() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		return prefs.getBoolean("showNoMoreGames", false);
	}

	@Override
	public void setShowNoMore(Boolean showNoMore) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("showNoMoreGames", showNoMore);
		editor.commit();
		
	}
	
	@Override
	public List<TopItem> getTopItemsFromServer(boolean forceUpdate) throws Exception{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		DatabaseHelper db = DatabaseHelper.getInstance(AppDelegated.getInstance().getApplicationContext());
		
		int offset = getOffset(preferences);
		int tops = Constants.TOP_TEN;
		int length;
		
		boolean isOnline = Server.isOnline(AppDelegated.getInstance().getApplicationContext());
		
		// Cleared first, so it is true only if this call serves the last page.
		setShowNoMore(false);
		
		//int offset should be initialized before this possible return statement
		itemsList = db.getTops(Constants.GAMES_STORE_TOTAL, 30, 0);
		
		// A forced update, or no connection, pages the saved list instead of downloading; an empty
		// cache always falls through to the network branch.
		if((forceUpdate && !itemsList.isEmpty()) || (!isOnline && !itemsList.isEmpty())){
			length = itemsList.size();
			// With a page size of 10 and 6 cached items, all 6 are returned and the list counts as
			// finished.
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
				// With 25 items and offset 20, the page would overrun, so the last 10 items (15 to
				// 24) are shown instead and paging restarts at 0.
				itemsList = itemsList.subList(length - tops, length);
				setOffset(preferences, 0);
				setShowNoMore(true);
			}
			
			// Each item gets image bytes before it is returned: an in-memory bitmap is encoded as
			// lossless PNG, otherwise the bytes are loaded from the poster URL.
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
				//We retrieve the id_user to form all links
				String user = UserPreferences.getInstance().getUserId();
				// If no user id is stored, one is requested from the server; if that still yields
				// none, a fixed default is used.
				if(user == null){
					AppDelegated.getInstance().getUserIdFromServer();
					user = UserPreferences.getInstance().getUserId();
					if(user == null)
						//default
						user = "1234567890";
				}
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("id_usuario", user);
				params.put("user_agent", AppDelegated.userAgent);
				params.put("metodo", "Servicio_Top_Juegos");
				
				//Sending the request to the server
				WebServiceInvoker invoker = new WebServiceInvoker("http://wapshop.gameloft.com/latam/ws_topideas/4544_telcel_mx/get_games.php");
				String response = invoker.webGet("", params);
				// The exception reaches StoreHandler's worker thread, which increments the
				// connection-tries counter and reports a failed load.
				if(response == null){
					//For now we just say "Hey! I couldn't retrieve anything, sorry!"
					throw new Exception("Couldn't retrieve information from service");
				}
				
				itemsList = new ArrayList<TopItem>(30);
				
				JSONObject productsObject = WebServiceInvoker.parseObject(response);
				
				if(productsObject != null){
					// Each top-level key of the response is one product; the code does not use the
					// key text itself.
					JSONArray nameMappings = productsObject.names();
					
					// The old full list is cleared only when the response has at least one
					// product.
					if(nameMappings.length() > 0)
						db.deleteRecord(DatabaseHelper.getTableNameForStore(Constants.GAMES_STORE_TOTAL), null);
					
					for(int i = 0; i < nameMappings.length(); i++){
						JSONObject item = productsObject.getJSONObject(nameMappings.get(i).toString());
						
						TopItem	topItem = new TopItem();
						// The id is the product's position in key order.
						topItem.setId(i);
						topItem.setTitle(item.getString("name"));
						// The user id is appended to every purchase link.
						topItem.setLink(item.getString("buy_url") + "&id_usuario=" + user);
						topItem.setPosterUrl(item.getString("image_url"));
						topItem.setPrice(item.getString("price"));
						// The product description is kept in the publisher field.
						topItem.setPublisher(item.getString("description"));
						
						if(topItem.getBitmapBytes() == null)
							topItem.setBitmapBytes(DatabaseHelper.getImageBytes(topItem.getPosterUrl(), false));
						
						itemsList.add(topItem);
						db.insertTopItem(topItem, Constants.GAMES_STORE_TOTAL);
					}
					if(!itemsList.isEmpty()){
						length = itemsList.size();
						// The full list has already been saved, so from here on only the returned
						// page shrinks.
						if(length <= tops){
							tops = length;
							itemsList = itemsList.subList(0, tops);
							setShowNoMore(true);
						} else  {
							// A page that would run past the end of the new list starts again at 0.
							if(offset + tops > length){
								offset = 0;
							}
							// The stored offset advances even when this page reaches the end, and
							// the flag stays false; with 30 items and offset 20 the saved offset
							// becomes 30, which the next online call resets to 0.
							itemsList = itemsList.subList(offset, offset + tops);
							setOffset(preferences, offset + tops);
						} 
					}
				}
			} else{
				// Offline with nothing cached, an empty list is returned, and updateTopItems then
				// writes nothing.
				itemsList = new ArrayList<TopItem>(10);
			}
			
			return itemsList;
		}
	}
}
