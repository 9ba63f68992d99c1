// Stand-in for Android-Image-Cropper's crop screen, with no UI: in onCreate it centre-crops the
// picked image to the fixed aspect ratio and minimum size, writes JPEG to the output uri, and returns.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The source is decoded through the content resolver (or the file); the result is RESULT_OK with a
 * CropImage.ActivityResult, or result code 204 with the error. No output uri means a cache file.
 */
public class CropImageActivity extends Activity {
    private static final int MAX_DECODE_SIZE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri source = in.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Uri output = in.getParcelableExtra(CropImage.EXTRA_OUTPUT_URI);
        try {
            if (source == null) {
                throw new IOException("no source image uri");
            }
            if (output == null) {
                output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
            }
            // Unlike the library, where the user frames the crop area in a crop window, this stub
            // takes the largest centred area of the ratio: a 2000x1500 decode at 1:1 gives its
            // 1500x1500 centre.
            Bitmap cropped = crop(decode(source),
                    in.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false),
                    in.getIntExtra(CropImage.EXTRA_ASPECT_X, 1), in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1),
                    in.getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0), in.getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0));
            OutputStream out = open(output);
            try {
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("JPEG encoding failed");
                }
            } finally {
                out.close();
            }
            finishWith(RESULT_OK, new CropImage.ActivityResult(source, output, null));
        } catch (Exception e) {
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new CropImage.ActivityResult(source, null, e));
        }
    }

    private void finishWith(int resultCode, CropImage.ActivityResult result) {
        setResult(resultCode, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        finish();
    }

    private Bitmap decode(Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = read(source);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        in = read(source);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) {
                throw new IOException("cannot decode image: " + source);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

    private static Bitmap crop(Bitmap bitmap, boolean fixAspectRatio, int aspectX, int aspectY, int minWidth, int minHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (fixAspectRatio) {
            if ((long) width * aspectY > (long) height * aspectX) {
                cropWidth = Math.max(1, (int) ((long) height * aspectX / aspectY));
            } else {
                cropHeight = Math.max(1, (int) ((long) width * aspectY / aspectX));
            }
        }
        Bitmap result = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        // Where the library only keeps the crop window from shrinking below the minimum size, this
        // stub scales a smaller crop up: 400x300 with minimum width 800 gives scale 2 and an
        // 800x600 result.
        float scale = Math.max(1f, Math.max((float) minWidth / cropWidth, (float) minHeight / cropHeight));
        if (scale > 1f) {
            result = Bitmap.createScaledBitmap(result, Math.round(cropWidth * scale), Math.round(cropHeight * scale), true);
        }
        return result;
    }

    private InputStream read(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    private OutputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("cannot open " + uri);
        }
        return out;
    }
}
