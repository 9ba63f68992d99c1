package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.Cafe;

/**
 * One page of cafes in server order. A missing "total" or "records" throws JSONException.
 */
public final class SummaryPage {

  private int total;
  private List<Cafe> records;

  public SummaryPage(JSONObject object) throws JSONException {
    records = new ArrayList<Cafe>();

    total = object.getInt("total");
    JSONArray list = object.getJSONArray("records");
    for (int i = 0; i < list.length(); i++) {
      records.add(new Cafe(list.getJSONObject(i)));
    }
  }

  public List<Cafe> getRecords() {
    return records;
  }

  public int getTotal() {
    return total;
  }
}
