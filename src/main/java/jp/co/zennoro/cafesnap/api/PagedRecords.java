/*
 * Reads a "total" count and a "records" array of Notification objects in server order; a missing
 * key makes the constructor throw JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.Notification;

public final class PagedRecords {

  private int total;
  private List<Notification> records;

  public PagedRecords(JSONObject object) throws JSONException {
    records = new ArrayList<Notification>();

    // Not checked against records.size(); e.g. total 30 with 10 records is accepted as is.
    total = object.getInt("total");
    JSONArray list = object.getJSONArray("records");
    for (int i = 0; i < list.length(); i++) {
      records.add(new Notification(list.getJSONObject(i)));
    }
  }

  public List<Notification> getRecords() {
    return records;
  }

  public int getTotal() {
    return total;
  }
}
