/*
 * Parses the full store detail JSON into a serializable record of strings plus one recruiting
 * flag, exposed only through getters. Name and furigana are required. Every other field is read
 * only when its value is present and not JSON null, so absent data leaves the field null, or false
 * for the recruiting flag.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店舗詳細のモデルクラス
 */
public class StoreDetail implements Serializable {
    private String name;
    private String furigana;
    /**
     * Every string field below stays null unless the JSON supplies a non-null value for its key.
     */
    private String address;
    private String category;
    private String recommendMenu;
    private String station;
    private String tel;
    private String homepage;
    private String openingHours;
    private String seat;
    private String holiday;
    private String breakPrice;
    private String dayPrice;
    private String nightPrice;
    private String note;
    private String recommendTime;
    private String onlineShop;
    private String recruitPageUrl;
    /**
     * Stays false when the "isRecruiting" value is missing or null.
     */
    private boolean isRecruiting;
    /**
     * displayTags is kept as a single string as delivered; no splitting is done here.
     */
    private String displayTags;

    /**
     * getString throws JSONException when "name" or "furigana" is missing, which aborts the whole
     * parse.
     */
    public StoreDetail(JSONObject jsonObject) throws JSONException {
        name = jsonObject.getString("name");
        furigana = jsonObject.getString("furigana");

        // In org.json, isNull is true both for a missing key and for an explicit null, so this one
        // check covers both cases without a separate has test.
        if (!jsonObject.isNull("address")) {
            address = jsonObject.getString("address");
        }
        if (!jsonObject.isNull("category")) {
            category = jsonObject.getString("category");
        }
        if (!jsonObject.isNull("recommendMenu")) {
            recommendMenu = jsonObject.getString("recommendMenu");
        }
        if (!jsonObject.isNull("station")) {
            station = jsonObject.getString("station");
        }
        if (!jsonObject.isNull("tel")) {
            tel = jsonObject.getString("tel");
        }
        // Prices stay strings as sent; nothing here parses them as numbers.
        if (!jsonObject.isNull("breakPrice")) {
            breakPrice = jsonObject.getString("breakPrice");
        }
        if (!jsonObject.isNull("dayPrice")) {
            dayPrice = jsonObject.getString("dayPrice");
        }
        if (!jsonObject.isNull("nightPrice")) {
            nightPrice = jsonObject.getString("nightPrice");
        }
        // The key is spelled "openinghours" in lowercase, the same as in the summary model.
        if (!jsonObject.isNull("openinghours")) {
            openingHours = jsonObject.getString("openinghours");
        }
        if (!jsonObject.isNull("holiday")) {
            holiday = jsonObject.getString("holiday");
        }
        if (!jsonObject.isNull("recommendTime")) {
            recommendTime = jsonObject.getString("recommendTime");
        }
        if (!jsonObject.isNull("seat")) {
            seat = jsonObject.getString("seat");
        }
        // homepage, onlineShop and recruitPageUrl hold whatever string the server sends; they are
        // not checked as URLs here.
        if (!jsonObject.isNull("homepage")) {
            homepage = jsonObject.getString("homepage");
        }
        if (!jsonObject.isNull("onlineShop")) {
            onlineShop = jsonObject.getString("onlineShop");
        }
        if (!jsonObject.isNull("note")) {
            note = jsonObject.getString("note");
        }
        if (!jsonObject.isNull("menu")) {
            jsonObject.getString("menu");
        }
        if (!jsonObject.isNull("displayTags")) {
            displayTags = jsonObject.getString("displayTags");
        }
        // getBoolean accepts a JSON boolean and also the strings "true" and "false" in any case;
        // any other value throws JSONException.
        if (!jsonObject.isNull("isRecruiting")) {
            isRecruiting = jsonObject.getBoolean("isRecruiting");
        }
        if (!jsonObject.isNull("recruitPageUrl")) {
            recruitPageUrl = jsonObject.getString("recruitPageUrl");
        }
    }

    /**
     * Any getter except getName and getFurigana may return null.
     */
    public String getAddress() {
        return address;
    }

    public String getBreakPrice() {
        return breakPrice;
    }

    public String getCategory() {
        return category;
    }

    public String getDayPrice() {
        return dayPrice;
    }

    public String getDisplayTags() {
        return displayTags;
    }

    public String getFurigana() {
        return furigana;
    }

    public String getHoliday() {
        return holiday;
    }

    public String getHomepage() {
        return homepage;
    }

    public String getName() {
        return name;
    }

    public String getNightPrice() {
        return nightPrice;
    }

    public String getNote() {
        return note;
    }

    public String getOnlineShop() {
        return onlineShop;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public String getRecommendMenu() {
        return recommendMenu;
    }

    public String getRecommendTime() {
        return recommendTime;
    }

    public String getRecruitPageUrl() {
        return recruitPageUrl;
    }

    public boolean isRecruiting() {
        return isRecruiting;
    }

    public String getSeat() {
        return seat;
    }

    public String getStation() {
        return station;
    }

    public String getTel() {
        return tel;
    }
}
