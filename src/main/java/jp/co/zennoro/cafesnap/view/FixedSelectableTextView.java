package jp.co.zennoro.cafesnap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for selectable body text; the screens set its movement method and selectability.
 */
public class FixedSelectableTextView extends TextView {

    public FixedSelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
