/*
 * Supplies the apps store's top items from the local database when a refresh is forced or the
 * device is offline and rows are cached, and from a remote JSON service otherwise. A fetch
 * replaces the cached rows of Constants.APPS_STORE_TOTAL with the new items, then both paths
 * return one page of Constants.TOP_TEN items. The position of the next page and a "show no more"
 * flag persist in the default SharedPreferences between calls. The model and the loading flag are
 * static, so all instances share them, while itemsList is an inherited field that several methods
 * overwrite.
 */
package com.draralor.widget.tops.io.handler;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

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

/**
 * Implementaci&oacute;n del manejador para los tops de Apps
 * 
 */
public class AppsHandler extends StoreHandler {

	public static Model model = new Model();

	@Override
	public Model getModel() {
		return model;
	}

	/**
	 * Static, so every AppsHandler instance reports the same loading state through
	 * isDownloadingContent.
	 */
	private static boolean sAlreadyCalling = false;

	@Override
	protected void setIsLoading(boolean loadingStatus) {
		sAlreadyCalling = loadingStatus;
	}

	@Override
	public boolean isDownloadingContent() {
		return sAlreadyCalling;
	}

	@Override
	public int getStoreId() {
		return Constants.APPS_STORE;
	}

	@Override
	protected String getHasStoreLoadedPreference() {
		return "didLoadedAppsAtLeastOnce";
	}

	@Override
	protected String getLastUpdatePreference() {
		return "lastAppsUpdate";
	}

	@Override
	protected String getConnectionTriesPreference() {
		return "appsTries";
	}

	protected String getOffsetPreference() {
		return "appsOffset";
	}

	@Override
	public int getDaysTillNextUpdate() {
		return 7;
	}

	@Override
	public boolean isEmpty() {
		// Besides answering, this replaces itemsList with whatever the cache query returned.
		DatabaseHelper db = DatabaseHelper.getInstance(AppDelegated.getInstance().getApplicationContext());
		// The handler counts as empty when the apps total table has no cached tops.
		itemsList = db.getTops(Constants.APPS_STORE_TOTAL, 30, 0);

		return itemsList.isEmpty();
	}
	
	@Override
	protected int getOffset(SharedPreferences prefs) {
		return prefs.getInt(getOffsetPreference(), 0);
	}

