/*
 * Parses a search result: the required "total" and "records" become a count and a Contribution
 * list, and an optional "options" object can add four UserProfile lists. The constructor throws
 * JSONException if a required key is missing or a present array holds a non-object, and the
 * getters return the internal lists themselves.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.api.model.UserProfile;

public final class SearchResponse {

  private int total;
  private ArrayList<Contribution> records;
  private ArrayList<UserProfile> suggestions;
  private ArrayList<UserProfile> watchedUsers;
  private ArrayList<UserProfile> sameCafeVisitedUsers;
  private ArrayList<UserProfile> awardedUsers;

  public SearchResponse(JSONObject object) throws JSONException {
    // All five lists exist before parsing starts, so the getters return empty lists rather than
    // null when "options" or any of its arrays is absent.
    records = new ArrayList<Contribution>();
    suggestions = new ArrayList<UserProfile>();
    watchedUsers = new ArrayList<UserProfile>();
    sameCafeVisitedUsers = new ArrayList<UserProfile>();
    awardedUsers = new ArrayList<UserProfile>();

    // total is read first and is not checked against records.size().
    total = object.getInt("total");
    JSONArray list = object.getJSONArray("records");
    for (int i = 0; i < list.length(); i++) {
      records.add(new Contribution(list.getJSONObject(i)));
    }

    // Each of the four option keys is checked on its own; e.g. options {"suggestions":[a]} yields
    // one suggestion and empty watchedUsers, sameCafeVisitedUsers and awardedUsers.
    if (object.has("options")) {
      JSONObject options = object.getJSONObject("options");
      if (options.has("suggestions")) {
        JSONArray suggestionsList = options.getJSONArray("suggestions");
        for (int i = 0; i < suggestionsList.length(); i++) {
          suggestions.add(new UserProfile(suggestionsList.getJSONObject(i)));
        }
      }

      if (options.has("watchedUsers")) {
        JSONArray watchedUserList = options.getJSONArray("watchedUsers");
        for (int i = 0; i < watchedUserList.length(); i++) {
          watchedUsers.add(new UserProfile(watchedUserList.getJSONObject(i)));
        }
      }

      if (options.has("sameCafeVisitedUsers")) {
        JSONArray sameCafeVisitedUserList = options.getJSONArray("sameCafeVisitedUsers");
        for (int i = 0; i < sameCafeVisitedUserList.length(); i++) {
          sameCafeVisitedUsers.add(new UserProfile(sameCafeVisitedUserList.getJSONObject(i)));
        }
      }

      if (options.has("awardedUsers")) {
        JSONArray awardedUserList = options.getJSONArray("awardedUsers");
        for (int i = 0; i < awardedUserList.length(); i++) {
          awardedUsers.add(new UserProfile(awardedUserList.getJSONObject(i)));
        }
      }
    }
  }

  public ArrayList<UserProfile> getAwardedUsers() {
    return awardedUsers;
  }

  public ArrayList<Contribution> getRecords() {
    return records;
  }

  public ArrayList<UserProfile> getSameCafeVisitedUsers() {
    return sameCafeVisitedUsers;
  }

  public ArrayList<UserProfile> getSuggestions() {
    return suggestions;
  }

  public int getTotal() {
    return total;
  }

  public ArrayList<UserProfile> getWatchedUsers() {
    return watchedUsers;
  }
}
