/*
 * Pixel helpers for layout: dp conversion and an estimated ListView height.
 */
package jp.co.zennoro.cafesnap.util;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class ViewUtils {
	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to nearest, e.g. 3dp at density 1.5 gives 4.5 + 0.5
		// = 5px.
		return (int)((float)dp * density + 0.5f);
	}

	/**
	 * リストの先頭要素の高さから、指定個数分の高さを計算する
	 * @param target 対象のListView
	 * @param childCount 計算する要素の個数
	 * @return 指定個数分の高さ（区切り線を含む）
	 */
	public static int measureListHeight(ListView target, int childCount) {
		// 高さ不明時のダミーのViewを作成
		View dummy = target.getAdapter().getView(0, null, target);
		// Item 0 must exist; its unconstrained height stands in for all rows, e.g. 48px rows with
		// a 1px divider over 3 rows give 147.
		dummy.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// 高さ計算
		return dummy.getMeasuredHeight() * childCount + (childCount * target.getDividerHeight());
	}
}
