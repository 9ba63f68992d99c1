/*
 * Reads a cafe's favorite status and favorite count from a JSON object, leaving either one at 0
 * when its key is absent.
 */
package jp.co.zennoro.cafesnap.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CafeFavoriteStatus {
	private int favoriteCount;
	private int status;

	public CafeFavoriteStatus(JSONObject json) throws JSONException {
		if (json.has(statusKey)) {
			this.status = json.getInt(statusKey);
		}
		if (json.has(cafeIdKey)) {
			// read but not stored
			json.getInt(cafeIdKey);
		}
		if (json.has(favoriteCountKey)) {
			this.favoriteCount = json.getInt(favoriteCountKey);
		}
	}

	public int getFavoriteCount() {
		return favoriteCount;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The constructor can use these key fields even though they are declared below it, because
	 * Java runs field initializers before the constructor body.
	 */
	private String statusKey = "status";
	private String cafeIdKey = "cafeID";
	private String favoriteCountKey = "favoriteCount";

}
