/*
 * Reads one page of Contribution records plus the "total" count; both keys are required, so either
 * one missing makes the constructor throw JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.Contribution;

public class ItemPage {

  private int total;
  private List<Contribution> records;

  public ItemPage(JSONObject object) throws JSONException {
    records = new ArrayList<Contribution>();

    // Taken as sent and never compared with records.size(); e.g. total 45 with 20 records is
    // accepted as is.
    total = object.getInt("total");
    JSONArray list = object.getJSONArray("records");
    for (int i = 0; i < list.length(); i++) {
      records.add(new Contribution(list.getJSONObject(i)));
    }
  }

  public List<Contribution> getRecords() {
    return records;
  }

  public int getTotal() {
    return total;
  }
}
