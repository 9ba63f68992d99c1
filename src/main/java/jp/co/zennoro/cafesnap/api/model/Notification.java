/*
 * Holds one notification parsed from a JSON object. title, subTitle, body and image are required
 * and throw JSONException when missing. The contribution, cafe and notification ids, the
 * contributor and the first-contribution flag are optional: missing ids stay 0, the contributor
 * stays null and the flag stays false.
 */
package jp.co.zennoro.cafesnap.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

	public Notification(JSONObject json) throws JSONException {
		this.title = json.getString("title");
		this.subTitle = json.getString("subTitle");
		this.body = json.getString("body");
		this.image = json.getString("image");

		if (json.has("contributionID")) {
			this.contributionId = json.getInt("contributionID");
		}
		if (json.has("cafeID")) {
			this.cafeId = json.getInt("cafeID");
		}
		if (json.has("contributor")) {
			this.contributor = new Contributor(json.getJSONObject("contributor"));
		}
		if (json.has("notificationID")) {
			this.notificationId = json.getInt("notificationID");
		}

		if (json.has("isFirstCafeContribution")) {
			// getBoolean accepts a JSON boolean or the strings "true" and "false" ignoring case;
			// any other value throws JSONException.
			firstCafeContribution = json.getBoolean("isFirstCafeContribution");
		}
	}

	public String getBody() {
		return body;
	}

	public int getCafeId() {
		return cafeId;
	}

	public int getContributionId() {
		return contributionId;
	}

	public Contributor getContributor() {
		return contributor;
	}

	public String getImage() {
		return image;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public String getTitle() {
		return title;
	}

	public boolean isFirstCafeContribution() {
		return firstCafeContribution;
	}

	private String title;
	private String subTitle;
	private String body;
	private String image;
	private int cafeId;
	private int contributionId;
	private int notificationId;
	private Contributor contributor;
	private boolean firstCafeContribution = false;
}
