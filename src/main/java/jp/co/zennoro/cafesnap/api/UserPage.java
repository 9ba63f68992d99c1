/*
 * Fills a list declared as UserInfo with AwardWinner objects built from each record, and keeps the
 * reported total. Both "total" and "records" are required, and a missing one throws JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.AwardWinner;
import jp.co.zennoro.cafesnap.api.model.UserInfo;

public class UserPage {
    private List<UserInfo> users = new ArrayList<UserInfo>();
    private int total;

    public UserPage(JSONObject json) throws JSONException {
        total  = json.getInt("total");
        JSONArray array = json.getJSONArray("records");
        for (int i = 0; i < array.length(); i++) {
            JSONObject curr = array.getJSONObject(i);
            // Callers see these entries through the UserInfo type and must cast to reach
            // AwardWinner members.
            users.add(new AwardWinner(curr));
        }
    }

    public List<UserInfo> getUsers() {
        return users;
    }

    public int getTotal() {
        return total;
    }
}
