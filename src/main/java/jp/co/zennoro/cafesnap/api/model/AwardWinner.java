/*
 * Fills a UserInfo from an award-winner JSON object, taking the favorite id from id and the user
 * image from image. Every key is required.
 */
package jp.co.zennoro.cafesnap.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AwardWinner extends UserInfo {
	public AwardWinner(JSONObject json) throws JSONException {
		this.setFavoriteId(json.getInt("id"));
		this.setUserId(json.getString("userID"));
		this.setNickname(json.getString("nickname"));
		this.setUserImage(json.getString("image"));
		this.setStatus(json.getInt("status"));
		this.setAwardTitle(json.getString("awardTitle"));
	}
}
