/*
 * Turns a JSON array of music releases into TopItem objects, stores each in the local database
 * under the music store, and keeps the list for getTopItems.
 */
package com.draralor.widget.tops.model.music;

import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.DatabaseHelper;
import com.draralor.widget.tops.io.JSONResponse;
import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicTrack extends JSONResponse {
	private List<TopItem> items;
	
	public List<TopItem> getTopItems() {
		return items;
	}

	@Override
	public void retrieveData(final JSONArray aJsonArray) throws JSONException {
		DatabaseHelper db = DatabaseHelper.getInstance(AppDelegated.getInstance().getApplicationContext());
		this.items = new ArrayList<TopItem>(30);
		
		// Old rows are deleted only when the response has items, so an empty array keeps the
		// earlier cached rows while getTopItems returns an empty list.
		if (aJsonArray.length() > 0)
			db.deleteRecord(DatabaseHelper.getTableNameForStore(Constants.MUSIC_STORE_TOTAL), null);

		for (int i = 0; i < aJsonArray.length(); i++) {

			JSONObject json_data = aJsonArray.getJSONObject(i);
			
			TopItem item = new TopItem();
			
			String title = json_data.getString("name");
			item.setTitle(title.trim());
			// The link and poster address are built by appending the trimmed phonogramId and
			// albumCover to fixed store prefixes.
			item.setLink("http://m.claromusica.com?ct=mx&option=com_impagina&p=pos-imdd&is_preview=0&tpb=0&fonograma_id=" + json_data.getString("phonogramId").trim());
			item.setPrice(json_data.getString("price").trim());
			item.setPosterUrl("http://www.claromusica.com/fotos/75x75/" + json_data.getString("albumCover").trim());
			item.setCategory("New Releases");
			// artistName holds a JSON array encoded as a string; it is parsed and joined with " &
			// ", so ["A","B"] gives "A & B & " and then "A & B".
			JSONArray publisherJSON = new JSONArray(json_data.getString("artistName"));
			String publisherString = "";
			for(int j = 0; j < publisherJSON.length();j++){
				publisherString += publisherJSON.optString(j) + " & ";
			}
			// drop the trailing " & " separator
			if (publisherString.length() >= 3)
				publisherString = publisherString.substring(0, publisherString.length() - 3);
			item.setPublisher(publisherString);
			// The poster bytes are set before the insert so the stored row includes them.
			item.setBitmapBytes(DatabaseHelper.getImageBytes(item.getPosterUrl(), false));
			this.items.add(item);
			db.insertTopItem(item, Constants.MUSIC_STORE_TOTAL);
		}
	}
}
