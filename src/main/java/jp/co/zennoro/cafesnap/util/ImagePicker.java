/*
 * Launches image sources and routes their results back. startGallery and startCamera start
 * activities for result using private request codes, and the host Activity must pass its
 * onActivityResult arguments to handleImagePickResult, which hands the image Uri to an
 * ImagePickCallback. startCrop opens the crop library's square crop screen, and handleCropResult
 * reports that screen's outcome to a CropCallback. The camera writes to one fixed file in
 * app-specific external storage, so each new photo replaces the previous one.
 */
package jp.co.zennoro.cafesnap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

public final class ImagePicker {

    /**
     * These request codes tie results back to startGallery and startCamera; handleImagePickResult
     * ignores any other code.
     */
    private static final int ACTIVITY_INTENT_LAUNCH_PICK_IMAGE = 9726;
    private static final int ACTIVITY_INTENT_LAUNCH_PICK_CAMERA = 9724;

    public static String cameraPhotoFileName = "camera_photo.jpg";
    public static String cropImageFileName = "crop_image.jpg";

    public static Uri getCameraImageUri(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "image");
        File outputFile = new File(dir, cameraPhotoFileName);

        if (!outputFile.exists()) {
            try {
                // mkdir creates only the final "image" directory, which is enough because its
                // parent is the app's own external files directory.
                outputFile.getParentFile().mkdir();
                outputFile.createNewFile();
            } catch (IOException ie) {
                ie.printStackTrace();
                return null;
            }
        }

        // The camera app gets a content Uri rather than a file path; the authority string must
        // match a FileProvider declared in the app manifest.
        return FileProvider.getUriForFile(
            context,
            "jp.co.zennoro.cafesnap.fileprovider",
            outputFile);
    }

    public static Uri getCropImageUri(Context context) {
        File dir = new File(context.getFilesDir(), "image");

        File outputFile = new File(dir, cropImageFileName);

        if (!outputFile.exists()) {
            try {
                outputFile.getParentFile().mkdir();
                outputFile.createNewFile();
            } catch (IOException ie) {
                ie.printStackTrace();
                return null;
            }
        }

        return Uri.fromFile(outputFile);
    }

    public static void startCamera(Activity activity) {
        Intent cameraIntent =new Intent(
            MediaStore.ACTION_IMAGE_CAPTURE);

        Uri uri = getCameraImageUri(activity);
        if(uri == null){
            Toast.makeText(activity, "ファイルの作成に失敗しました", Toast.LENGTH_LONG).show();
            return;
        }

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // setFlags replaces any existing flags with the write grant, which lets the camera app
        // write the photo to the provider Uri.
        cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        activity.startActivityForResult(
            cameraIntent,
            ACTIVITY_INTENT_LAUNCH_PICK_CAMERA);
    }

    public static void startCrop(
        Activity activity,
        Uri uri,
        Uri outputFilePath) {
        CropImage.ActivityBuilder builder =
            CropImage.activity(uri);
        builder.setOutputUri(outputFilePath);

        // The crop box is locked to a square, and the result must be at least 320 by 320 pixels.
        builder.setAspectRatio(1, 1);
        builder.setFixAspectRatio(true);

        builder.setMinCropResultSize(320, 320);
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.setAllowRotation(true);
        // The library starts its own crop activity; that activity's result arrives in
        // onActivityResult and is read by handleCropResult.
        builder.start(activity);
    }

    public static void startGallery(Activity activity) {
        Intent intent = new Intent();

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        activity.startActivityForResult(
            intent,
            ACTIVITY_INTENT_LAUNCH_PICK_IMAGE);
    }

    public static void handleCropResult(
        int requestCode,
        int resultCode,
        Intent data,
        CropCallback listener) {
        // 203: crop activity request code
        if (requestCode != 203)
            return;

        // The result is read before the result code is checked; when the crop is cancelled,
        // neither callback is called.
        CropImageView.CropResult result = CropImage.getActivityResult(data);

        if (resultCode == Activity.RESULT_OK) {
            listener.onSuccess(result.getUri());
        }
        // 204: crop activity error result code
        else if (resultCode == 204) {
            listener.failed(result.getError());
        }
    }

    public static void handleImagePickResult(
        int requestCode,
        int resultCode,
        Intent data,
        Context context,
        ImagePickCallback listener) {
        if(requestCode != ACTIVITY_INTENT_LAUNCH_PICK_IMAGE
            && requestCode != ACTIVITY_INTENT_LAUNCH_PICK_CAMERA)
            return;

        if(requestCode == ACTIVITY_INTENT_LAUNCH_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            listener.onPicked(data.getData());
        }
        else if(requestCode == ACTIVITY_INTENT_LAUNCH_PICK_CAMERA && resultCode == Activity.RESULT_OK) {
            // When EXTRA_OUTPUT is set, camera apps may return no data Uri, so the fixed camera
            // file Uri is used instead. Any result other than RESULT_OK is ignored.
            if(data != null && data.getData() != null)
                listener.onPicked(data.getData());
            else
                listener.onPicked(getCameraImageUri(context));
        }
    }

}
