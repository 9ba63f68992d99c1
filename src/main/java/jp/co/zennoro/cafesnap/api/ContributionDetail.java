/*
 * Turns one contribution JSON object into its id, favorite status and the users under
 * "visitedUserRecords", kept in array order; a missing or mistyped required key makes the
 * constructor throw JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.UserInfo;
import jp.co.zennoro.cafesnap.api.model.UserSummary;

public class ContributionDetail {

  private int contributionId;
  private int favoriteStatus;
  private ArrayList<UserInfo> visitedUsers;

  public ContributionDetail(JSONObject object) throws JSONException {
    visitedUsers = new ArrayList<UserInfo>();

    contributionId = object.getInt("contributionID");
    object.getString("imagePath");
    favoriteStatus = object.getInt("favoriteStatus");
    JSONArray list = object.getJSONArray("visitedUserRecords");
    for (int i = 0; i < list.length(); i++) {
      // Each record is built as a UserSummary but held as UserInfo; an empty array leaves an empty
      // list, never null.
      UserInfo userInfo = new UserSummary(list.getJSONObject(i));
      visitedUsers.add(userInfo);
    }
  }

  public int getContributionId() {
    return contributionId;
  }

  public int getFavoriteStatus() {
    return favoriteStatus;
  }

  public ArrayList<UserInfo> getVisitedUsers() {
    return visitedUsers;
  }
}
