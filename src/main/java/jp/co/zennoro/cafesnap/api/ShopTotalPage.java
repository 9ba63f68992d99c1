/*
 * Builds ActivityItem objects from "records" and reads "total", treating each key as optional.
 * When isNull reports a key absent or null, the count stays 0 or the list stays empty. Each record
 * is passed whole to ActivityItem.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.ActivityItem;

public class ShopTotalPage {
    private List<ActivityItem> notices = new ArrayList<ActivityItem>();
    private int total;

    public ShopTotalPage(JSONObject json) throws JSONException {
        if (!json.isNull("total")) {
            total = json.getInt("total");
        }
        if (!json.isNull("records")) {
            JSONArray records = json.getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                JSONObject item = records.getJSONObject(i);
                notices.add(new ActivityItem(item));
            }
        }
    }

    public List<ActivityItem> getNotices() {
        return notices;
    }

    public int getTotal() {
        return total;
    }
}
