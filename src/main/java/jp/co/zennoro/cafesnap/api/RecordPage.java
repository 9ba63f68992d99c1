/*
 * Reads a "total" count and a "records" array of CafeComment objects in server order; either key
 * missing makes the constructor throw JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.CafeComment;

public class RecordPage {

  private int total;
  private List<CafeComment> records;

  public RecordPage(JSONObject object) throws JSONException {
    records = new ArrayList<CafeComment>();

    // Stored as sent and never checked against records.size().
    total = object.getInt("total");
    JSONArray list = object.getJSONArray("records");
    for (int i = 0; i < list.length(); i++) {
      records.add(new CafeComment(list.getJSONObject(i)));
    }
  }

  public List<CafeComment> getRecords() {
    return records;
  }

  public int getTotal() {
    return total;
  }
}
