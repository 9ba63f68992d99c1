/*
 * Holds one entry of a user ranking parsed from a JSON object. rank, contributionCount, userID,
 * nickname and userImage are required, while followStatus is optional.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRanking implements Serializable {
	private int rank;
	private int contributionCount;
	private int followStatus;
	private String userId;
	private String nickname;
	private String userImage;

	public UserRanking(JSONObject json) throws JSONException {
		rank = json.getInt("rank");
		contributionCount = json.getInt("contributionCount");
		userId = json.getString("userID");
		nickname = json.getString("nickname");
		userImage = json.getString("userImage");
		// isNull treats an absent key and a JSON null alike, so followStatus becomes 0 in either
		// case.
		followStatus = json.isNull("followStatus") ? 0 : json.getInt("followStatus");
	}

	public int getContributionCount() {
		return contributionCount;
	}

	public int getFollowStatus() {
		return followStatus;
	}

	public String getNickname() {
		return nickname;
	}

	public int getRank() {
		return rank;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserImage() {
		return userImage;
	}
}
