/*
 * Shows a grid with no vertical scrollbar that never runs GridView's own touch handling, so it
 * never scrolls by touch.
 */
package jp.co.zennoro.cafesnap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class StaticGridView extends GridView {

    public StaticGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_MOVE){
            // Move events are reported as handled, and all other events return false.
            return true;
        }
        return false;
    }
}
