/*
 * Adds an optional groupName to a CountedItem. Because super(json) runs first, id, name and count
 * are read before the group name.
 */
package jp.co.zennoro.cafesnap.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupedItem extends CountedItem {
	public GroupedItem(JSONObject json) throws JSONException {
		super(json);
		if (json.has("groupName")) {
			this.setGroupName(json.getString("groupName"));
		}
	}

	private String groupName;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
