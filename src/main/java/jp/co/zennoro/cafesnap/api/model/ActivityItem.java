/*
 * Holds one activity entry parsed from a JSON object. Every key is optional and is read only when
 * present and non-null, so absent keys leave the matching field null. Some keys are read without
 * being kept, but a value there that cannot be converted still makes the constructor throw
 * JSONException. Only status can change after construction.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityItem implements Serializable {

	private String id;
	private String title;
	private String time;
	private String body;

	private String userId;
	private String userImage;
	private String image;
	private Integer contributionId;

	private Integer status;

	public ActivityItem(JSONObject json) throws JSONException {

		if (!json.isNull("id")) {
			id = json.getString("id");
		}
		if (!json.isNull("title")) {
			title = json.getString("title");
		}
		if (!json.isNull("time")) {
			time = json.getString("time");
		}
		if (!json.isNull("body")) {
			body = json.getString("body");
		}
		if (!json.isNull("type")) {
			// read but not stored
			json.getInt("type");
		}
		if (!json.isNull("contributionID")) {
			// An empty-string contributionID is mapped to 0 instead of being parsed. Any other
			// value goes through getInt, so 12 or "12" gives 12, and a non-numeric string throws
			// JSONException.
			contributionId = json.get("contributionID").equals("") ? 0 : json.getInt("contributionID");
		}

		if (!json.isNull("userID")) {
			userId = json.getString("userID");
		}

		if (!json.isNull("nickname")) {
			// read but not stored
			json.getString("nickname");
		}

		if (!json.isNull("userImage")) {
			userImage = json.getString("userImage");
		}
		if (!json.isNull("image")) {
			image = json.getString("image");
		}
		if (!json.isNull("status")) {
			status = json.getInt("status");
		}
		if (!json.isNull("notificationID")) {
			// read but not stored
			json.getInt("notificationID");
		}

	}

	public String getBody() {
		return body;
	}

	public Integer getContributionId() {
		return contributionId;
	}

	public Integer getStatus() {
		return status;
	}

	public String getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getTime() {
		return time;
	}

	public String getTitle() {
		return title;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserImage() {
		return userImage;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
}
