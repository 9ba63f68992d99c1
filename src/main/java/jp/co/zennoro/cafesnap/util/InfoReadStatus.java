/*
 * Tracks which info IDs exist and which ones the user has read or been shown, as four string sets
 * in the private "informations" preferences file: official IDs, personal IDs, read IDs and shown
 * IDs. The save methods replace the official or personal set with the IDs of the latest list,
 * while the mark methods only add to the read or shown set. An ID counts as unread or unshown when
 * it is in the official or personal set but not in the read or shown set, so read IDs that have
 * since left the list do not affect the counts.
 */
package jp.co.zennoro.cafesnap.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.zennoro.cafesnap.api.model.ActivityItem;

public class InfoReadStatus {
    /**
     * For example, official IDs {1, 2, 3} with read IDs {2} give a count of 2. An empty default
     * set is used when a key is absent, so with nothing stored the count is 0.
     */
    public static int countUnreadOfficialInfos(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("informations", Context.MODE_PRIVATE);
        Set<String> readIds = sharedPref.getStringSet("already_read_info_ids", new HashSet<String>());
        Set<String> oficialIds = sharedPref.getStringSet("official_info_ids", new HashSet<String>());

        int count=0;
        for (String s: oficialIds) {
            if (!readIds.contains(s)) count++;
        }
        return count;
    }

    public static int countUnreadPersonalInfos(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("informations", Context.MODE_PRIVATE);
        Set<String> readIds = sharedPref.getStringSet("already_read_info_ids", new HashSet<String>());
        Set<String> pertonalIds = sharedPref.getStringSet("personal_info_ids", new HashSet<String>());

        int count=0;
        for (String s: pertonalIds) {
            if (!readIds.contains(s)) count++;
        }
        return count;
    }

    /**
     * Counts the same way as the unread methods, but against the shown set that markInfosShown
     * fills, so an info can be shown and still be unread.
     */
    public static int countUnshownOfficialInfos(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("informations", Context.MODE_PRIVATE);
        Set<String> showedIds = sharedPref.getStringSet("showed_info_ids", new HashSet<String>());
        Set<String> oficialIds = sharedPref.getStringSet("official_info_ids", new HashSet<String>());

        int count=0;
        for (String s: oficialIds) {
            if (!showedIds.contains(s)) count++;
        }
        return count;
    }

    public static int countUnshownPersonalInfos(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("informations", Context.MODE_PRIVATE);
        Set<String> showedIds = sharedPref.getStringSet("showed_info_ids", new HashSet<String>());
        Set<String> pertonalIds = sharedPref.getStringSet("personal_info_ids", new HashSet<String>());

        int count=0;
        for (String s: pertonalIds) {
            if (!showedIds.contains(s)) count++;
        }
        return count;
    }

    /**
     * Returns true only after markInfoRead has stored this exact ID string.
     */
    public static boolean isInfoRead(Context context, String infoId) {
        SharedPreferences sharedPref = context.getSharedPreferences("informations", Context.MODE_PRIVATE);
        Set<String> readIds = sharedPref.getStringSet("already_read_info_ids", new HashSet<String>());
        return readIds.contains(infoId);
    }

    public static void markInfoRead(Context context, String newReadId) {
        SharedPreferences sharedPref = context.getSharedPreferences("informations", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> readIds = sharedPref.getStringSet("already_read_info_ids", new HashSet<String>());

        // The set returned by getStringSet must not be modified, so its contents are copied into a
        // new set before the ID is added and the set is written back.
        Set<String> newIdSet = new HashSet<>();
        for(String id : readIds) {
            newIdSet.add(id);
        }
        newIdSet.add(newReadId);

        editor.putStringSet("already_read_info_ids", newIdSet);
        editor.apply();
    }

    public static void markInfosShown(Context context, List<ActivityItem> infos) {
        SharedPreferences sharedPref = context.getSharedPreferences("informations", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> showedIds = sharedPref.getStringSet("showed_info_ids", new HashSet<String>());

        Set<String> newIdSet = new HashSet<>();
        for(String id : showedIds) {
            newIdSet.add(id);
        }

        // Adding an ID that is already present changes nothing, since the target is a set.
        for(ActivityItem info : infos) {
            newIdSet.add(info.getId());
        }

        editor.putStringSet("showed_info_ids", newIdSet);
        editor.apply();
    }

    public static void saveOfficialInfoIds(Context context, List<ActivityItem> infos) {
        SharedPreferences sharedPref = context.getSharedPreferences("informations", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The HashSet drops duplicate IDs; an empty list stores an empty set, which clears the
        // official IDs.
        Set<String> ids = new HashSet<>();
        for(ActivityItem info : infos) {
            ids.add(info.getId());
        }

        editor.putStringSet("official_info_ids", ids);
        editor.apply();
    }

    public static void savePersonalInfoIds(Context context, List<ActivityItem> infos) {
        SharedPreferences sharedPref = context.getSharedPreferences("informations", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        Set<String> ids = new HashSet<>();
        for(ActivityItem info : infos) {
            ids.add(info.getId());
        }

        editor.putStringSet("personal_info_ids", ids);
        editor.apply();
    }

}
