/*
 * Compares the installed version code with one saved in the "version" preferences to detect an app
 * upgrade.
 */
package jp.co.zennoro.cafesnap.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * バージョン管理
 */
public final class VersionManager {

	/**
	 * バージョン更新したか
	 * @return true:バージョン更新した false:してない　または　初期インストール時（一回も起動してない時）
	 */
	public static boolean hasVersionUpgraded(Context context) {
		int lastVersion = AppInfo.getVersionCode(context);
		SharedPreferences pref = context.getSharedPreferences("version", Context.MODE_PRIVATE);
		// Unsaved reads as 1, and a saved 1 is excluded too, so a first launch never counts; e.g.
		// saved 5 with installed 7 returns true.
		int savedVersion = pref.getInt("version.code", 1);

		// 現在のバージョンより保存しているバージョンが小さく、かつ1ではない場合は更新
		return lastVersion > savedVersion && savedVersion != 1;
	}

	public static void saveVersionCode(Context context, int version) {
		SharedPreferences pref = context.getSharedPreferences("version", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("version.code", version);
		editor.apply();
	}
}
