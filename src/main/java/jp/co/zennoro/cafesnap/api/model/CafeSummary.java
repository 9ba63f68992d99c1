/*
 * Parses a cafe summary JSON object into a serializable model. Id, name and area name are
 * required, while opening hours, holiday, favorite status and count, coordinates, tags and image
 * paths are optional. Tags and images are copied in array order into lists that start empty. Only
 * the favorite status and count can be changed later through setters; everything else stays as
 * parsed.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * カフェの概要のモデルクラス
 */
public class CafeSummary implements Serializable {
    private int id;
    private String name;
    private String areaName;
    private int favoriteStatus;
    private int favoriteCount;
    private String holiday;
    private String openingHours;
    /**
     * Starts empty and stays empty when the JSON has no "images" key; getImages returns this same
     * list, not a copy.
     */
    private List<String> images = new ArrayList<String>();
    private double lat;
    private double lng;
    private List<String> tags = new ArrayList<String>();

    /**
     * getInt and getString throw JSONException when "id", "name" or "areaName" is missing, so a
     * summary is never built without them.
     */
    public CafeSummary(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getInt("id");
        name = jsonObject.getString("name");
        areaName = jsonObject.getString("areaName");
        // The key is read in lowercase, "openinghours", unlike the field name.
        if (jsonObject.has("openinghours")) {
            openingHours = jsonObject.getString("openinghours");
        }
        if (jsonObject.has("holiday")) {
            holiday = jsonObject.getString("holiday");
        }
        if (jsonObject.has("favoriteStatus")) {
            favoriteStatus = jsonObject.getInt("favoriteStatus");
        }
        if (jsonObject.has("length")) {
            jsonObject.getInt("length");
        }
        // A missing or JSON null coordinate leaves the value at 0.0.
        if (jsonObject.has("lat") && !jsonObject.isNull("lat")) {
            lat = jsonObject.getDouble("lat");
        }
        if (jsonObject.has("lng") && !jsonObject.isNull("lng")) {
            lng = jsonObject.getDouble("lng");
        }
        if (jsonObject.has("tags")) {
            JSONArray tagArray = jsonObject.getJSONArray("tags");
            for (int i = 0; i < tagArray.length(); i++) {
                tags.add(tagArray.getString(i));
            }
        }
        if (jsonObject.has("images")) {
            JSONArray imageArray = jsonObject.getJSONArray("images");
            for (int i = 0; i < imageArray.length(); i++) {
                images.add(imageArray.getString(i));
            }
        }
        if (jsonObject.has("favoriteCount")) {
            favoriteCount = jsonObject.getInt("favoriteCount");
        }
    }

    public String getAreaName() {
        return areaName;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public int getFavoriteStatus() {
        return favoriteStatus;
    }

    public String getHoliday() {
        return holiday;
    }

    public List<String> getImages() {
        return images;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    /**
     * Only the favorite count and status have setters; every other field keeps its parsed value.
     */
    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public void setFavoriteStatus(int favoriteStatus) {
        this.favoriteStatus = favoriteStatus;
    }
}
