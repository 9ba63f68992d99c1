/*
 * Shows a user image as a circle sized to the view's width. A path string, a Uri or a resource id
 * all end in a Picasso request that resizes to an imageSize square, centre-crops and applies
 * CircleBitmapTransform; an empty path or Uri falls back to defaultImageResId, and a failed load
 * shows errorImageResId. onMeasure keeps the view square and records its width as imageSize for
 * later loads.
 */
package jp.co.zennoro.cafesnap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import jp.co.zennoro.cafesnap.R;

/**
 * 円形表示のユーザーイメージView
 */
public class CircleUserImageView extends AppCompatImageView {

	/**
	 * Pixel size requested from Picasso; stays 100 until a measure with nonzero width, so loads
	 * started before layout are resized to 100x100.
	 */
	private int imageSize = 100;

	private int errorImageResId;

	private int defaultImageResId;

	public CircleUserImageView(Context context) {
		super(context);
		init();
	}

	public CircleUserImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Error and fallback start as the same round placeholder until a caller overrides them.
		setErrorImageResId(R.drawable.user_no_image_circle);
		setDefaultImageResId(R.drawable.user_no_image_circle);
	}

	public void loadImage(Uri imageUri) {
		// Dropping Picasso's cached copy first makes a changed file at the same Uri load afresh.
		Picasso.get().invalidate(imageUri);
		setImageURI(imageUri);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height is forced to the measured width, keeping the view square whatever height the
		// layout gave.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
		if (getMeasuredWidth() != 0) imageSize = getMeasuredWidth();
	}

	/**
	 * エラー時の画像ID
	 */
	public void setErrorImageResId(int errorImageResId) {
		this.errorImageResId = errorImageResId;
	}

	/**
	 * パスがない場合の画像ID
	 */
	public void setDefaultImageResId(int defaultImageResId) {
		this.defaultImageResId = defaultImageResId;
	}

	public void setImagePath(String imagePath) {
		if (TextUtils.isEmpty(imagePath)) {
			setImageResource(defaultImageResId);
		} else {
			RequestCreator requestCreator = Picasso.get().load(imagePath);
			requestCreator.error(errorImageResId);
			requestCreator.resize(imageSize, imageSize);
			requestCreator.centerCrop();
			requestCreator.transform(new CircleBitmapTransform());
			requestCreator.into(this);
		}
	}

	/**
	 * Overridden so resource images also go through Picasso and are cut into a circle rather than
	 * set directly.
	 */
	@Override
	public void setImageResource(int resId) {
		RequestCreator requestCreator = Picasso.get().load(resId);
		requestCreator.error(errorImageResId);
		requestCreator.resize(imageSize, imageSize);
		requestCreator.centerCrop();
		requestCreator.transform(new CircleBitmapTransform());
		requestCreator.into(this);
	}

	@Override
	public void setImageURI(Uri imageUri) {
		if (TextUtils.isEmpty(imageUri.getPath())) {
			setImageResource(defaultImageResId);
		} else {
			RequestCreator requestCreator = Picasso.get().load(imageUri);
			requestCreator.error(errorImageResId);
			requestCreator.resize(imageSize, imageSize);
			requestCreator.centerCrop();
			requestCreator.transform(new CircleBitmapTransform());
			requestCreator.into(this);
		}
	}

	/**
	 * 円形にトリミング処理
	 */
	class CircleBitmapTransform implements Transformation {

		@Override
		public Bitmap transform(Bitmap bitmap) {
			// Centre square crop: a 300x200 bitmap gives size 200 taken from x 50, y 0.
			int centeredSize = Math.min(bitmap.getWidth(), bitmap.getHeight());

			// ビットマップの中央から正方形の領域を切り出す。
			Bitmap centered = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - centeredSize) / 2 , (bitmap.getHeight() - centeredSize) / 2 , centeredSize , centeredSize );
			// Picasso expects the input recycled when a different bitmap is returned; createBitmap
			// can hand back the source itself for a full-size crop, which must not be recycled.
			if (centered != bitmap) {
				bitmap.recycle();
			}

			// Circle用のビットマップ画像を作成
			Bitmap circle  = Bitmap.createBitmap(centeredSize, centeredSize, bitmap.getConfig());

			// Bitmapに描画するためのCanvasを取得します。
			Canvas canvas = new Canvas(circle);

			// Circleに描画されるペイントを生成し、反映します。
			Paint paint = new Paint();
			paint.setShader(new BitmapShader(centered, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			paint.setAntiAlias(true);

			// Canvasに対して円形を描画。
			float radius = centeredSize / 2f;
			// The antialiased circle of radius size/2 centred at (radius, radius) touches all four
			// edges of the square.
			canvas.drawCircle(radius, radius, radius, paint);

			// 切り出したビットマップのリサイクルを行う
			centered.recycle();

			return circle;
		}

		@Override
		public String key() {
			// Picasso folds this into its cache key, so a constant value lets circular results be
			// cached and reused.
			return "circle";
		}
	}
}
