/*
 * Fills a UserInfo from a summary JSON object in which userID, nickname, imagePath and status are
 * all required.
 */
package jp.co.zennoro.cafesnap.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSummary extends UserInfo {
	public UserSummary(JSONObject json) throws JSONException {
		this.setUserId(json.getString("userID"));
		this.setNickname(json.getString("nickname"));
		this.setUserImage(json.getString("imagePath"));
		this.setStatus(json.getInt("status"));
	}

}
