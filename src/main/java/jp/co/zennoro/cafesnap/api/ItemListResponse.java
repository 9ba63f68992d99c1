/*
 * Parses the "records" array into UserRanking objects in server order; a missing key or non-object
 * element makes the constructor throw JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.UserRanking;

public class ItemListResponse  {

  private ArrayList<UserRanking> records;

  public ItemListResponse(JSONObject object) throws JSONException {
    records = new ArrayList<UserRanking>();

    JSONArray list = object.getJSONArray("records");
    for (int i = 0; i < list.length(); i++) {
      // An empty array gives an empty list; getRecords returns this same list.
      records.add(new UserRanking(list.getJSONObject(i)));
    }
  }

  public ArrayList<UserRanking> getRecords() {
    return records;
  }
}
