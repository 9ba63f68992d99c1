/*
 * Builds a category entry from JSON with a required id and name and an optional categoryName. A
 * JSONException is only printed, so fields not yet read keep their defaults.
 */
package jp.co.zennoro.cafesnap.view.adapter.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryItem implements Serializable {

    private String categoryName;

    private int itemId;

    private String itemName;

    public CategoryItem(JSONObject jsonObject) {
        // If "id" is missing, getInt throws first, so itemId stays 0 and itemName stays null.
        try {
            itemId = jsonObject.getInt("id");
            itemName = jsonObject.getString("name");
            if (jsonObject.has("categoryName")) {
                categoryName = jsonObject.getString("categoryName");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

}
