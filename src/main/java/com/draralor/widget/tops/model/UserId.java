/*
 * Reads the user id from a JSON response and stores it in UserPreferences only when no valid
 * numeric id is stored yet.
 */
package com.draralor.widget.tops.model;

import com.draralor.widget.tops.io.JSONResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UserId extends JSONResponse {
	private static final long serialVersionUID = 1L;
	public String userId;

	public void retrieveData(final JSONObject aJsonObj) throws JSONException {
		try {
			String userId = UserPreferences.getInstance().getUserId();
			
			// A stored id made only of digits, such as 48213, is kept; null or anything else is
			// replaced by the response's id field.
			if(userId == null || !userId.matches("^\\d+$")) {
				userId = aJsonObj.getString("id");
				UserPreferences.getInstance().setUserId(userId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
