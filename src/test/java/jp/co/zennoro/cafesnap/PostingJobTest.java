/*
 * Robolectric tests that post a photo from each entry point to the app's posting form: the home
 * camera and album buttons, the cafe page's photo menu, and an image shared from another app. They
 * also check the logged-out refusals and the form's validation messages. Each run follows the same
 * chain: the host starts a capture or gallery intent for a result, a helper answers it with a
 * generated JPEG, the real crop screen is run and its result fed back, and the form is built from
 * the intent the host then started. The cafe search screen is built the same way, and its result
 * is handed back to the form. The helpers read Robolectric's queues of started activities, so they
 * consume intents in the order the app starts them, and a helper called out of that order reads
 * the wrong intent.
 */
package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.greenfrvr.hashtagview.HashtagView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Map;

import jp.co.zennoro.cafesnap.activity.RecommendFavoriteVisitedActivity;
import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.contribution.register.SendCafeSearchActivity;
import jp.co.zennoro.cafesnap.activity.contribution.register.SendContributionActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterNewCafeActivity;
import jp.co.zennoro.cafesnap.api.model.CafeSummary;
import jp.co.zennoro.cafesnap.util.LoginStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J25: post a photo, from each of its entries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingJobTest.FileImageDecoder.class)
public class PostingJobTest extends AppTestBase {

