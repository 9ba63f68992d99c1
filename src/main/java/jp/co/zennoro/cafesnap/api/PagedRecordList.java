/*
 * Reads a "total" count and a "records" array, building each record as a FavoriteUserInfo while
 * exposing the list as UserInfo; a missing key makes the constructor throw JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.FavoriteUserInfo;
import jp.co.zennoro.cafesnap.api.model.UserInfo;

public class PagedRecordList {

  private int total;
  private List<UserInfo> records;

  public PagedRecordList(JSONObject object) throws JSONException {
    records = new ArrayList<UserInfo>();

    // Taken as sent; nothing checks it against the number of parsed records.
    total = object.getInt("total");

    JSONArray list = object.getJSONArray("records");
    for (int i = 0; i < list.length(); i++) {
      records.add(new FavoriteUserInfo(list.getJSONObject(i)));
    }
  }

  public List<UserInfo> getRecords() {
    return records;
  }

  public int getTotal() {
    return total;
  }
}
