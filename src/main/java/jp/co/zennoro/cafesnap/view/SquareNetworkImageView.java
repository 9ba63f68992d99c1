/*
 * Shows a network image as a square whose height follows its width, fades each loaded bitmap in,
 * and sets placeholder and error images in both constructors.
 */
package jp.co.zennoro.cafesnap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

import jp.co.zennoro.cafesnap.R;

public class SquareNetworkImageView extends NetworkImageView {

    public SquareNetworkImageView(Context context) {
        super(context);
        setDefaultImageResId(R.drawable.blank_image);
        setErrorImageResId(R.drawable.error_image);
    }

    public SquareNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultImageResId(R.drawable.blank_image);
        setErrorImageResId(R.drawable.error_image);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Passing the width spec as the height spec makes the view measure its height the same as
        // its width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        // Layer 0 is transparent and layer 1 is the bitmap, so startTransition fades the image in
        // over 800 ms.
        final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                new ColorDrawable(android.graphics.Color.TRANSPARENT),
                new BitmapDrawable(getContext().getResources(), bm)
        });
        setImageDrawable(td);
        td.startTransition(800);
    }
}
