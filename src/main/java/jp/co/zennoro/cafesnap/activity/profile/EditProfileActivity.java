/*
 * Lets the logged-in user edit their profile: it loads the current profile from the server into
 * the form, lets them replace the picture through a camera or gallery pick followed by a crop, and
 * posts the edited fields back. onCreate starts the load, onClick on the finish button builds the
 * upload and sends it, and onActivityResult turns a crop result into the file that the next upload
 * carries. Two fields link these paths: profileImagePath holds the server's image path or a cached
 * copy, and imageFile holds the local picture to upload. On a successful save the stored login
 * record is updated and the activity finishes with RESULT_OK. Every request is tagged with the
 * class name so that onDestroy can cancel whatever is still pending.
 */
package jp.co.zennoro.cafesnap.activity.profile;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import java.io.File;
import java.io.IOException;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.api.ErrorResponse;
import jp.co.zennoro.cafesnap.api.UserProfile;
import jp.co.zennoro.cafesnap.request.UserProfileEditRequest;
import jp.co.zennoro.cafesnap.request.UserProfileRequest;
import jp.co.zennoro.cafesnap.request.model.UploadData;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.CropCallback;
import jp.co.zennoro.cafesnap.util.FileUtils;
import jp.co.zennoro.cafesnap.util.ImagePickCallback;
import jp.co.zennoro.cafesnap.util.ImagePicker;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;
import jp.co.zennoro.cafesnap.view.dialog.ImageSourceListener;
import jp.co.zennoro.cafesnap.view.dialog.PhotoSourceDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, Enter key presses and text changes in the introduction
 * field, for photo-source picks, and for retries from the error dialog.
 */
