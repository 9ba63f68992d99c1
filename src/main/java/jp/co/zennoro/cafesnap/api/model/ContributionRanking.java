/*
 * Holds one entry of a contribution ranking parsed from a JSON object: the rank, like count,
 * contribution id and image, and the contributor's nickname. Every key read is required, including
 * those read without being kept, so a missing one throws JSONException and no entry is built.
 */
package jp.co.zennoro.cafesnap.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ContributionRanking {
	private int contributionId;
	private String contributionImage;

	private int likeCount;

	private String nickname;

	private int rank;

	public ContributionRanking(final JSONObject json) throws JSONException {
		super();

		this.likeCount = json.getInt("likeCount");

		this.contributionId = json.getInt("contributionID");
		this.contributionImage = json.getString("contributionImage");

		// userID, userImage and awardTitle are read but not stored
		json.getString("userID");
		this.nickname = json.getString("nickname");
		json.getString("userImage");
		json.getString("awardTitle");
		rank = json.getInt("rank");
	}

	public int getContributionId() {
		return contributionId;
	}

	public String getContributionImage() {
		return contributionImage;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public String getNickname() {
		return nickname;
	}

	public int getRank() {
		return rank;
	}

}
