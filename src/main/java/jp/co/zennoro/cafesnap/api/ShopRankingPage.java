/*
 * Parses a ranking response into CafeDetail objects and a total, in the same way as RankingPage.
 * "total" falls back to 0 when absent or null, and "records" is required, with getJSONArray
 * throwing JSONException without it.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.CafeDetail;

public class ShopRankingPage {
    private ArrayList<CafeDetail> cafes = new ArrayList<CafeDetail>();
    private int total;

    public ShopRankingPage(JSONObject json) throws JSONException {
        if (!json.isNull("total")) {
            total = json.getInt("total");
        }
        JSONArray records = json.getJSONArray("records");
        if (records != null) {
            for (int i = 0; i < records.length(); i++) {
                cafes.add(new CafeDetail(records.getJSONObject(i)));
            }
        }
    }

    public ArrayList<CafeDetail> getCafes() {
        return cafes;
    }

    public int getTotal() {
        return total;
    }
}
