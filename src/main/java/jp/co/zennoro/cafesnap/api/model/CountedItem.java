/*
 * Holds a named item with an id and a count. It is either parsed from a JSON object where every
 * key is optional, so missing ints stay 0 and the name stays null, or created empty. GroupedItem
 * extends it with a group name.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CountedItem implements Serializable {
	public CountedItem(JSONObject json) throws JSONException {
		if (json.has("id")) {
			this.id = json.getInt("id");
		}
		if (json.has("name")) {
			this.name = json.getString("name");
		}
		if (json.has("count")) {
			this.count = json.getInt("count");
		}
	}

	public CountedItem() {
	}

	private int id;
	private String name;
	private int count;

	public int getCount() {
		return count;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
