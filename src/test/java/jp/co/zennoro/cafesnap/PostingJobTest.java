package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.greenfrvr.hashtagview.HashtagView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.contribution.register.SendCafeSearchActivity;
import jp.co.zennoro.cafesnap.activity.contribution.register.SendContributionActivity;
import jp.co.zennoro.cafesnap.api.model.CafeSummary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/** J25: post a photo, from each of its entries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostingJobTest extends AppTestBase {

    @Before
    public void hostParts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @Test
    public void homeCameraPostWithFreeWordCafeOffersVisitedRegistration() throws Exception {
        loginAs(6, "ゆい");
        RootActivity root = launch();
        root.findViewById(R.id.btn_post_camera).performClick();

        // the camera app writes its photo to the uri it was given
        Intent camera = shadowOf(root).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        cameraWrites((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(root).receiveResult(camera, Activity.RESULT_OK, null);
        SendContributionActivity send = cropThenOpen(root);

        ((TextView) send.findViewById(R.id.radio_food)).performClick();
        HashtagView tags = send.findViewById(R.id.hash_tag_view);
        waitFor(() -> tags.getChildCount() > 0);
        String tag = ((TextView) tags.getChildAt(0)).getText().toString();
        tags.getChildAt(0).performClick();
        EditText comment = send.findViewById(R.id.edit_contribution_comment);
        assertEquals(" " + tag + " ", comment.getText().toString());

        send.findViewById(R.id.btn_select_cafe).performClick();
        Intent searchIntent = shadowOf(send).getNextStartedActivityForResult().intent;
        SendCafeSearchActivity search = Robolectric.buildActivity(SendCafeSearchActivity.class, searchIntent).setup().get();
        android.widget.AutoCompleteTextView input = search.findViewById(R.id.search_cafe_name);
        input.setText("マル");
        waitFor(() -> input.getAdapter() != null && input.getAdapter().getCount() > 0);
        input.showDropDown();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        assertEquals("喫茶 マルメロ", input.getText().toString());
        ListView results = search.findViewById(R.id.list_send_cafe_search_result);
        waitFor(() -> texts(results).contains("喫茶 マルメロ"));
        pick(results, "喫茶 マルメロ");
        shadowOf(send).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("喫茶 マルメロ", ((TextView) send.findViewById(R.id.btn_select_cafe)).getText().toString());

        send.findViewById(R.id.btn_post_contribution).performClick();
        SingleContributionActivity post = started(SingleContributionActivity.class);
        waitFor(() -> texts(post.findViewById(R.id.txt_comment)).size() > 0);
        assertTrue(texts(post.getWindow().getDecorView()).contains("投稿しました!!\n「行った」に登録しますか？"));
        post.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> "登録しました!!".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- the host's parts and small steps shared by the entries ----

    /** A JPEG photo the host made. */
    private static File photo(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x8D, 0x6E, 0x63));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The camera app writes its photo to the FileProvider uri it was given (external-files-path
     * "image/" in res/xml/file_paths.xml); the system then serves that uri from the file.
     */
    private static void cameraWrites(Uri uri) throws Exception {
        assertEquals("jp.co.zennoro.cafesnap.fileprovider", uri.getAuthority());
        File file = photo(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), uri.getPath()));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the crop screen the host started and hands its result back; returns the post form. */
    private static SendContributionActivity cropThenOpen(Activity host) {
        Intent cropIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(host).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        return started(SendContributionActivity.class);
    }

    private static void pick(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof CafeSummary && name.equals(((CafeSummary) item).getName())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    /** Waits for the app to start an activity of the class and builds it from that intent. */
    private static <T extends Activity> T started(Class<T> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }
}
