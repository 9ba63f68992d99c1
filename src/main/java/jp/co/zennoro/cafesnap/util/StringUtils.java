package jp.co.zennoro.cafesnap.util;

import android.text.TextUtils;

public final class StringUtils {
	/**
	 * コメント数を表示用の文字列。
	 * @param commentCount コメント数
	 * @return コメント数が0以下のとき：　「コメント」<br>
	 *         コメント数が1以上のとき：「コメント N件」 （　Nはコメント数）
	 */
	public static String formatCommentCount(int commentCount) {
		String commentTitleCount = "コメント";
		if (commentCount > 0) {
			// A count of 3 gives "コメント 3件". Zero or a negative count leaves just "コメント".
			commentTitleCount += " " + commentCount +"件";
		}
		return commentTitleCount;
	}

	public static boolean isDisplayableAwardTitle(String awardTitle) {
		// Besides null and empty, this also rejects the literal string "null" and the title
		// "運営メンバー".
		return !(TextUtils.isEmpty(awardTitle) || "null".equals(awardTitle) || "運営メンバー".equals(awardTitle));
	}
}
