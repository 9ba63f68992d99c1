/*
 * Parses a category item response by passing each element of the required "records" array to
 * CategoryItem, keeping the results in array order. A missing array makes the constructor throw
 * JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.view.adapter.entities.CategoryItem;

/**
 * カテゴリアイテム一覧を取得する時のJSONパーサ
 */
public class MenuPage {
    private ArrayList<CategoryItem> menus = new ArrayList<CategoryItem>();

    public MenuPage(JSONObject json) throws JSONException {
        JSONArray menuRecords = json.getJSONArray("records");
        for (int i = 0; i<menuRecords.length(); i++) {
            menus.add(new CategoryItem(menuRecords.getJSONObject(i)));
        }
    }

    public ArrayList<CategoryItem> getMenus() {
        return menus;
    }
}
