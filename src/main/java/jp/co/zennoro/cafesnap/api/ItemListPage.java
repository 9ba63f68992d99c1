/*
 * Turns a response into a list of FavoriteCafe objects, one per element of "records", each built
 * by FavoriteCafe from its JSON record.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.FavoriteCafe;

/**
 * 店舗一覧ページ
 */
public class ItemListPage {
    private ArrayList<FavoriteCafe> items = new ArrayList<>();

    public ItemListPage(JSONObject json) throws JSONException {
        // レコードがなければ空の一覧のまま
        if (json.isNull("records")) return;
        JSONArray records = json.getJSONArray("records");

        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            items.add(new FavoriteCafe(record));
        }
    }

    public ArrayList<FavoriteCafe> getItems() {
        return items;
    }
}
