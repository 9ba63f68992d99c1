/*
 * Parses a shop detail response into one object holding the shop's text, location, favorite state,
 * tags, photos, favorite users, menus, rankings and registering user. The constructor reads every
 * section in a fixed order using only throwing getters, so any missing key or wrong type aborts
 * the whole parse with JSONException. Nested sections go to their own model constructors, while
 * the registering user is assembled field by field into a UserInfo created up front. After
 * construction the getters return the live lists, and only cafeId can change later, through
 * setCafeId.
 */
package jp.co.zennoro.cafesnap.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.CafePhoto;
import jp.co.zennoro.cafesnap.api.model.FavoriteUserInfo;
import jp.co.zennoro.cafesnap.api.model.StoreDetail;
import jp.co.zennoro.cafesnap.api.model.UserInfo;
import jp.co.zennoro.cafesnap.api.model.UserRanking;
import jp.co.zennoro.cafesnap.view.adapter.entities.CategoryItem;

/**
 * 店舗詳細を表します。
 */
public final class ShopDetail implements Serializable {
    private String areaName;
    /**
     * Read from "favoriteStatus"; the initial 0 is always overwritten, because a missing key
     * throws instead of leaving the default.
     */
    private int favoriteStatus = 0;
    private StoreDetail info;
    private String introduction;
    private List<String> tags = new ArrayList<>();
    /**
     * Holds atmosphere photos first, then food photos, each group in array order.
     */
    private List<CafePhoto> images = new ArrayList<>();
    private double latitude;
    private double longitude;
    /**
     * Taken from "userCount", not from the length of favoriteUsers, so the two values are
     * independent.
     */
    private int favoriteCount = 0;
    private List<FavoriteUserInfo> favoriteUsers = new ArrayList<>();
    /**
     * Created here so the constructor can fill it through setters; the field itself is never
     * replaced.
     */
    private UserInfo registeredUser = new UserInfo();
    private List<CategoryItem> menus = new ArrayList<>();
    private ArrayList<UserRanking> rankings = new ArrayList<>();
    private int cafeId;

    public ShopDetail(JSONObject json) throws JSONException {
        introduction = json.getString("introduction");
        areaName = json.getString("areaName");
        // Coordinates come from the keys "lat" and "lng".
        latitude = json.getDouble("lat");
        longitude = json.getDouble("lng");
        favoriteStatus = json.getInt("favoriteStatus");
        // The nested "info" object is parsed entirely by StoreDetail.
        info = new StoreDetail(json.getJSONObject("info"));
        JSONArray tagsArray = json.getJSONArray("tags");
        // Tags are kept as plain strings in array order.
        for (int i = 0; i < tagsArray.length(); i++) {
            tags.add(tagsArray.getString(i));
        }

            //画像取得
        JSONObject imagesObj = json.getJSONObject("images");
        // Both "atmosphere" and "food" arrays must be present inside "images", even when they are
        // empty.
        JSONArray atmosphereArray = imagesObj.getJSONArray("atmosphere");
        for (int i = 0; i < atmosphereArray.length(); i++) {
            CafePhoto photo = new CafePhoto(atmosphereArray.getJSONObject(i));
            images.add(photo);
        }

        JSONArray foodArray = imagesObj.getJSONArray("food");
        for (int i = 0; i < foodArray.length(); i++) {
            CafePhoto photo = new CafePhoto(foodArray.getJSONObject(i));
            images.add(photo);
        }

            // お気に入りユーザー
        JSONObject favoriteUsersObj = json.getJSONObject("favoriteUsers");
        favoriteCount = favoriteUsersObj.getInt("userCount");
        JSONArray users = favoriteUsersObj.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            FavoriteUserInfo userInfo = new FavoriteUserInfo(users.getJSONObject(i));
            favoriteUsers.add(userInfo);
        }

            // メニュー
        JSONArray menusArray = json.getJSONArray("menus");
        for (int i = 0; i < menusArray.length(); i++) {
            CategoryItem item = new CategoryItem(menusArray.getJSONObject(i));
            menus.add(item);
        }

            // ランキングレコード
        JSONArray rankingsArray = json.getJSONArray("rankingRecords");
        for (int i = 0; i < rankingsArray.length(); i++) {
            UserRanking userRanking = new UserRanking(rankingsArray.getJSONObject(i));
            rankings.add(userRanking);
        }

            // 登録ユーザー
        JSONObject registeredUserObj = json.getJSONObject("registeredUser");
        // All five registeredUser keys are read with throwing getters, so each must always be
        // sent.
        registeredUser.setNickname(registeredUserObj.getString("nickname"));
        registeredUser.setUserId(registeredUserObj.getString("id"));
        registeredUser.setUserImage(registeredUserObj.getString("image"));
        registeredUser.setStatus(registeredUserObj.getInt("status"));
        registeredUser.setAwardTitle(registeredUserObj.getString("awardTitle"));
    }

    public String getAreaName() {
        return areaName;
    }

    public int getFavoriteStatus() {
        return favoriteStatus;
    }

    /**
     * cafeId is never read from JSON. It stays 0 until setCafeId is called.
     */
    public int getCafeId() {
        return cafeId;
    }

    public List<CafePhoto> getImages() {
        return images;
    }

    public StoreDetail getInfo() {
        return info;
    }

    public String getIntroduction() {
        return introduction;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public List<CategoryItem> getMenus() {
        return menus;
    }

    public ArrayList<UserRanking> getRankings() {
        return rankings;
    }

    public UserInfo getRegisteredUser() {
        return registeredUser;
    }

    public List<String> getTags() {
        return tags;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public List<FavoriteUserInfo> getFavoriteUsers() {
        return favoriteUsers;
    }

    /**
     * The only writer of cafeId after construction.
     */
    public void setCafeId(int cafeId) {
        this.cafeId = cafeId;
    }
}
