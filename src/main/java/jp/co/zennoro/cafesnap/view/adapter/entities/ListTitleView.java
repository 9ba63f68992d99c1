/*
 * Shows text in black at a fixed 14sp, applied after the superclass constructor so it overrides
 * the XML color and size.
 */
package jp.co.zennoro.cafesnap.view.adapter.entities;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class ListTitleView extends AppCompatTextView {

    public ListTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context, attrs, 0);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyle) {
        setTextColor(getResources().getColor(android.R.color.black));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }
}
