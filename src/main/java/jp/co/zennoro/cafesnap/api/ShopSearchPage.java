/*
 * Parses a search response into JsonImageRef objects and a total. It guards with has rather than
 * isNull, so a key present with a JSON null value is still read, and getInt or getJSONArray then
 * throws JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.JsonImageRef;

public class ShopSearchPage {
    private int total = 0;
    private List<JsonImageRef> images = new ArrayList<JsonImageRef>();

    public ShopSearchPage(JSONObject json) throws JSONException {
        if (json.has("total")) {
            total = json.getInt("total");
        }
        if (json.has("records")) {
            JSONArray records = json.getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                images.add(new JsonImageRef(record));
            }

        }
    }

    public List<JsonImageRef> getImages() {
        return images;
    }

    public int getTotal() {
        return total;
    }
}
