/*
 * Parses a paged contribution response, passing each whole record to Contribution and keeping the
 * reported total beside them. Both "total" and "records" are required, and getInt or getJSONArray
 * throws JSONException if either is missing.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.Contribution;

/**
 * 投稿画像一覧
 */
public class ContributionPage {
    private List<Contribution> contributions = new ArrayList<Contribution>();
    /**
     * Taken from the response, not counted from the parsed records.
     */
    private int total;

    public ContributionPage(JSONObject jsonObject) throws JSONException {
        total  = jsonObject.getInt("total");
        JSONArray array = jsonObject.getJSONArray("records");
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);
            contributions.add(new Contribution(record));
        }
    }

    public List<Contribution> getContributions() {
        return contributions;
    }

    public int getTotal() {
        return total;
    }
}
