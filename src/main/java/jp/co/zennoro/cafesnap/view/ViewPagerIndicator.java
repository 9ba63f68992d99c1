/*
 * Shows a row of centered radio-button dots, one per page, with exactly one dot marked to show the
 * current page.
 */
package jp.co.zennoro.cafesnap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.zennoro.cafesnap.R;

public class ViewPagerIndicator extends RadioGroup {

    private int count;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(RadioGroup.HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * The dots can't be focused or clicked, so only setCurrentPosition changes which one is
     * marked.
     */
    public void setCount(int count){
        this.count = count;

        removeAllViews();
        for (int i = 0; i < count; i++){
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setFocusable(false);
            radioButton.setClickable(false);
            radioButton.setButtonDrawable(R.drawable.indicator);
            addView(radioButton);
        }

        // Passing -1 selects the first dot, or none when count is 0.
        setCurrentPosition(-1);
    }

    /**
     * Out-of-range positions are clamped: with count 3, position 5 becomes 2 and -1 becomes 0.
     * With count 0 nothing is checked. RadioGroup unchecks the previously marked dot.
     */
    public void setCurrentPosition(int position) {
        if (position >= count) {
            position =  count - 1;
        }

        if (position < 0) {
            // set position to 0 unless there's no child view
            position = (count > 0) ? 0 : -1;
        }

        if (position >= 0 && position < count) {
            ((RadioButton)getChildAt(position)).setChecked(true);
        }
    }
}
