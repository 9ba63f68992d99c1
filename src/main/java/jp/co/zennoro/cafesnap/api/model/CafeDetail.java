/*
 * Holds the details of one cafe parsed from a JSON object, including the id and image of the user
 * who registered it. Each key, including those inside the nested registeredUser object, is read
 * only when present and non-null. Absent keys leave cafeId at 0 and the strings null.
 */
package jp.co.zennoro.cafesnap.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CafeDetail {

	/**
	 * cafeId stays 0 when cafeID is absent or JSON null, so 0 here means no id was given.
	 */
	private int cafeId;
	private String cafeName;
	private String areaName;
	private String date;
	private String createdDate;
	private String updatedDate;
	private String registeredUserId;
	private String registeredUserImage;

	public CafeDetail(JSONObject json) throws JSONException {
		if (!json.isNull("cafeID")) {
			this.cafeId = json.getInt("cafeID");
		}
		if (!json.isNull("tmpCafeID")) {
			// read but not stored
			json.getInt("tmpCafeID");
		}
		if (!json.isNull("cafeName")) {
			this.cafeName = json.getString("cafeName");
		}
		if (!json.isNull("areaName")) {
			this.areaName = json.getString("areaName");
		}
		if (!json.isNull("date")) {
			this.date = json.getString("date");
		}
		if (!json.isNull("updatedDate")) {
			this.updatedDate = json.getString("updatedDate");
		}
		if (!json.isNull("createdDate")) {
			this.createdDate = json.getString("createdDate");
		}

		// A registeredUser key that is missing or holds JSON null is skipped, which leaves
		// registeredUserId and registeredUserImage null. Inside the object, id and image are each
		// optional in the same way.
		if (!json.isNull("registeredUser")) {
			final JSONObject u = json.getJSONObject("registeredUser");
			if (u != null) {
				if (!u.isNull("id")) {
					registeredUserId = u.getString("id");
				}
				if (!u.isNull("name")) {
					// read but not stored
					u.getString("name");
				}
				if (!u.isNull("nickname")) {
					// read but not stored
					u.getString("nickname");
				}
				if (!u.isNull("image")) {
					registeredUserImage = u.getString("image");
				}
			}
		}
	}

	public String getAreaName() {
		return areaName;
	}

	public int getCafeId() {
		return cafeId;
	}

	public String getCafeName() {
		return cafeName;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public String getDate() {
		return date;
	}

	public String getUpdatedDate() {
		return updatedDate;
	}

	public String getRegisteredUserId() {
		return registeredUserId;
	}

	public String getRegisteredUserImage() {
		return registeredUserImage;
	}
}
