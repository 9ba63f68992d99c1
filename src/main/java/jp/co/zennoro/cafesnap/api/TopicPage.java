/*
 * Parses a topic response into CafeSummary objects, one per "records" element, along with the
 * reported total. Both keys are required here, and a missing one makes the constructor throw
 * JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.CafeSummary;

public final class TopicPage {
    private List<CafeSummary> cafes = new ArrayList<CafeSummary>();
    private int total;

    public TopicPage(JSONObject jsonObject) throws JSONException {
        total  = jsonObject.getInt("total");
        JSONArray array = jsonObject.getJSONArray("records");
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);
            cafes.add(new CafeSummary(record));
        }
    }

    public List<CafeSummary> getCafes() {
        return cafes;
    }

    public int getTotal() {
        return total;
    }
}
