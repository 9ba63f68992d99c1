/*
 * Fills a UserInfo from a favorite-user JSON object, taking the image from imagePath. userID,
 * nickname and imagePath are required. favoriteID and status stay 0 when they are absent or JSON
 * null.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteUserInfo extends UserInfo implements Serializable {
	public FavoriteUserInfo(final JSONObject json) throws JSONException {
		final String imgPath = json.getString("imagePath");
		this.setUserImage(imgPath);

		this.setUserId(json.getString("userID"));
		this.setNickname(json.getString("nickname"));

		if (!json.isNull("favoriteID")) {
			this.setFavoriteId(json.getInt("favoriteID"));
		}

		if (!json.isNull("status")) {
			this.setStatus(json.getInt("status"));
		}
	}
}