public final class EditProfileActivity extends BasePermissionActivity
        implements View.OnClickListener, View.OnKeyListener, TextWatcher, ImageSourceListener, ErrorDialogFragment.RetryListener {
    /**
     * The user read from LoginStore in onCreate; after a successful save it gets the new names and
     * image URL and is written back to LoginStore.
     */
    private LoginUser currentUser;
    private EditText editName;
    private EditText editNickname;
    private EditText editUrl;
    private EditText editArea;
    private EditText editGenre;
    private EditText editMenu;
    private EditText editIntroduction;
    private TextView countText;
    private CircleUserImageView profileImage;
    /**
     * Reused for both the loading spinner and the saving spinner; onDestroy dismisses whichever
     * one is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Starts as the image path the server returns, and may be the literal string "null"; it is
     * replaced by a cache file path when the login account's image is saved locally.
     */
    private String profileImagePath;
    /**
     * The picture to upload, or null when the user has not set a new one; it comes from either the
     * cached login account image or a crop result.
     */
    private File imageFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the screen opens, so the profile picture and fields
        // stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_edit_profile);

        Button btnFinishEditProfile = (Button)findViewById(R.id.btn_finish_edit_profile);
        editName = (EditText)findViewById(R.id.edit_name);
        editNickname = (EditText)findViewById(R.id.edit_nickname);
        editArea = (EditText)findViewById(R.id.edit_area);
        editGenre = (EditText)findViewById(R.id.edit_genre);
        editMenu = (EditText)findViewById(R.id.edit_menu);
        editUrl = (EditText)findViewById(R.id.edit_url);
        editIntroduction = (EditText)findViewById(R.id.edit_introduction);
        countText = (TextView)findViewById(R.id.txt_count);
        profileImage = (CircleUserImageView)findViewById(R.id.img_profile);

        btnFinishEditProfile.setOnClickListener(this);
        editIntroduction.setOnKeyListener(this);
        editIntroduction.addTextChangedListener(this);
        profileImage.setOnClickListener(this);

        // Without a stored login there is no user id to load or save, so the screen closes at
        // once; the return keeps the rest of onCreate from using a null user.
        currentUser = LoginStore.getLoginUser(getApplicationContext());
        if (currentUser == null) {
            finish();
            return;
        }

        // Users with no unique name see only the name, nickname and picture; the hidden fields are
        // still filled and still sent on save.
        if (TextUtils.isEmpty(currentUser.getUniqueName())) {
            hideOptionalFields();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Sends the logged-in user's id in both id positions; the response handler fills the form,
        // and the error handler shows a retry dialog whose retry closes this screen.
        Request<JSONObject> request = new UserProfileRequest(
                currentUser.getUserId(),
                currentUser.getUserId(),
                new Response.Listener<UserProfile>() {
                    @Override
                    public void onResponse(UserProfile response) {
                        LoginUser loginUser = null;
                        // The optional "login.user" extra supplies a fallback picture and name for
                        // a profile that has none yet.
                        if (getIntent().hasExtra("login.user")) {
                            loginUser = (LoginUser)getIntent().getSerializableExtra("login.user");
                        }

                        profileImagePath = response.getImage();
                        // No profile image yet: fetch the login account's image and cache it as the profile image
                        if (loginUser != null && ("null".equals(profileImagePath) || TextUtils.isEmpty(profileImagePath))) {
                            CafeSnapApplication.getImageLoader().get(loginUser.getSnsProfileImageUrl(), new ImageListener() {
                                @Override
                                public void onResponse(ImageContainer container, boolean isImmediate) {
                                    // A cached image comes in the immediate call and no later
                                    // one follows, so any call with a bitmap is saved here.
                                    if (container.getBitmap() != null) {
                                        Bitmap bitmap = container.getBitmap();

                                        // Uses the file name "profile.jpg", the same name that the
                                        // success handler later deletes from the cache directory.
                                        File file = FileUtils.saveBitmapToCache(getApplicationContext(), bitmap, "profile.jpg");
                                        if (file != null) {
                                            // Setting imageFile here means the next save uploads
                                            // this picture and skips the missing-image prompt.
                                            imageFile = file;
                                            profileImagePath = file.getPath();
                                            profileImage.setImageURI(Uri.fromFile(file));
                                        }
                                    }
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {}
                            });
                        } else {
                            profileImage.setImagePath(profileImagePath);
                        }

                        String userName = response.getName();
                        // The login account's name is used only when the server name is empty.
                        if (loginUser != null && TextUtils.isEmpty(userName)) {
                            userName = loginUser.getSnsUserName();
                        }

                        editName.setText(userName);
                        editNickname.setText(response.getNickname());
                        editArea.setText(response.getArea());
                        editGenre.setText(response.getGenre());
                        editMenu.setText(response.getMenu());
                        editIntroduction.setText(response.getIntroduction());
                        editUrl.setText(response.getUrl());

                        progressDialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logError("ERROR: " + error.getMessage());
                        progressDialog.dismiss();
                        ErrorDialogFragment.newInstance("プロフィール情報が取得できませんでした。", error)
                                .showIn(getSupportFragmentManager());
                    }
                }
        );
        // The tag lets onDestroy cancel this load if the activity closes before the response
        // arrives.
        request.setTag(EditProfileActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_finish_edit_profile:
                final UploadData uploadData = new UploadData();

                // The stored names are later read back from these holders. getNickname gives the
                // nickname text and getName gives the name text, so any remapping here must
                // also change the success handler.
                uploadData.setNickname(editNickname.getText().toString());
                uploadData.setIntroduction(editIntroduction.getText().toString());
                uploadData.setName(editName.getText().toString());
                uploadData.setImageFile(imageFile);
                uploadData.setArea(editArea.getText().toString());
                uploadData.setGenre(editGenre.getText().toString());
                uploadData.setMenu(editMenu.getText().toString());
                uploadData.setUrl(editUrl.getText().toString());

                // Blocks saving when no local file is set and the server gave the literal string
                // "null". For example, if the server returns "null" and no picture was picked, the
                // prompt appears; if the login account's image was cached in onCreate, imageFile
                // is set and the upload goes ahead.
                if (imageFile == null && "null".equals(profileImagePath)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("プロフィール画像を設定してください");
                    builder.setPositiveButton("設定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without storage permission this tap only asks for it, and no picker
                            // opens.
                            if (!ensureStoragePermission()) {
                                return;
                            }

                            PhotoSourceDialog photoSourceDialog = new PhotoSourceDialog();
                            photoSourceDialog.setListener(EditProfileActivity.this);
                            photoSourceDialog.show(getFragmentManager(), null);
                        }
                    });
                    builder.create();
                    builder.show();
                } else {
                    // Replaces the loading dialog in the field, so onDestroy dismisses this saving
                    // dialog if it is still open.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("更新中...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    Request<JSONObject> request = new UserProfileEditRequest(
                            currentUser,
                            uploadData,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    progressDialog.dismiss();
                                    // If "imagePath" is missing, the image URL is kept as it
                                    // was, and the names are still updated and saved.
                                    try {
                                        currentUser.setUserName(uploadData.getNickname());
                                        currentUser.setUniqueName(uploadData.getName());
                                        if (response.has("imagePath")) {
                                            currentUser.setImageUrl(response.getString("imagePath"));
                                        }
                                        // Saving inside the try means a JSONException from reading
                                        // "imagePath" skips the save, although the name setters
                                        // have already changed the in-memory user.
                                        LoginStore.saveLoginUser(getApplicationContext(), currentUser);
                                    } catch (JSONException e) {
                                        Logger.logError("e: " + e);
                                    }

                                    // cache ที่ save รูปโปรไฟล์ล่าสุดที่ set ใหม่นทิ้ง 
                                    new File(getApplicationContext().getCacheDir(), "profile.jpg").delete();

                                    // The result carries no data; the caller gets only RESULT_OK
                                    // as the signal that the profile changed.
                                    Intent returnIntent = new Intent();

                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Logger.logError("ERROR: " + error.getMessage());
                                    progressDialog.dismiss();
                                    // A non-empty message from ErrorResponse is shown in a plain
                                    // alert so the user can correct the input and save again; any
                                    // other failure gets the retry dialog instead.
                                    ErrorResponse errorResponse = new ErrorResponse(error);
                                    if (!TextUtils.isEmpty(errorResponse.getMessage())) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                                        builder.setTitle("入力に不備があります");
                                        builder.setMessage(errorResponse.getMessage());
                                        builder.setPositiveButton("OK", null);

                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    } else {
                                        ErrorDialogFragment.newInstance("プロフィールの更新に失敗しました。", error)
                                                .showIn(getSupportFragmentManager());
                                    }

                                }
                            }
                    );
                    // Shares the class-name tag so that onDestroy also cancels a save still in
                    // flight.
                    request.setTag(EditProfileActivity.class.getName());
                    CafeSnapApplication.getRequestQueue().add(request);
                }
                break;

            case R.id.img_profile:
                // Without storage permission the tap only asks for it, and the source dialog is
                // not shown.
                if (!ensureStoragePermission()) {
                    return;
                }

                PhotoSourceDialog dialog = new PhotoSourceDialog();
                dialog.setListener(this);
                dialog.show(getFragmentManager(), null);
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Handles Enter key-down events on the introduction field only. They are consumed once the
        // field has three or more lines, so at two lines Enter still adds a third line, and at
        // three it is swallowed. Returning false lets every other key through.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)  {
            if (((EditText)v).getLineCount() >= 3) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Required by TextWatcher; nothing is needed before a change.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int length = s.length();
        // Shows how many of 50 characters remain; with 12 characters the label reads "38". Nothing
        // here stops input past 50, so 55 characters show "-5".
        countText.setText(String.valueOf(50 - length));
    }

    /**
     * Required by TextWatcher; the count is already updated in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs the screen view on every resume, including a return from the picker or the cropper.
        AnalyticsLogger.trackScreen(R.string.screen_edit_profile, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the tagged requests stops their listeners from running against a destroyed
        // activity and its dismissed views.
        CafeSnapApplication.getRequestQueue().cancelAll(EditProfileActivity.class.getName());
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Hides the URL, area, genre, menu and introduction inputs together with their labels and the
     * character counter.
     */
    private void hideOptionalFields() {
        countText.setVisibility(View.GONE);
        editUrl.setVisibility(View.GONE);
        editArea.setVisibility(View.GONE);
        editGenre.setVisibility(View.GONE);
        editMenu.setVisibility(View.GONE);
        findViewById(R.id.txt_web_site).setVisibility(View.GONE);
        findViewById(R.id.txt_area).setVisibility(View.GONE);
        findViewById(R.id.txt_genre).setVisibility(View.GONE);
        findViewById(R.id.txt_menu).setVisibility(View.GONE);
        findViewById(R.id.txt_introduction).setVisibility(View.GONE);
        findViewById(R.id.layout_edit_introduction).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is given to both handlers in turn: a picked image goes to sendPhotos with
        // the crop output URI, and a crop result goes to the callback below.
        ImagePicker.handleImagePickResult(requestCode, resultCode, data, this, new ImagePickCallback() {
            @Override
            public void onPicked(Uri imageUri) {
                sendPhotos(imageUri, ImagePicker.getCropImageUri(EditProfileActivity.this));
            }
        });
        ImagePicker.handleCropResult(requestCode, resultCode, data, new CropCallback() {
            @Override
            public void onSuccess(Uri cropImageUri) {
                // The preview updates first, before the file check; a missing file replaces the
                // preview with the default drawable below.
                profileImage.loadImage(cropImageUri);

                imageFile = new File(cropImageUri.getPath());

                // If the crop produced no file, the bundled "user_no_image.jpg" asset is copied to
                // that path so the upload still has a picture. If the copy throws, outputFile
                // stays null and imageFile becomes null.
                if (!imageFile.exists()) {
                    File outputFile = null;
                    try {
                        outputFile = FileUtils.saveStreamToFile(getResources().getAssets().open("user_no_image.jpg"), cropImageUri.getPath());
                    } catch (IOException e) { e.printStackTrace(); }
                    // Records the unreadable crop as an analytics event before telling the user
                    // that the default picture is being used.
                    CafeSnapApplication.trackEvent("不正なファイルを指定", "Debug Log");
                    final AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                    builder.setTitle("画像を読み込めませんでした");
                    builder.setMessage("初期設定の画像に変更します。");
                    builder.setPositiveButton("OK", null);
                    builder.create();
                    builder.show();
                    profileImage.setImageResource(R.drawable.user_no_image);

                    imageFile = outputFile;
                }
            }

            @Override
            public void failed(Exception exception) {
                Toast.makeText(EditProfileActivity.this, "画像の保存に失敗しました", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted; otherwise it asks for it
     * with request code 32 and returns false so the caller stops.
     */
    private boolean ensureStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 32);
            return false;
        }
        return true;
    }

    @Override
    public void onSourceSelected(int sourceId) {
        switch (sourceId) {
            // Source 0 needs CAMERA permission; if it is missing, the permission is requested with
            // request code 31 and launchCamera is not called on this pass.
            case 0: {
                // check for permission first
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 31);
                    return;
                }

                launchCamera();
            }
            break;
            // Source 1 calls pickFromGallery with no permission check here.
            case 1: {
                pickFromGallery();
            }
            break;
        }
    }

    @Override
    public void onRetry() {
        finish();
    }
}
