/*
 * Parses a user search response into UserInfo objects filled through setters, plus a total.
 * "total" and "records" are optional and fall back to 0 and an empty list, and within each record
 * "image", "name" and "status" are optional.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.UserInfo;

/**
 * ユーザー一覧ページ
 */
public class UserSearchPage {
    private ArrayList<UserInfo> users = new ArrayList<UserInfo>();
    /**
     * 0 when "total" is absent or null.
     */
    private int total;

    public UserSearchPage(JSONObject json) throws JSONException {
        if (!json.isNull("total")) {
            total = json.getInt("total");
        }
        if (!json.isNull("records")) {
            JSONArray records = json.getJSONArray("records");

            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                UserInfo userInfo = new UserInfo();
                // "nickname" and "userID" are required on every record, and one missing throws
                // JSONException, which discards the whole page because the list is reachable only
                // through a constructed object.
                userInfo.setNickname(record.getString("nickname"));
                userInfo.setUserId(record.getString("userID"));
                if (!record.isNull("image")) {
                    userInfo.setUserImage(record.getString("image"));
                }
                if (!record.isNull("name")) {
                    // The name key is stored as the name.
                    userInfo.setName(record.getString("name"));
                }
                if (!record.isNull("status")) {
                    userInfo.setStatus(record.getInt("status"));
                }
                users.add(userInfo);
            }
        }
    }

    public ArrayList<UserInfo> getUsers() {
        return users;
    }

    public int getTotal() {
        return total;
    }
}
