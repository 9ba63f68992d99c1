/*
 * Wraps a single ActivityItem built from the whole response object, without reading any envelope
 * keys first.
 */
package jp.co.zennoro.cafesnap.api;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.ActivityItem;

public class ShopWrapper {
    private ActivityItem notice;

    public ShopWrapper(JSONObject json) throws JSONException {
        notice = new ActivityItem(json);
    }

    public ActivityItem getNotice() {
        return notice;
    }
}
