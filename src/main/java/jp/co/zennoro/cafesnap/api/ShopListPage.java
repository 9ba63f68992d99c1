/*
 * Parses a notice list response into ActivityItem objects and a total. Both keys are optional: an
 * absent or null "total" leaves 0, and an absent or null "records" leaves the list empty, so a
 * bare {} parses without error.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.ActivityItem;

/**
 * 個人のお知らせ一覧を取得する時のJSONObjectパーサ
 */
public class ShopListPage {
    private ArrayList<ActivityItem> notices = new ArrayList<ActivityItem>();
    private int total;

    public ShopListPage(JSONObject json) throws JSONException {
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

    public ArrayList<ActivityItem> getNotices() {
        return notices;
    }

    public int getTotal() {
        return total;
    }
}
