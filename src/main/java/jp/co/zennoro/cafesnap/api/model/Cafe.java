/*
 * Holds one cafe parsed from a JSON object and exposes it through getters. Each key is checked
 * with has, so a missing key leaves the ints at 0, the strings null, the coordinates at 0 and tags
 * empty. The tags array is appended in its original order.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Cafe implements Serializable {

	private int favoriteId;
	private int cafeId;
	private String name;

	private String areaName;
	private String image;
	private String openingHours;
	private String holiday;
	/**
	 * Callers see 0 for a missing lat or lng, the same value as a real coordinate of 0.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private List<String> tags = new ArrayList<String>();

	public Cafe(JSONObject json) throws JSONException {
		if (json.has("favoriteID")) {
			favoriteId = json.getInt("favoriteID");
		}
		if (json.has("cafeID")) {
			cafeId = json.getInt("cafeID");
		}
		if (json.has("name")) {
			name = json.getString("name");
		}
		if (json.has("areaName")) {
			areaName = json.getString("areaName");
		}
		if (json.has("image")) {
			image = json.getString("image");
		}
		// The JSON key is all lower case, openinghours, unlike the field name.
		if (json.has("openinghours")) {
			openingHours = json.getString("openinghours");
		}
		if (json.has("holiday")) {
			holiday = json.getString("holiday");
		}
		if (json.has("lat")) {
			latitude = json.getDouble("lat");
		}
		if (json.has("lng")) {
			longitude = json.getDouble("lng");
		}
		if (json.has("status")) {
			// read but not stored
			json.getString("status");
		}
		if (json.has("tags")) {
			JSONArray array = json.getJSONArray("tags");
			for (int i = 0; i < array.length(); i++) {
				tags.add(array.getString(i));
			}
		}
	}

	public String getAreaName() {
		return areaName;
	}

	public int getCafeId() {
		return cafeId;
	}

	public int getFavoriteId() {
		return favoriteId;
	}

	public String getHoliday() {
		return holiday;
	}

	public String getImage() {
		return image;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public String getOpeningHours() {
		return openingHours;
	}

	/**
	 * Returns the list held by this cafe itself, so any change a caller makes to it shows up in
	 * the cafe.
	 */
	public List<String> getTags() {
		return tags;
	}
}
