/*
 * Lets a logged-in user review and submit their profile. onCreate loads the profile from the
 * server into the name and nickname fields and keeps area, genre, menu, introduction and URL in
 * fields, so they are sent back unchanged. When the stored image or name is empty and the
 * launching intent carries a "login.user" extra, the SNS image is cached as profile.jpg and the
 * SNS name is used instead. Tapping the image checks storage permission, then a source dialog
 * starts the camera or gallery, and onActivityResult chains pick to crop and keeps the cropped
 * file in imageFile. Tapping next sends an edit request, updates and saves the stored login user,
 * deletes the cached profile.jpg and returns RESULT_OK with the nickname.
 */
package jp.co.zennoro.cafesnap.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.request.UserProfileEditRequest;
import jp.co.zennoro.cafesnap.request.UserProfileRequest;
import jp.co.zennoro.cafesnap.request.model.UploadData;
import jp.co.zennoro.cafesnap.api.ErrorResponse;
import jp.co.zennoro.cafesnap.api.UserProfile;
import jp.co.zennoro.cafesnap.util.CropCallback;
import jp.co.zennoro.cafesnap.util.FileUtils;
import jp.co.zennoro.cafesnap.util.ImagePickCallback;
import jp.co.zennoro.cafesnap.util.ImagePicker;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;
import jp.co.zennoro.cafesnap.view.dialog.ImageSourceListener;
import jp.co.zennoro.cafesnap.view.dialog.PhotoSourceDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プロフィール登録アクティビティクラス。
 */
