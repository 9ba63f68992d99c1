/*
 * Draws a line below each child of a RecyclerView. getItemOffsets reserves height pixels under
 * every item, and onDraw paints a rectangle of that height into the reserved gap, spanning the
 * list's width inside its horizontal padding.
 */
package jp.co.zennoro.cafesnap.view.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Thin grey line under every row of a vertical list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();

    private final int height;

    /**
     * The height is half a dp, rounded. Density 3 gives round(1.5) = 2 px, while density 0.75
     * gives 0, which is raised to 1.
     */
    public DividerItemDecoration(Context context) {
        paint.setColor(0x1F000000);
        // One pixel at least, so the line shows on low densities too.
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density * 0.5f));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The rectangle starts at the child's bottom edge, where the reserved gap begins.
            int top = child.getBottom();
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
