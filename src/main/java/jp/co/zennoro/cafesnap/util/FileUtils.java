/*
 * Writes data to files, either by copying an InputStream to a path or by saving a Bitmap as a JPEG
 * in the app cache directory. Both methods return the written File, or null when writing fails.
 */
package jp.co.zennoro.cafesnap.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static File saveStreamToFile(InputStream input, String path) {
        File file = new File(path);
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];

            int len;
            // Copies in 1 KB chunks until read reports the end of the stream with -1.
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }

            return file;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
                if(output != null)
                    output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static File saveBitmapToCache(Context context, Bitmap bitmap, String fileName) {
        File cacheFile = new File(context.getCacheDir(), fileName);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(cacheFile);
            // Quality 100 is the highest JPEG setting; an existing cache file with the same name
            // is overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            Logger.logError("ERROR: " + e);
            return null;
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cacheFile;
    }
}
