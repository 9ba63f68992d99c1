/*
 * Wraps a response whose "records" array becomes ContributionRanking objects in server order; a
 * missing "records" key or a non-object element makes the constructor throw JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.ContributionRanking;

public class ContributionList {

  private ArrayList<ContributionRanking> records;

  public ContributionList(JSONObject object) throws JSONException {
    records = new ArrayList<ContributionRanking>();

    JSONArray list = object.getJSONArray("records");
    for (int i = 0; i < list.length(); i++) {
      // An empty array yields an empty list; getRecords returns this list itself, so changes made
      // by callers show here too.
      ContributionRanking contributionRanking = new ContributionRanking(list.getJSONObject(i));
      records.add(contributionRanking);
    }
  }

  public ArrayList<ContributionRanking> getRecords() {
    return records;
  }
}
