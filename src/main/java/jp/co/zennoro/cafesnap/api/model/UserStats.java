/*
 * Holds a user's post, favorite and follow counts read from a JSON object, each left at 0 when its
 * key is absent.
 */
package jp.co.zennoro.cafesnap.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStats {
	public UserStats(JSONObject json) throws JSONException {
		if (json.has("posts")) {
			this.posts = json.getInt("posts");
		}
		// The key follower fills followingCount and the key followed fills followerCount, so
		// getFollowingCount returns the value of follower.
		if (json.has("follower")) {
			this.followingCount = json.getInt("follower");
		}
		if (json.has("followed")) {
			this.followerCount = json.getInt("followed");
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

	public int getFollowerCount() {
		return this.followerCount;
	}
	public int getFollowingCount() {
		return this.followingCount;
	}

	private int followingCount;
	private int favorites;
	private int followerCount;
	private int posts;
}
