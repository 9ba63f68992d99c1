/*
 * Keeps three most-recent-first histories in the default shared preferences, each stored as a JSON
 * array string: a timeline of viewed cafe IDs, summaries of viewed cafes, and IDs of viewed users.
 * The getters parse the stored string and return an empty list when the key is missing or the JSON
 * cannot be parsed. The writers share one pattern: load the list through a getter, drop any
 * existing copy of the new item, insert it at index 0, trim the list to its limit and write it
 * back with apply().
 */
package jp.co.zennoro.cafesnap.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.zennoro.cafesnap.api.ShopDetail;
import jp.co.zennoro.cafesnap.api.model.CafeSummary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryManager {
    public static ArrayList<Integer> getCafeHistoryIds(Context context) {
        ArrayList<Integer> result = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String cafeHistoryJson = prefs.getString("cafeHistoryTimeline", null);

        if (cafeHistoryJson == null)
            return result;

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(cafeHistoryJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray == null)
            return result;

        // Each element must be an object with an integer "id"; an element that is not is printed
        // and skipped, so the result can be shorter than the stored array.
        for (int i =0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                result.add(jsonObject.getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static ArrayList<CafeSummary> getCafeHistory(Context context) {
        ArrayList<CafeSummary> result = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String cafeHistoryJson = prefs.getString("cafeHistory", null);

        if (cafeHistoryJson == null)
            return result;

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(cafeHistoryJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray == null)
            return result;

        for (int i =0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Each CafeSummary is built from a stored object, which saveCafeHistory writes
                // with the keys id, name and areaName.
                result.add(new CafeSummary(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static ArrayList<String> getUserHistory(Context context) {
        ArrayList<String> result = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String userHistoryJson = prefs.getString("userHistory", null);

        if (userHistoryJson == null)
            return result;

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(userHistoryJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray == null)
            return result;

        for (int i =0; i < jsonArray.length(); i++) {
            // optString turns each element into its string form, so IDs stored as non-strings are
            // still returned as text.
            result.add(jsonArray.optString(i));
        }

        return result;
    }

    /**
     * Both lists are keyed by shopDetail.getCafeId(). The timeline keeps up to 100 entries and the
     * summaries keep up to 10.
     */
    public static void addCafeHistory(ShopDetail shopDetail, Context context) {
        // Save cafe history timeline
        saveCafeHistoryIds(shopDetail.getCafeId(), context);
        // Save cafe history
        saveCafeHistory(shopDetail, context);
    }

    /**
     * Moves id to the front of the timeline. For example, a stored list of [5, 3, 7] with id 3
     * becomes [3, 5, 7].
     */
    private static void saveCafeHistoryIds(int id, Context context) {
        ArrayList<Integer> history = getCafeHistoryIds(context);

        // 既存のIDが存在する場合はそれを消す
        while (history.contains(id)) {
            // indexOf returns an int, so this calls remove(int index) and deletes by position
            // rather than by Integer value; the loop removes every duplicate.
            history.remove(history.indexOf(id));
        }

        // 先頭に追加
        history.add(0, id);
        // 100件までにする
        if (history.size() > 100)
            history.remove(100);

        // Builds the JSON by hand in the form [{"id":3},{"id":5}], the shape getCafeHistoryIds
        // reads back; the ids are ints, so they need no quoting.
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("[");

        Iterator<Integer> iterator = history.iterator();
        while (iterator.hasNext()) {
            jsonBuilder.append("{\"id\":" + iterator.next() + "}");
            if (iterator.hasNext()) {
                jsonBuilder.append(",");
            }
        }
        jsonBuilder.append("]");

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("cafeHistoryTimeline", jsonBuilder.toString())
                .apply();
    }

    private static void saveCafeHistory(ShopDetail shopDetail, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<CafeSummary> history = getCafeHistory(context);

        // ID が同じものは消す
        for (CafeSummary stored : history) {
            // The break is needed because removing from the list inside a for-each loop and then
            // continuing would throw ConcurrentModificationException. Only the first match is
            // removed.
            if (stored.getId() == shopDetail.getCafeId()) {
                history.remove(stored);
                break;
            }
        }

        // 先頭に追加
        try {
            // JSONObject.quote escapes the name and area name; String.valueOf writes a null value
            // as the text "null".
            String json = "{\"id\":" + shopDetail.getCafeId() + ",\"name\":" + JSONObject.quote(String.valueOf(shopDetail.getInfo().getName())) + ",\"areaName\":" + JSONObject.quote(String.valueOf(shopDetail.getAreaName())) + "}";
            CafeSummary summary = new CafeSummary(new JSONObject(json));

            // If building the JSON fails, the old entry has already been removed and no new one is
            // added, so the list shrinks by one.
            history.add(0, summary);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 10件までにする
        if (history.size() > 10)
            history.remove(10);

        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("[");

        Iterator<CafeSummary> iterator = history.iterator();
        while (iterator.hasNext()) {
            CafeSummary summary = iterator.next();
            jsonBuilder.append("{");
            jsonBuilder.append("\"id\":" + summary.getId() + ",");
            jsonBuilder.append("\"name\":" + JSONObject.quote(String.valueOf(summary.getName())) + ",");
            jsonBuilder.append("\"areaName\":" + JSONObject.quote(String.valueOf(summary.getAreaName())));
            jsonBuilder.append("}");
            if (iterator.hasNext()) {
                jsonBuilder.append(",");
            }
        }
        jsonBuilder.append("]");

        prefs
                .edit()
                .putString("cafeHistory", jsonBuilder.toString())
                .apply();
    }

    /**
     * Moves newId to the front of the viewed-user list. For example, a stored list of [a, b, c]
     * with newId b becomes [b, a, c]. Nothing is stored when no user is logged in or when newId is
     * the logged-in user's own ID.
     */
    public static void addUserHistory(String newId, Context context) {
        ArrayList<String> newHistory = new ArrayList<>();

        // This check comes first so that getLoginUser below does not return null; newId must be
        // non-null because equals is called on it.
        if (!LoginStore.isLoggedIn(context))
            return;

        // 自分自身のIDは除外
        if(newId.equals(LoginStore.getLoginUser(context).getUserId()))
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<String> history = getUserHistory(context);

        // 同じIDが含まれていたら、それを最初に消す
        int indexOf = history.indexOf(newId);
        if (indexOf > -1)
            history.remove(indexOf);

        // 同じ ID は消して先頭に追加
        newHistory.add(newId);
        newHistory.addAll(history);

        // 10件までにする
        if (newHistory.size() > 10)
            newHistory.remove(10);

        // A JSONArray built from the list writes the IDs as a JSON array of strings, which
        // getUserHistory reads back with optString.
        JSONArray jsonArray = new JSONArray(newHistory);
        prefs
            .edit()
            .putString("userHistory", jsonArray.toString())
            .apply();
    }

}
