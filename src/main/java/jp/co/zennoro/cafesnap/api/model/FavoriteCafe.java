/*
 * Parses one favorite entry from JSON: the cafe id and favorite status are required, while the
 * cafe name, area name and image are optional. The status can be changed afterwards through its
 * setter.
 */
package jp.co.zennoro.cafesnap.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入りに登録されたカフェのモデルクラス
 */
public class FavoriteCafe {
    /**
     * JSON key names read by the constructor; the id key is spelled "cafeID".
     */
    private static String KEY_CAFE_ID = "cafeID";
    private static String KEY_CAFE_NAME = "cafeName";
    private static String KEY_AREA_NAME = "areaName";
    private static String KEY_IMAGE = "image";
    private static String KEY_FAVORITE_STATUS = "favoriteStatus";
    private int cafeId;
    private String cafeName;
    private String areaName;
    private String image;
    private int favoriteStatus;

    /**
     * Throws JSONException when "cafeID" or "favoriteStatus" is absent; absent optional keys leave
     * their fields null.
     */
    public FavoriteCafe(JSONObject jsonObject) throws JSONException {
        cafeId = jsonObject.getInt(KEY_CAFE_ID);
        if (jsonObject.has(KEY_CAFE_NAME)) {
            cafeName = jsonObject.getString(KEY_CAFE_NAME);
        }
        if (jsonObject.has(KEY_AREA_NAME)) {
            areaName = jsonObject.getString(KEY_AREA_NAME);
        }
        if (jsonObject.has(KEY_IMAGE)) {
            image = jsonObject.getString(KEY_IMAGE);
        }
        favoriteStatus = jsonObject.getInt(KEY_FAVORITE_STATUS);
    }

    public String getAreaName() {
        return areaName;
    }

    public int getCafeId() {
        return cafeId;
    }

    public String getCafeName() {
        return cafeName;
    }

    public int getFavoriteStatus() {
        return favoriteStatus;
    }

    public String getImage() {
        return image;
    }

    /**
     * The status is the only value that can change after parsing.
     */
    public void setFavoriteStatus(int favoriteStatus) {
        this.favoriteStatus = favoriteStatus;
    }
}