public class ProfileRegistrationActivity extends AppCompatActivity implements View.OnClickListener, ImageSourceListener,
        ErrorDialogFragment.RetryListener {

    private CircleUserImageView profileImageView;
    private EditText nameField;
    private EditText nicknameField;
    /**
     * Profile values with no input field on this screen: they start empty in onCreate, are filled
     * from the profile response with null mapped to "", and are sent back as they are on submit.
     */
    private String areaText;
    private String genreText;
    private String menuText;
    private String introductionText;
    private String urlText;
    /**
     * Shared by the load and update requests; next replaces it with a new dialog on each tap, and
     * onDestroy dismisses it if it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Set from the profile response, and replaced by the cache file path once the SNS image is
     * saved.
     */
    private String profileImagePath;

    /**
     * Sent as the profile image on submit; it stays null unless a crop succeeds or the SNS image
     * is cached, so the update can be built with a null file.
     */
    private File imageFile = null;

    /**
     * Read in onCreate; the activity finishes at once when it is null, so every later handler can
     * dereference it.
     */
    private LoginStore.LoginUser currentUser;

    /**
     * Forwards to ImagePicker.startCrop; the pick callback passes the picked photo first and the
     * crop target URI second.
     */
    protected void startCrop(Uri extraOutput, Uri uri) {

        ImagePicker.startCrop(this, extraOutput, uri);
    }

    /**
     * Opens the gallery; its result comes back through onActivityResult.
     */
    protected void startImagePick() {

        ImagePicker.startGallery(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Each result goes to both the pick handler and the crop handler; a picked image starts a
        // crop, and that crop result arrives in a later call to this method.
        ImagePicker.handleImagePickResult(requestCode, resultCode, data, this, new ImagePickCallback() {
            @Override
            public void onPicked(Uri uriPhoto) {

                startCrop(uriPhoto, ImagePicker.getCropImageUri(ProfileRegistrationActivity.this));
            }
        });

        ImagePicker.handleCropResult(requestCode, resultCode, data, new CropCallback() {
            @Override
            public void onSuccess(Uri uri) {

                // The view gets the crop URI before the file check, so if the file is missing it
                // is overwritten below with the default drawable.
                profileImageView.loadImage(uri);
                imageFile = new File(uri.getPath());

                // 切り抜いた画像が無い場合は初期設定の画像に差し替える
                if (!imageFile.exists()) {
                    File file = null;

                    try {
                        // The bundled default image is written to the crop path so the upload
                        // still has a file; if copying throws, file stays null and imageFile
                        // becomes null.
                        InputStream is = getResources().getAssets().open("user_no_image.jpg");

                        file = FileUtils.saveStreamToFile(is, uri.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileRegistrationActivity.this);
                    builder.setTitle("画像を読み込めませんでした");
                    builder.setMessage("初期設定の画像に変更します。");
                    builder.setPositiveButton("OK", null);
                    builder.create();
                    builder.show();

                    profileImageView.setImageResource(R.drawable.user_no_image);

                    imageFile = file;
                }
            }

            @Override
            public void failed(Exception error) {
                Toast.makeText(ProfileRegistrationActivity.this, "画像の保存に失敗しました", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_registration);

        Button nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        nameField = (EditText) findViewById(R.id.edit_name);
        nicknameField = (EditText) findViewById(R.id.edit_nickname);
        profileImageView = (CircleUserImageView) findViewById(R.id.img_profile);
        profileImageView.setOnClickListener(this);

        // Reset to empty so that if the profile load fails, submit sends empty strings instead of
        // null.
        areaText = "";
        genreText = "";
        introductionText = "";
        menuText = "";
        urlText = "";

        currentUser = LoginStore.getLoginUser(getApplicationContext());

        // With no stored login user there is nothing to load or update; finish() does not end
        // onCreate, so the return is needed.
        if (currentUser == null) {

            finish();
            return;
        }

        // Not cancellable so the fields can't be used before the load fills them; either listener
        // or onDestroy dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The same user ID is passed in both ID parameters, and the request is tagged below so
        // onDestroy can cancel it.
        Request<JSONObject> request = new UserProfileRequest(currentUser.getUserId(), currentUser.getUserId(),
                new Response.Listener<UserProfile>() {
                    @Override
                    public void onResponse(UserProfile response) {

                        LoginStore.LoginUser loginUser = null;

                        // Without this extra no SNS fallback applies, so an empty image path goes
                        // to setImagePath and an empty name stays empty.
                        if (getIntent().hasExtra("login.user")) {

                            loginUser = (LoginStore.LoginUser) getIntent().getSerializableExtra("login.user");
                        }

                        profileImagePath = response.getImage();

                        // プロフィール画像が未設定ならログインユーザの画像を取得して使う
                        if (loginUser != null && ("null".equals(profileImagePath) || TextUtils.isEmpty(profileImagePath))) {

                            // The literal string "null" counts as an unset path, the same as an
                            // empty one. The SNS profile image URL is the request URL.
                            CafeSnapApplication.getImageLoader().get(loginUser.getSnsProfileImageUrl(), new ImageLoader.ImageListener() {
                                @Override
                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                                    // Any call that carries a bitmap, immediate or not, is written
                                    // to the cache file.
                                    if (response.getBitmap() != null) {

                                        // Saved under the cache dir as profile.jpg, the same file
                                        // the submit success handler deletes; a null return leaves
                                        // imageFile and the view as they were.
                                        File file = FileUtils.saveBitmapToCache(getApplicationContext(),
                                                response.getBitmap(), "profile.jpg");

                                        if (file != null) {
                                            imageFile = file;
                                            profileImagePath = file.getPath();
                                            profileImageView.setImageURI(Uri.fromFile(file));
                                        }
                                    }
                                }

                                // A failed SNS image fetch is ignored, and the view keeps whatever
                                // it showed.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });
                        } else {
                            // Reached for a set path and also whenever there is no login.user
                            // extra, so an empty or "null" path can be passed here.
                            profileImageView.setImagePath(profileImagePath);
                        }

                        String name = response.getName();
                        // The SNS name fills only an empty server name and is cut to its first 12
                        // chars, e.g. a 15-character name keeps characters 0 to 11.
                        if (loginUser != null && TextUtils.isEmpty(name)) {

                            name = loginUser.getSnsUserName();
                            if (name != null && name.length() > 12) {

                                name = name.substring(0, 12);
                            }
                        }
                        nameField.setText(name);
                        // The nickname has no SNS fallback and is shown exactly as the server
                        // returned it.
                        nicknameField.setText(response.getNickname());

                        areaText = response.getArea() != null ? response.getArea() : "";
                        genreText = response.getGenre() != null ? response.getGenre() : "";
                        menuText = response.getMenu() != null ? response.getMenu() : "";
                        introductionText = response.getIntroduction() != null ? response.getIntroduction() : "";
                        urlText = response.getUrl() != null ? response.getUrl() : "";

                        // Dismissed once the fields are filled; the SNS image callback is separate
                        // and may still arrive after this.
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Logger.logError("ERROR: " + error.getMessage());

                progressDialog.dismiss();

                ErrorDialogFragment.newInstance("プロフィール情報が取得できませんでした。", error).showIn(getSupportFragmentManager());
            }
        });
        // The class-name tag lets onDestroy cancel this request if the activity closes first.
        request.setTag(ProfileRegistrationActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Cancels every pending request tagged with this class name, whether the profile load or
        // the update.
        CafeSnapApplication.getRequestQueue().cancelAll(ProfileRegistrationActivity.class.getName());
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_next: {
                // Field values are read at tap time; the five text values are the loaded ones
                // unchanged, and imageFile may be null.
                final UploadData data = new UploadData();
                data.setNickname(nicknameField.getText().toString());
                data.setName(nameField.getText().toString());
                data.setIntroduction(introductionText);
                data.setImageFile(imageFile);
                data.setArea(areaText);
                data.setGenre(genreText);
                data.setMenu(menuText);
                data.setUrl(urlText);

                // Because the new dialog is not cancellable, a second tap can't happen while an
                // update is in flight.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("更新中...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();

                Request<JSONObject> request = new UserProfileEditRequest(currentUser, data,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                progressDialog.dismiss();

                                try {
                                    // If imagePath is missing, the image URL is kept as it was,
                                    // and the names are still updated and saved.
                                    currentUser.setUserName(data.getNickname());
                                    // The nickname field is stored as the user name and the name
                                    // field as the unique name.
                                    currentUser.setUniqueName(data.getName());
                                    if (response.has("imagePath")) {
                                        // A JSONException here skips saving, so the stored login
                                        // user keeps its old values while the screen still
                                        // finishes with RESULT_OK.
                                        currentUser.setImageUrl(response.getString("imagePath"));
                                    }

                                    LoginStore.saveLoginUser(getApplicationContext(), currentUser);
                                } catch (JSONException e) {

                                    Logger.logError("e: " + e);
                                }

                                // Removes the SNS image cached in onCreate; delete returns false
                                // without throwing when no such file exists.
                                File file = new File(getApplicationContext().getCacheDir(), "profile.jpg");
                                file.delete();

                                Intent i = new Intent();
                                // The caller receives the nickname as typed, read from the field
                                // again at response time.
                                i.putExtra("nickname", nicknameField.getText().toString());
                                setResult(RESULT_OK, i);

                                finish();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Logger.logError("ERROR: " + error.getMessage());

                        progressDialog.dismiss();

                        ErrorResponse errorResponse = new ErrorResponse(error);

                        // A non-empty message parsed from the error is shown as an input error and
                        // ends handling; otherwise the generic failure dialog is shown.
                        if (!TextUtils.isEmpty(errorResponse.getMessage())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ProfileRegistrationActivity.this);
                            builder.setTitle("入力に不備があります");
                            builder.setMessage(errorResponse.getMessage());
                            builder.setPositiveButton("OK", null);
                            builder.create().show();
                            return;
                        }

                        ErrorDialogFragment.newInstance("プロフィールの更新に失敗しました。", error).showIn(getSupportFragmentManager());
                    }
                });

                request.setTag(ProfileRegistrationActivity.class.getName());
                CafeSnapApplication.getRequestQueue().add(request);
                break;
            }

            case R.id.img_profile: {
                // Without permission the system request is shown and the tap ends here, so the
                // user has to tap the image again after granting.
                if (!hasStoragePermission()) {
                    return;
                }
                PhotoSourceDialog dialog = new PhotoSourceDialog();
                dialog.setListener(this);
                // PhotoSourceDialog is shown with the platform fragment manager, while the error
                // dialogs use the support one.
                dialog.show(getFragmentManager(), null);

                break;
            }
        }
    }

    /**
     * ストレージのパーミッションがあるか確認する.
     *
     * @return パーミッションがあるならtrue またはパーミッションのリクエスト画面を表示してfalse
     */
    private boolean hasStoragePermission() {

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {

            // Request code 32 is used for storage and 31 for the camera request below.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 32);

            return false;
        }

        return true;
    }

    @Override
    public void onSourceSelected(int selectedIndex) {

        switch (selectedIndex) {

            // Index 0 is the camera and 1 the gallery; any other index does nothing. Without
            // camera permission the request is shown and the choice is dropped, so it has to be
            // made again.
            case 0: {
                int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 31);
                    return;
                }
                ImagePicker.startCamera(this);
                break;
            }
            case 1: {
                startImagePick();
                break;
            }
        }
    }

    /**
     * Retry from an error dialog closes this screen instead of reloading the profile.
     */
    @Override
    public void onRetry() {

        finish();
    }
}
