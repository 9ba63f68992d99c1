/*
 * Builds a list of CafeCategories from the "records" array of a response, one per element and in
 * array order. The array is required, and its absence or a non-object element makes the
 * constructor throw JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.CafeCategories;

public class NoticePage {
    private List<CafeCategories> records = new ArrayList<>();

    public NoticePage(JSONObject json) throws JSONException{
        JSONArray jsonRecords = json.getJSONArray("records");
        for (int i = 0; i < jsonRecords.length(); i++) {
            JSONObject jsonRecord = jsonRecords.getJSONObject(i);
            records.add(new CafeCategories(jsonRecord));
        }
    }

    public List<CafeCategories> getRecords() {
        return records;
    }
}
