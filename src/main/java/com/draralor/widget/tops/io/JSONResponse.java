package com.draralor.widget.tops.io;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONResponse implements ParsingHandler {

	public static String sLastReceivedData;

	private static final long serialVersionUID = 1L;

	@Override
	public void process(final String string) throws ParsingException {
		sLastReceivedData = string;
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(string);
			retrieveData(jsonObj);
		} catch (JSONException e) {
			try {
				final JSONArray jsonList = new JSONArray(string);
				retrieveData(jsonList);
			} catch (JSONException e1) {
				Log.e("Top 10", e.getMessage());
				throw new ParsingException(e.getMessage());
			}
		}
	}
	
	/**
	 * This method retrieves the data in a JSONObject. 
	 * @param aJsonObj JSONObject with the data of the JSON service response.
	 * @throws JSONException
	 */
	public void retrieveData(JSONObject aJsonObj) throws JSONException {
	}

	/**
	 * This method retrieves the data in a JSONArray. 
	 * @param aJsonArray JSONArray with the data of the JSON service response.
	 * @throws JSONException
	 */
	public void retrieveData(JSONArray aJsonArray) throws JSONException {
	}
	
}
