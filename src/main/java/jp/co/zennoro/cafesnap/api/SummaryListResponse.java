package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.CountedItem;

/**
 * Only "records" is read, as CountedItem entries in server order. A missing key throws
 * JSONException.
 */
public class SummaryListResponse {

  private List<CountedItem> records;

  public SummaryListResponse(JSONObject object) throws JSONException {
    records = new ArrayList<CountedItem>();

    JSONArray list = object.getJSONArray("records");
    for (int i = 0; i < list.length(); i++) {
      records.add(new CountedItem(list.getJSONObject(i)));
    }
  }

  public List<CountedItem> getRecords() {
    return records;
  }
}
