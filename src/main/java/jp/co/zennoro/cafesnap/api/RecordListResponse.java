/*
 * Parses the "records" array into GroupedItem objects in server order; a missing key or non-object
 * element makes the constructor throw JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.GroupedItem;

public class RecordListResponse {

  private List<GroupedItem> records;

  public RecordListResponse(JSONObject object) throws JSONException {
    records = new ArrayList<GroupedItem>();

    JSONArray list = object.getJSONArray("records");
    for (int i = 0; i < list.length(); i++) {
      // An empty array gives an empty list, and getRecords returns this same list.
      records.add(new GroupedItem(list.getJSONObject(i)));
    }
  }

  public List<GroupedItem> getRecords() {
    return records;
  }
}