    /**
     * Robolectric's (legacy graphics) ImageDecoder lacks the SDK 35 file-descriptor form that
     * ImageView.setImageURI uses for the cropped file; it reads the descriptor as a stream instead.
     */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Wraps the descriptor in a stream and delegates to ShadowImageDecoder's stream overload
         * with a 16 KiB scratch buffer; the length argument is not used.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
                throws IOException {
            // The stream overload is the form Robolectric already implements.
            return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
        }
    }

    /**
     * Serves both as the permissions to grant and as the array passed to
     * onRequestPermissionsResult, where its two entries line up with the two granted results.
     */
    private static final String[] CAMERA = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /** FileProvider keeps the roots of the first run's files dir in a static; each test has its own dir. */
    @Before
    public void forgetFileRoots() {
        // Runs before every test, so each test's FileProvider uris resolve against that test's own
        // files dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void homeCameraPostWithFreeWordCafeOffersVisitedRegistration() throws Exception {
        grant(CAMERA);
        loginAs(6, "ゆい");
        RootActivity root = launch();
        // The click makes the root start a capture intent for a result, which cameraAnswers then
        // reads.
        root.findViewById(R.id.btn_post_camera).performClick();
        cameraAnswers(root);
        // After the crop comes back, the root starts the form, which is built from that intent.
        SendContributionActivity send = cropThenOpen(root);

        // Choosing a genre is what fills the hashtag view, so the test waits for its first child
        // before reading it.
        send.findViewById(R.id.radio_food).performClick();
        HashtagView tags = send.findViewById(R.id.hash_tag_view);
        waitFor(() -> tags.getChildCount() > 0);
        String tag = ((TextView) tags.getChildAt(0)).getText().toString();
        tags.getChildAt(0).performClick();
        // Tapping a tag inserts it padded by one space on each side.
        assertEquals(" " + tag + " ", ((EditText) send.findViewById(R.id.edit_contribution_comment)).getText().toString());
        // The counter shows the characters left out of 200; for a 4-character tag the comment is 6
        // characters long and the counter reads 194.
        assertEquals(String.valueOf(200 - tag.length() - 2), ((TextView) send.findViewById(R.id.txt_count)).getText().toString());

        SendCafeSearchActivity search = openCafeSearch(send);
        AutoCompleteTextView input = search.findViewById(R.id.search_cafe_name);
        // A partial name brings suggestions; the test waits for the adapter, opens the dropdown
        // and taps the first suggestion to run the search.
        input.setText("マル");
        waitFor(() -> input.getAdapter() != null && input.getAdapter().getCount() > 0);
        input.showDropDown();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        ListView results = search.findViewById(R.id.list_send_cafe_search_result);
        waitFor(() -> texts(results).contains("喫茶 マルメロ"));
        // Walks the visible rows for the "register a new cafe" row; tapping it starts the
        // registration screen, which is only checked, never opened.
        for (int i = 0; i < results.getChildCount(); i++) {
            if (texts(results.getChildAt(i)).contains("カフェが見つからない場合は新規登録")) {
                results.getChildAt(i).performClick();
            }
        }
        assertEquals(RegisterNewCafeActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // The form is still waiting on the search, so a listed cafe is picked after the detour.
        pickCafe(send, search, "喫茶 マルメロ");

        // Posting starts the single-post screen, which is built from the started intent.
        SingleContributionActivity post = postAndOpen(send);
        waitFor(() -> texts(post.findViewById(R.id.txt_cafe_name)).contains("喫茶 マルメロ"));
        assertEquals("投稿", post.getSupportActionBar().getTitle());
        assertTrue(texts(post.findViewById(R.id.txt_comment)).get(0).contains(tag));
        assertTrue(texts(post.getWindow().getDecorView()).contains("投稿しました!!\n「行った」に登録しますか？"));
        // Tapping the snackbar's action registers the cafe as visited; success shows up only as a
        // toast.
        post.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> "登録しました!!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void homeAlbumPostWithCafeNearTheDeviceListsWhoWentThere() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loginAs(6, "ゆい");
        RootActivity root = launch();
        root.findViewById(R.id.btn_post_album).performClick();
        galleryAnswers(root);
        SendContributionActivity send = cropThenOpen(root);
        send.findViewById(R.id.radio_atmosphere).performClick();

        SendCafeSearchActivity search = openCafeSearch(send);
        // A fix with the current time is set as the GPS provider's last known location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.3190);
        here.setLongitude(139.5470);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) search.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        search.findViewById(R.id.btn_location_search).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Robolectric records the request but never answers it, so the test grants the permissions
        // and calls back with request code 33 itself.
        assertEquals(33, shadowOf(search).getLastRequestedPermission().requestCode);
        grant(location);
        search.onRequestPermissionsResult(33, location, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ListView results = search.findViewById(R.id.list_send_cafe_search_result);
        waitFor(() -> texts(results).contains("古民家茶房 ゆるり"));
        pickCafe(send, search, "古民家茶房 ゆるり");

        SingleContributionActivity post = postAndOpen(send);
        // When others have been to the same cafe, the snackbar message changes, and its action
        // opens the list of those users.
        assertTrue(texts(post.getWindow().getDecorView()).contains("投稿しました!!\nあなた同じカフェに行った人がいます!"));
        post.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        RecommendFavoriteVisitedActivity visited = started(RecommendFavoriteVisitedActivity.class);
        GridView grid = visited.findViewById(R.id.grid_favorite_visited_list);
        // The GridView creates no children until it is measured and laid out, so an exact 1080 by
        // 1920 pass is forced.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // The texts found are the failure message, which shows what the grid held.
        assertTrue(texts(grid).toString(), texts(grid).contains("みさき"));
    }

    @Test
    public void cafePageCameraIconPostsToThatCafe() throws Exception {
        loginAs(6, "ゆい");
        // The cafe page takes its id and name from these extras.
        StoreDetailActivity cafe = Robolectric.buildActivity(StoreDetailActivity.class,
                new Intent().putExtra("cafe.id", 4).putExtra("cafe.name", "港のカフェ")).setup().get();
        waitFor(() -> texts(cafe.findViewById(R.id.container)).contains("港のカフェ"));
        // The photo menu item opens a dialog listing image sources; row 0 is followed by a camera
        // answer below.
        shadowOf(cafe).clickMenuItem(R.id.action_photo);
        shadowOf(Looper.getMainLooper()).idle();
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sources.performItemClick(sources.getChildAt(0), 0, 0);
        // Camera permissions are not yet granted here, so the page requests them with code 31, and
        // the test answers that request by hand.
        assertEquals(31, shadowOf(cafe).getLastRequestedPermission().requestCode);
        grant(CAMERA);
        cafe.onRequestPermissionsResult(31, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        cameraAnswers(cafe);
        SendContributionActivity send = cropThenOpen(cafe);
        // Posting from a cafe page fills the form's cafe choice with that cafe's name.
        assertEquals("港のカフェ", ((TextView) send.findViewById(R.id.btn_select_cafe)).getText().toString());
        send.findViewById(R.id.radio_food).performClick();

        SingleContributionActivity post = postAndOpen(send);
        waitFor(() -> texts(post.findViewById(R.id.txt_cafe_name)).contains("港のカフェ"));
        assertTrue(texts(post.getWindow().getDecorView()).contains("投稿しました!!\n「行った」に登録しますか？"));
    }

    @Test
    public void visitedRegistrationTappedBeforeThePostLoadsGoesToThePostedCafe() throws Exception {
        // Runs as a freshly created user rather than user 6.
        LoginStore.LoginUser me = signInNewUser("posting");
        StoreDetailActivity cafe = Robolectric.buildActivity(StoreDetailActivity.class,
                new Intent().putExtra("cafe.id", 4).putExtra("cafe.name", "港のカフェ")).setup().get();
        waitFor(() -> texts(cafe.findViewById(R.id.container)).contains("港のカフェ"));
        // Granting before the tap means no permission request comes between the source dialog and
        // the camera intent.
        grant(CAMERA);
        shadowOf(cafe).clickMenuItem(R.id.action_photo);
        shadowOf(Looper.getMainLooper()).idle();
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sources.performItemClick(sources.getChildAt(0), 0, 0);
        cameraAnswers(cafe);
        SendContributionActivity send = cropThenOpen(cafe);
        send.findViewById(R.id.radio_food).performClick();
        send.findViewById(R.id.btn_post_contribution).performClick();
        // A one-element array lets the lambda keep the matching intent; other intents popped while
        // waiting are dropped.
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(send).getNextStartedActivity()) != null
                && new ComponentName(send, SingleContributionActivity.class).equals(opened[0].getComponent()));

        // Stopping the request queue keeps the post's detail from arriving, so the snackbar is
        // tapped while the screen is still loading.
        CafeSnapApplication.getRequestQueue().stop(); // the post's detail has not come yet
        SingleContributionActivity post = Robolectric.buildActivity(SingleContributionActivity.class, opened[0]).setup().get();
        post.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Once the queue restarts, the registration must still go to cafe 4; the API must report
        // favoriteStatus 2 for this user.
        CafeSnapApplication.getRequestQueue().start();
        waitFor(() -> "登録しました!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, api("/store/info/4?loginUserID=" + me.getUserId()).getInt("favoriteStatus"));
    }

    @Test
    public void imageSharedFromAnotherAppPostsToACafeFromTheHistory() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loginAs(6, "ゆい");
        // Cafe 3's page is opened first; the search list asserted below must show it before any
        // query is typed.
        StoreDetailActivity visit = Robolectric.buildActivity(StoreDetailActivity.class,
                new Intent().putExtra("cafe.id", 3).putExtra("cafe.name", "ロースタリー 川べり")).setup().get();
        waitFor(() -> texts(visit.findViewById(R.id.container)).contains("ロースタリー 川べり"));

        // The controller is kept so that the same form can be recreated later.
        ActivityController<SendContributionActivity> form = Robolectric.buildActivity(SendContributionActivity.class, share(photoUri("shared.jpg"))).setup();
        SendContributionActivity send = form.get();
        // The shared image makes the form start the crop itself, so its result goes back to the
        // form and no new screen follows.
        cropThenReturn(send);
        SendCafeSearchActivity search = openCafeSearch(send);
        assertTrue(texts(search.findViewById(R.id.list_send_cafe_search_result)).contains("ロースタリー 川べり"));
        pickCafe(send, search, "ロースタリー 川べり");
        // Recreating the form checks that the picked cafe survives a configuration change.
        send = form.recreate().get(); // e.g. the device is turned
        assertEquals("ロースタリー 川べり", ((TextView) send.findViewById(R.id.btn_select_cafe)).getText().toString());
        send.findViewById(R.id.radio_atmosphere).performClick();

        SingleContributionActivity post = postAndOpen(send);
        waitFor(() -> texts(post.findViewById(R.id.txt_cafe_name)).contains("ロースタリー 川べり"));
        assertTrue(texts(post.getWindow().getDecorView()).contains("投稿しました!!\n「行った」に登録しますか？"));
    }

    @Test
    public void loggedOutPostingAsksForALogin() throws Exception {
        // Logged out, each entry point must refuse with its own toast text.
        RootActivity root = launch();
        root.findViewById(R.id.btn_post_camera).performClick();
        assertEquals("ログインが必要です", ShadowToast.getTextOfLatestToast());
        StoreDetailActivity cafe = Robolectric.buildActivity(StoreDetailActivity.class,
                new Intent().putExtra("cafe.id", 4).putExtra("cafe.name", "港のカフェ")).setup().get();
        shadowOf(cafe).clickMenuItem(R.id.action_photo);
        assertEquals("ログインが必要です。", ShadowToast.getTextOfLatestToast());

        SendContributionActivity send = Robolectric.buildActivity(SendContributionActivity.class, share(photoUri("out.jpg"))).setup().get();
        assertEquals("投稿するには、CafeSnapでログインしてください", ShadowToast.getTextOfLatestToast());
        // The shared-image form shows its toast and finishes instead of staying open.
        assertTrue(send.isFinishing());
    }

    @Test
    public void formAndCafeSearchChecksGiveTheirMessages() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        loginAs(6, "ゆい");
        // EXTRA_STREAM holds a String instead of a Uri, so the form gets no image and shows an
        // error dialog.
        Intent notAnImage = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, "text");
        notAnImage.setClass(RuntimeEnvironment.getApplication(), SendContributionActivity.class);
        SendContributionActivity broken = Robolectric.buildActivity(SendContributionActivity.class, notAnImage).setup().get();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(error.getWindow().getDecorView()).contains("画像を取得できませんでした"));
        // Its positive button finishes the form once the main looper has run.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broken.isFinishing());

        // a shared image whose crop has not come back yet
        SendContributionActivity send = Robolectric.buildActivity(SendContributionActivity.class, share(photoUri("check.jpg"))).setup().get();
        // The crop intent is kept, but its result is held back to the end, so the form has no
        // image through the checks below.
        Intent cropIntent = shadowOf(send).getNextStartedActivityForResult().intent;
        View post = send.findViewById(R.id.btn_post_contribution);
        // The checks come in a fixed order: genre first, then cafe, then image, each with its own
        // toast.
        post.performClick();
        assertEquals("ジャンルが未選択です", ShadowToast.getTextOfLatestToast());
        send.findViewById(R.id.radio_food).performClick();
        post.performClick();
        assertEquals("店舗が未選択です", ShadowToast.getTextOfLatestToast());

        SendCafeSearchActivity search = openCafeSearch(send);
        LocationManager locations = (LocationManager) search.getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and network providers disabled, the location search shows a dialog
        // that GPS is off instead of searching.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        search.findViewById(R.id.btn_location_search).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("GPS機能が無効です。"));
        AutoCompleteTextView input = search.findViewById(R.id.search_cafe_name);
        input.setText("存在しないカフェ");
        // The Enter key runs the name search; a name with no match gives a toast.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> "検索にマッチするカフェが見つかりませんでした".equals(ShadowToast.getTextOfLatestToast()));
        input.setText("港");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView results = search.findViewById(R.id.list_send_cafe_search_result);
        waitFor(() -> texts(results).contains("港のカフェ"));
        pickCafe(send, search, "港のカフェ");
        post.performClick();
        assertEquals("画像が未選択です", ShadowToast.getTextOfLatestToast());

        // the crop screen hands back a file over the limit
        File big = photo(new File(send.getCacheDir(), "big.jpg"));
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(8_000_001L);
        }
        // Only the crop result's uri is set; the form reads the oversized file from it.
        shadowOf(send).receiveResult(cropIntent, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(null, Uri.fromFile(big), null)));
        post.performClick();
        assertEquals("画像のサイズが大きすぎます。8MB以下で投稿してください。", ShadowToast.getTextOfLatestToast());
    }

    // ---- the host's parts and small steps shared by the entries ----

    private static void grant(String... permissions) {
        // Grants on the application's shadow, so permission checks made by any activity see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** A JPEG photo the host made. */
    private static File photo(File file) throws Exception {
        // Creates parent folders, such as a camera uri's subfolder under the external files dir.
        file.getParentFile().mkdirs();
        // A 480 by 360 image of one solid colour, written as JPEG at quality 90, is enough for
        // decoding and cropping.
        Bitmap bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x8D, 0x6E, 0x63));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static Uri photoUri(String name) throws Exception {
        // Placed in the app's cache dir and handed out as a file: uri.
        return Uri.fromFile(photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), name)));
    }

    /** What another app's share sheet sends to the app's ACTION_SEND screen. */
    private static Intent share(Uri image) {
        // A real share sheet sends no component; setClass is what lets Robolectric build the form
        // from this intent.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image);
        return send.setClass(RuntimeEnvironment.getApplication(), SendContributionActivity.class);
    }

    /**
     * The camera app writes its photo to the FileProvider uri it was given (external-files-path
     * "image/" in res/xml/file_paths.xml); the system then serves that uri from the file.
     */
    private static void cameraAnswers(Activity host) throws Exception {
        // Reads the intent the host started for a result and checks that it is a capture into a
        // FileProvider uri.
        Intent camera = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("jp.co.zennoro.cafesnap.fileprovider", uri.getAuthority());
        // Writes the photo under the external files dir at the uri's path.
        File file = photo(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), uri.getPath()));
        // The resolver then serves the written file whenever the app opens that uri.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // The camera returns no data; the app is expected to read the photo from the output uri it
        // gave.
        shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The gallery hands back a picture file. */
    private static void galleryAnswers(Activity host) throws Exception {
        Intent gallery = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery's answer carries the picture as the result's data uri.
        shadowOf(host).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photoUri("gallery.jpg")));
    }

    /** Runs the crop screen the host started and hands its result back. */
    private static void cropThenReturn(Activity host) {
        Intent cropIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        // The real CropImageActivity runs on the host's crop intent, and its own result code and
        // intent are fed back unchanged.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(host).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    private static SendContributionActivity cropThenOpen(Activity host) {
        cropThenReturn(host);
        // After the crop, the host starts the form, and the form is built from that intent.
        return started(SendContributionActivity.class);
    }

    private static SendCafeSearchActivity openCafeSearch(SendContributionActivity send) {
        send.findViewById(R.id.btn_select_cafe).performClick();
        // The cafe button starts the search for a result; that intent builds the search screen.
        Intent intent = shadowOf(send).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SendCafeSearchActivity.class, intent).setup().get();
    }

    /** Taps the cafe's row in the search list and hands the pick back to the form. */
    private static void pickCafe(SendContributionActivity send, SendCafeSearchActivity search, String name) {
        ListView list = search.findViewById(R.id.list_send_cafe_search_result);
        // Only CafeSummary items can match, so rows of other types, such as the register-new row,
        // are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof CafeSummary && name.equals(((CafeSummary) item).getName())) {
                // A fresh row view is passed because the row may not be laid out on screen.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                // The search's result is fed back to the form as the answer to its request for the
                // search screen, and the button must then show the cafe's name.
                shadowOf(send).receiveResult(new Intent(send, SendCafeSearchActivity.class),
                        shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
                assertEquals(name, ((TextView) send.findViewById(R.id.btn_select_cafe)).getText().toString());
                return;
            }
        }
        // Reached only when no CafeSummary in the adapter has that name.
        throw new AssertionError(name + " not in the list");
    }

    private static SingleContributionActivity postAndOpen(SendContributionActivity send) {
        // Posting starts the single-post screen, which is built from that intent.
        send.findViewById(R.id.btn_post_contribution).performClick();
        return started(SingleContributionActivity.class);
    }

    /** Waits for the app to start an activity of the class and builds it from that intent. */
    private static <T extends Activity> T started(Class<T> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Drains the application's queue of started activities and discards intents for other
            // classes until one names the class.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        // The intent found while waiting builds and sets up the activity.
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }
}
