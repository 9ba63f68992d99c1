/*
 * Holds the user behind a contribution, comment or notification, parsed from a JSON object in
 * which only userID is required. name, nickname, image and awardTitle stay null when their keys
 * are absent. hasAwardTitle leaves the decision about whether the title is shown to StringUtils.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.io.Serializable;

import jp.co.zennoro.cafesnap.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Contributor implements Serializable {

	private String image;
	private String nickname;
	private String name;
	private String userId;
	private String awardTitle;

	/**
	 * CafeComment, Contribution and Notification call this constructor with the nested user object
	 * of their own JSON.
	 */
	public Contributor(JSONObject json) throws JSONException {

		userId = json.getString("userID");
		if (json.has("name")) {
			name = json.getString("name");
		}
		if (json.has("nickname")) {
			nickname = json.getString("nickname");
		}
		if (json.has("awardTitle")) {
			awardTitle = json.getString("awardTitle");
		}

		if (json.has("image")) {
			image = json.getString("image");
		}

		if (json.has("awardTitle")) {
			awardTitle = json.getString("awardTitle");
		}
	}

	public String getImage() {
		return image;
	}

	public String getName() {
		return name;
	}

	public String getNickname() {
		return nickname;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * The result comes from StringUtils.isDisplayableAwardTitle applied to the award title, which is null
	 * when the key was absent.
	 */
	public boolean hasAwardTitle() {
		return StringUtils.isDisplayableAwardTitle(awardTitle);
	}
}
