/*
 * Holds a banner's title, link and image, each read from the JSON object only when its key is
 * present and otherwise left null.
 */
package jp.co.zennoro.cafesnap.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkBanner {
	public LinkBanner(JSONObject json) throws JSONException {
		if (json.has("title")) {
			title = json.getString("title");
		}
		if (json.has("link")) {
			link = json.getString("link");
		}
		if (json.has("image")) {
			image = json.getString("image");
		}
	}

	public String getImage() {
		return image;
	}

	public String getLink() {
		return link;
	}

	public String getTitle() {
		return title;
	}

	private String title;
	private String link;
	private String image;
}
