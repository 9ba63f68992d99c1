package jp.co.zennoro.cafesnap.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All counts are optional and default to 0 when their key is absent.
 */
public class UserStats {
	public UserStats(JSONObject json) throws JSONException {
		if (json.has("posts")) {
			this.posts = json.getInt("posts");
		}
		if (json.has("follower")) {
			this.follower = json.getInt("follower");
		}
		if (json.has("followed")) {
			this.followed = json.getInt("followed");
		}
		if (json.has("favorites")) {
			this.favorites = json.getInt("favorites");
		}
	}

	public int getPosts() {
		return posts;
	}

	public int getFavorites() {
		return this.favorites;
	}

	public int getFollowed() {
		return this.followed;
	}
	/**
	 * Reads the JSON key "follower", singular.
	 */
	public int getFollowers() {
		return this.follower;
	}

	private int follower;
	private int favorites;
	private int followed;
	private int posts;
}
