package jp.co.zennoro.cafesnap.view.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Margin of 4dp around every item, so neighbouring cards stand 8dp apart.
 */
public class MarginItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int margin = Math.round(view.getResources().getDisplayMetrics().density * 4);
        outRect.set(margin, margin, margin, margin);
    }
}
