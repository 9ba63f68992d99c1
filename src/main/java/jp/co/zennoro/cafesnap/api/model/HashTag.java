/*
 * Holds a hash tag's name and its list of contribution images, parsed from a JSON object in which
 * every key is optional.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashTag implements Serializable {
	public HashTag(JSONObject json) throws JSONException {
		if (!json.isNull("id")) {
			// read but not stored
			json.getInt("id");
		}
		if (!json.isNull("name")) {
			name = json.getString("name");
		}
		if (!json.isNull("contributionImages")) {
			JSONArray array = json.getJSONArray("contributionImages");
			for (int i = 0; i < array.length(); i++) {
				contributionImages.add(array.getString(i));
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Prefixes the name with #, so a tag named latte gives #latte. A null name gives #null through
	 * Java string concatenation.
	 */
	public String getHashtagText() {
		return "#" + name;
	}

	private String name;
	private List<String> contributionImages = new ArrayList<String>();

}
