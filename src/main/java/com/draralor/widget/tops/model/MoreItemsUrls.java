/*
 * Parses a JSON object of store categories into package name and site URL pairs for music, games
 * and apps. process walks every top-level key, reads its value as a nested object and fills the
 * matching field; keys other than the three category names are skipped. A category absent from the
 * input leaves its field null, and a later process call overwrites only the categories it finds.
 */
package com.draralor.widget.tops.model;

import com.draralor.widget.tops.io.ParsingException;
import com.draralor.widget.tops.io.ParsingHandler;
import com.draralor.widget.tops.io.WebServiceInvoker;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreItemsUrls implements ParsingHandler {
	public ItemInfo music;
	public ItemInfo games;
	public ItemInfo apps;
	
	public class ItemInfo {
		public String packageName;
		public String siteUrl;
	}
	
	public void process(String aJsonString) throws IOException, ParsingException {
        JSONObject lJsonObj = WebServiceInvoker.parseObject(aJsonString);
        
        JSONArray nameMappings = lJsonObj.names();
        try {
        	for (int i = 0; i < nameMappings.length(); i++) {
                 // Every key is read as an object before its name is checked, so even an ignored
                 // key whose value is not an object aborts parsing.
                 JSONObject categoryJson = lJsonObj.getJSONObject(nameMappings.get(i).toString());

                 if (nameMappings.getString(i).equals("musica")) {
                     this.music = new ItemInfo();
                     this.music.packageName = categoryJson.getString("packageName");
                     this.music.siteUrl = categoryJson.getString("urlSite");
                 } else if (nameMappings.getString(i).equals("juegos")) {
                     this.games = new ItemInfo();
                     this.games.packageName = categoryJson.getString("packageName");
                     this.games.siteUrl = categoryJson.getString("urlSite");
                 } else if (nameMappings.getString(i).equals("aplicaciones")) {
                     this.apps = new ItemInfo();
                     this.apps.packageName = categoryJson.getString("packageName");
                     this.apps.siteUrl = categoryJson.getString("urlSite");
                 }
            }
        }
        catch (JSONException lJsonException) {
            throw new ParsingException(lJsonException.getMessage());
        }
   }

}