	@Override
	protected void setOffset(SharedPreferences prefs, int offset) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getOffsetPreference(), offset);
		// commit writes synchronously, so the new offset is stored before the next page request
		// reads it.
		editor.commit();
	}
	
	@Override
	public boolean getShowNoMore(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		return preferences.getBoolean("showNoMoreApps", false);
	}
	
	@Override
	public void setShowNoMore(Boolean showNoMore){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("showNoMoreApps", showNoMore);
		editor.commit();
	}

	@Override
	public List<TopItem> getTopItemsFromServer(boolean forceUpdate) throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDelegated.getInstance().getApplicationContext());
		DatabaseHelper db = DatabaseHelper.getInstance(AppDelegated.getInstance().getApplicationContext());
		int offset = getOffset(prefs);
		// elementos por pagina
		int max = Constants.TOP_TEN;
		boolean isOnline = Server.isOnline(AppDelegated.getInstance().getApplicationContext());
		// Cleared on every load; only the branches that reach the last page set it back to true.
		setShowNoMore(false);

		itemsList = db.getTops(Constants.APPS_STORE_TOTAL, 30, 0);
		// Since && binds tighter than ||, the cache is used when it has rows and either a refresh
		// is forced or the device is offline.
		if (forceUpdate && !itemsList.isEmpty() || !isOnline && !itemsList.isEmpty()) {
			// No se refresca desde internet; se usan los datos guardados
			int size = itemsList.size();
			// Example with max 10 and 25 cached items: offset 10 gives items 10..19 and stores 20;
			// the next call has 20 + 10 > 25, so it returns the last ten, items 15..24, resets the
			// offset to 0 and sets show-no-more.
			if (size <= max) {
				itemsList = itemsList.subList(0, size);
				setShowNoMore(true);
			} else {
				if (offset + max <= size) {
					itemsList = itemsList.subList(offset, offset + max);
					if(offset + max == size){
						setOffset(prefs, 0);
						setShowNoMore(true);
					}else{
						setOffset(prefs, offset + max);
					}					
				} else {
					itemsList = itemsList.subList(size - max, size);
					setOffset(prefs, 0);
					setShowNoMore(true);
				}
			}
			// Cached items with a bitmap get its PNG bytes; the rest load their bytes by poster
			// URL.
			for (TopItem topItem : itemsList) {
				if (topItem.getBitmap() != null) {
					Bitmap bitmap = topItem.getBitmap();
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream );
					topItem.setBitmapBytes(stream.toByteArray());
				} else {
					topItem.setBitmapBytes(DatabaseHelper.getImageBytes(topItem.getPosterUrl(), false));
				}
			}
			return itemsList;
		}
		if (isOnline) {
			String userId = UserPreferences.getInstance().getUserId();
			// With no stored id, the app delegate is asked for one and the preference is read
			// again; if it is still null, a fixed literal id is sent.
			if (userId == null) {
				AppDelegated.getInstance().getUserIdFromServer();

				userId = UserPreferences.getInstance().getUserId();
				if (userId == null) {
					userId = "1234567890";
				}
			}
			
			Map<String, String> params = new HashMap<>();
			params.put("idUsuario", userId);
			params.put("userAgent", AppDelegated.userAgent);
			// Either address family is accepted; the first non-loopback address found is used, or
			// "" when there is none or lookup fails.
			params.put("ipAddress", Server.getLocalIpAddress(true, true));

			WebServiceInvoker webServiceInvoker = new WebServiceInvoker("http://widgets.example/aplicaciones/");
			String responseBody = webServiceInvoker.webGet("get_apps_list/1.json", params);
			if (responseBody == null) {
				throw new Exception("Couldn't retrieve information from service, Service unreachable");
			}
			JSONObject json = WebServiceInvoker.parseObject(responseBody);
			if (json == null) {
				throw new Exception("Couldn't retrieve information from service, JSON bad formed");
			}

			Log.d("Top 10", "Respuesta: "+ json.toString());
			// getInt and getString throw when the key is absent; a negative status aborts with the
			// server's message.
			int status = json.getInt("codigoRespuesta");
			String errorMessage = json.getString("mensajeRespuesta");
			if(status < 0){
				throw new Exception(errorMessage);
			}
			// A missing flag_wrapper only logs and leaves the flag false, but the catalog lookup
			// below still throws if catalog is absent.
			boolean useWrapper = false;
			try {
				JSONObject catalogElement = json.getJSONObject("catalog");
				useWrapper = catalogElement.getBoolean("flag_wrapper");
			} catch (Exception e) {
				Log.e("Top 10", "Coudln't find flag_wrapper in response");
			}
			UserPreferences.getInstance().setUseWrapperFlag(useWrapper);			
			JSONObject storeElement = json.getJSONObject("catalog");
			JSONObject productsElement = storeElement.getJSONObject("PRODUCTS");
			JSONArray items = productsElement.getJSONArray("PRODUCT");
			itemsList = new ArrayList<>(30);

			// Old rows are deleted only when the response has items, so an empty response keeps
			// the previous cache.
			if(items.length() >0 ){
				db.deleteRecord(DatabaseHelper.getTableNameForStore(Constants.APPS_STORE_TOTAL), null);
			}

			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				TopItem topItem = new TopItem();
				// The id is the item's position in the response array.
				topItem.setId(i);
				topItem.setTitle(item.getString("PRODUCT_NAME"));
				topItem.setLink(item.getString("PRODUCT_URL"));
				topItem.setPosterUrl(item.getString("THUMBNAIL_URL"));
				topItem.setPrice(item.getString("PRICE"));
				topItem.setPublisher(item.getString("AUTHOR"));
				topItem.setBitmapBytes(DatabaseHelper.getImageBytes(topItem.getPosterUrl(), true));
				itemsList.add(topItem);
				db.insertTopItem(topItem, Constants.APPS_STORE_TOTAL);
			}

			// Example with max 10 and 25 fetched items: stored offset 20 gives 30 > 25, so the
			// offset becomes 0, items 0..9 are returned and 10 is stored; show-no-more stays false
			// here.
			if(!itemsList.isEmpty()){

				int size = itemsList.size();
				if (size <= max) {
					itemsList = itemsList.subList(0, size);
					setShowNoMore(true);
				} else {
					// A page that would run past the end of the new list starts again at 0.
					if (offset + max > size) {
						offset = 0;
					}
					itemsList = itemsList.subList(offset, offset + max);
					setOffset(prefs, offset + max);
				}
			}

		} else {
			// Offline with an empty cache yields an empty list rather than an exception.
			itemsList = new ArrayList<>(10);
		}
		return itemsList;
	}
}
