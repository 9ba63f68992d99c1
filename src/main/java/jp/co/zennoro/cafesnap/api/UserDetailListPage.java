/*
 * Builds UserInfo objects from a user list response, filling each field through setters, along
 * with a nested list of Contribution objects holding an ID and an image. Each per-user field is
 * optional, and a null or absent key just leaves that setter uncalled. A present "records" key
 * must hold an array.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.api.model.UserInfo;

/**
 * ユーザー詳細一覧
 */
public class UserDetailListPage {
    private ArrayList<UserInfo> users = new ArrayList<UserInfo>();

    public UserDetailListPage(JSONObject json) throws JSONException {
        // has is true even when "records" is a JSON null, and in that case getJSONArray throws
        // JSONException; an absent key leaves the list empty.
        if (json.has("records")) {
            JSONArray records = json.getJSONArray("records");

            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                UserInfo userInfo = new UserInfo();
                if (!record.isNull("userID")) {
                    userInfo.setUserId(record.getString("userID"));
                }
                if (!record.isNull("nickname")) {
                    userInfo.setNickname(record.getString("nickname"));
                }
                // name is stored through setName.
                if (!record.isNull("name")) {
                    userInfo.setName(record.getString("name"));
                }
                if (!record.isNull("image")) {
                    userInfo.setUserImage(record.getString("image"));
                }
                if (!record.isNull("area")) {
                    userInfo.setArea(record.getString("area"));
                }
                if (!record.isNull("introduction")) {
                    // The "introduction" value is stored through setPlaceholder.
                    userInfo.setPlaceholder(record.getString("introduction"));
                }
                if (!record.isNull("status")) {
                    userInfo.setStatus(record.getInt("status"));
                }
                if (!record.isNull("awardTitle")) {
                    userInfo.setAwardTitle(record.getString("awardTitle"));
                }
                // Contributions are set only when present, so a user without them keeps whatever
                // UserInfo starts with.
                if (!record.isNull("contributions")) {
                    ArrayList<Contribution> contributions = new ArrayList<>();
                    JSONArray jsonContributions = record.getJSONArray("contributions");
                    for (int j = 0; j < jsonContributions.length(); j++) {
                        final JSONObject jsonObject = jsonContributions.getJSONObject(j);
                        Contribution contribution = new Contribution();
                        // Nested entries use the key "id" for the contribution ID, not the
                        // "contributionID" read by ContributionListPage, and both "id" and "image"
                        // are required in each entry.
                        contribution.setContributionId(jsonObject.getInt("id"));
                        contribution.setImage(jsonObject.getString("image"));
                        contributions.add(contribution);
                    }
                    userInfo.setContributions(contributions);
                }
                // Users are appended in array order, even when every optional key was missing.
                users.add(userInfo);
            }
        }
    }

    public ArrayList<UserInfo> getUsers() {
        return users;
    }
}
