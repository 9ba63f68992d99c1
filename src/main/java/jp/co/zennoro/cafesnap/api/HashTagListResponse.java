/*
 * Parses the "records" array of a response into HashTag objects in server order; a missing key or
 * non-object element makes the constructor throw JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.HashTag;

public final class HashTagListResponse {

  private List<HashTag> records;

  public HashTagListResponse(JSONObject object) throws JSONException {
    records = new ArrayList<HashTag>();

    JSONArray list = object.getJSONArray("records");
    for (int i = 0; i < list.length(); i++) {
      // An empty array gives an empty list, and getRecords hands out this list itself.
      records.add(new HashTag(list.getJSONObject(i)));
    }
  }

  public List<HashTag> getRecords() {
    return records;
  }
}
