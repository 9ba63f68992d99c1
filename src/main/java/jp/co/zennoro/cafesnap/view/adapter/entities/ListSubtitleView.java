/*
 * Shows text at a fixed 12sp, set after the superclass constructor so it overrides any text size
 * from XML.
 */
package jp.co.zennoro.cafesnap.view.adapter.entities;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class ListSubtitleView extends AppCompatTextView {

    public ListSubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context, attrs, 0);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyle) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    }
}
