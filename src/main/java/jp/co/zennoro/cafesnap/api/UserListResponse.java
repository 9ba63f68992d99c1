/*
 * Builds a list of users from a JSON response. The constructor reads the overall total, then walks
 * the records array and turns each record into a UserInfo, optionally with a list of Contribution
 * objects that carry only an id and an image. All parsing happens once in the constructor, and the
 * getters expose the result. A missing required key throws JSONException, and no object is
 * produced.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.api.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListResponse {
	private ArrayList<UserInfo> users = new ArrayList<UserInfo>();
	private int total;

	public UserListResponse(JSONObject object) throws JSONException {
		// total is copied from the response as given and is not counted from records, so it can
		// differ from getUsers().size().
		total = object.getInt("total");
		JSONArray records = object.getJSONArray("records");
		for (int i = 0; i < records.length(); i++) {
			JSONObject record = records.getJSONObject(i);
			UserInfo user = new UserInfo();
			user.setUserId(record.getString("userID"));
			user.setNickname(record.getString("nickname"));
			user.setUserImage(record.getString("userImage"));
			if (!record.isNull("area")) {
				user.setArea(record.getString("area"));
			}
			if (!record.isNull("status")) {
				user.setStatus(record.getInt("status"));
			}
			// This check uses has rather than isNull, so the key's presence alone decides. When
			// contributions is absent, the user's contributions list stays null rather than empty.
			if (record.has("contributions")) {
				JSONArray contributionsJson = record.getJSONArray("contributions");
				ArrayList<Contribution> contributions = new ArrayList<Contribution>();
				for (int j = 0; j < contributionsJson.length(); j++) {
					JSONObject item = contributionsJson.getJSONObject(j);
					Contribution c = new Contribution();
					c.setContributionId(item.getInt("id"));
					c.setImage(item.getString("image"));
					contributions.add(c);
				}
				user.setContributions(contributions);
			}
			users.add(user);
		}
	}

	public int getTotal() {
		return total;
	}

	public ArrayList<UserInfo> getUsers() {
		return users;
	}

}
