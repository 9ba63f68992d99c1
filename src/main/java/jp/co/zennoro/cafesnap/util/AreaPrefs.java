/*
 * Reads the selected area ID from the private "areas" preferences file, returning 0 when no area
 * has been stored.
 */
package jp.co.zennoro.cafesnap.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class AreaPrefs {
    public static int getSelectedAreaId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("areas", Context.MODE_PRIVATE);
        return preferences.getInt("selected_area_id", 0);
    }
}
