/*
 * Turns an age in minutes into a Japanese relative label, falling back to postAt's date after a
 * day.
 */
package jp.co.zennoro.cafesnap.util;

import android.text.format.DateFormat;

import java.util.Date;

public class TimeFormatter {
	public static String formatRelativeTime(int minutesAgo, Date postAt) {
		if (minutesAgo < 60) {
			return minutesAgo + "分前";
		}

		// Integer division: 150 minutes gives 2.
		int hoursAgo = minutesAgo / 60;
		if (hoursAgo < 24) {
			return hoursAgo + "時間前";
		}

		return DateFormat.format("yy/MM/dd", postAt).toString();
	}
}
