/*
 * Lets a logged-in user post one photo together with a genre, a cafe and a comment. onCreate takes
 * the image from saved state, from an explicit URI extra, or from a shared stream that is handed
 * to sendPhotos with a crop target. It restores the cafe from the intent or saved state, and
 * requests random hashtags, showing the first five as tags that append to the comment when tapped.
 * Tapping the image opens a source dialog that leads to permission requests. onActivityResult then
 * routes cafe search results, picked images and crop results into the cafe fields and imageUri.
 * postContribution validates the form, blocks the screen with a progress dialog, uploads the file,
 * and on success opens the single contribution screen and finishes.
 */
package jp.co.zennoro.cafesnap.activity.contribution.register;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.greenfrvr.hashtagview.HashtagView;

import java.io.File;
import java.util.ArrayList;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.request.ContributionRegisterRequest;
import jp.co.zennoro.cafesnap.request.RandomHashtagRequest;
import jp.co.zennoro.cafesnap.api.ContributionDetail;
import jp.co.zennoro.cafesnap.api.HashTagListResponse;
import jp.co.zennoro.cafesnap.api.model.CafeSummary;
import jp.co.zennoro.cafesnap.api.model.HashTag;
import jp.co.zennoro.cafesnap.api.model.UserInfo;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.CropCallback;
import jp.co.zennoro.cafesnap.util.ImagePickCallback;
import jp.co.zennoro.cafesnap.util.ImagePicker;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.dialog.CameraSourceDialog;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;
import jp.co.zennoro.cafesnap.view.dialog.ImageSourceListener;

/**
 * 写真投稿Activity
 */
public class SendContributionActivity extends BasePermissionActivity implements
        View.OnClickListener, TextWatcher, ImageSourceListener {

    private EditText commentEditText;
    private RadioGroup genreGroup;
    private TextView countView;
    /**
     * Set only from a cafe search result; validateInput accepts either this or cafeName, and
     * onSaveInstanceState prefers this cafe's name over cafeName.
     */
    private CafeSummary cafe;
    private ImageView contributionImage;
    private Button cafeButton;
    private HashtagView hashtagView;

    /**
     * Its path is read as a local file path both for the size check and for the upload, so it must
     * point at a file on the device.
     */
    private Uri imageUri;
    /**
     * Stays 0 unless the intent, saved state or a cafe search result supplies an id.
     */
    private int cafeId;
    private String cafeName;

    /**
     * These three are filled from the upload response and forwarded unchanged to
     * SingleContributionActivity.
     */
    private int contributionId;
    private int favoriteStatus;
    private ArrayList<UserInfo> recommendUsers;
    /**
     * Created anew on each post; onDestroy dismisses it if it is still showing.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In landscape the soft keyboard is kept hidden when the screen opens.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        setContentView(R.layout.activity_send_contribution);

        // Returning here, before any view lookup, leaves every view field unset, so nothing below
        // may run for a logged-out user.
        if (!LoginStore.isLoggedIn(this)) {
            Toast.makeText(this, "投稿するには、CafeSnapでログインしてください", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Saved state wins over the intent, so after rotation the screen keeps a cropped image
        // rather than reloading the original extra.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("state.image.uri");
        } else if (getIntent().hasExtra("contribution.image.uri")) {
            imageUri = Uri.parse(getIntent().getStringExtra("contribution.image.uri"));
        } else if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
            CafeSnapApplication.trackEvent("共有から投稿", null);

            Bundle bundle = getIntent().getExtras();
            Object object = bundle.get(Intent.EXTRA_STREAM);

            // Only a single Uri payload is accepted; any other stream type shows the error dialog,
            // whose OK button finishes the activity.
            if (object instanceof Uri) {
                Uri cropImageUri = ImagePicker.getCropImageUri(this);
                sendPhotos((Uri) object, cropImageUri);
            } else {
                showImageError();
            }
        } else {
            showImageError();
        }

        contributionImage = findViewById(R.id.img_contribution);
        contributionImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        contributionImage.setImageURI(imageUri);
        contributionImage.setOnClickListener(this);

        Button sendButton = findViewById(R.id.btn_post_contribution);
        sendButton.setOnClickListener(this);

        cafeButton = findViewById(R.id.btn_select_cafe);
        cafeButton.setOnClickListener(this);

        // Both extras must be present; a missing id would otherwise fall back to 0.
        if (getIntent().hasExtra("cafe.id") && getIntent().hasExtra("cafe.name")) {
            cafeId = getIntent().getIntExtra("cafe.id", 0);
            cafeName = getIntent().getStringExtra("cafe.name");
            cafeButton.setText(cafeName);
        }

        // onSaveInstanceState always stores the id, so the name is the value checked to tell
        // whether a cafe had really been chosen.
        if (savedInstanceState != null && savedInstanceState.getString("state.cafe.name") != null) {
            cafeId = savedInstanceState.getInt("state.cafe.id");
            cafeName = savedInstanceState.getString("state.cafe.name");
            cafeButton.setText(cafeName);
        }

        genreGroup = findViewById(R.id.radio_group_genre);
        commentEditText = findViewById(R.id.edit_contribution_comment);
        commentEditText.addTextChangedListener(this);

        countView = findViewById(R.id.txt_count);

        hashtagView = findViewById(R.id.hash_tag_view);

        // Hashtag failures are ignored.
        RandomHashtagRequest request = new RandomHashtagRequest(new Response.Listener<HashTagListResponse>() {
            @Override
            public void onResponse(HashTagListResponse response) {
                showHashtags(hashtagView, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        CafeSnapApplication.getRequestQueue().add(request);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("state.image.uri", imageUri);
        outState.putInt("state.cafe.id", cafeId);
        // The id stored here is the latest one, whether it came from the intent or from a search
        // result.
        outState.putString("state.cafe.name", cafe != null ? cafe.getName() : cafeName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the tagged upload so Volley delivers no callback into a destroyed activity.
        CafeSnapApplication.getRequestQueue().cancelAll(SendContributionActivity.class.getName());
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsLogger.trackScreen(R.string.screen_send_contribution, this);

        // Asked again on every resume for as long as storage access is not granted; request code
        // 32.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 32);
        }
    }

    @Override
    protected void onCameraAndStorageGranted() {
        // Camera source path, reached after both permissions are granted.
        launchCamera();
    }

    @Override
    protected void onStorageGranted() {
        // Gallery source path, reached after storage permission is granted.
        pickFromGallery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 101 is the code used when onClick starts the cafe search; a null intent, as on back,
        // leaves the current cafe unchanged.
        if (requestCode == 101) {
            if (intent == null) {
                return;
            }
            if (intent.hasExtra("search.store")) {
                cafe = (CafeSummary) intent.getSerializableExtra("search.store");
                cafeButton.setText(cafe.getName());
                cafeId = cafe.getId();
            }
        }

        // Every result is also offered to both ImagePicker handlers, whatever the request code. A
        // picked image is passed on with a fresh crop target, so its cropped copy arrives later
        // through handleCropResult.
        ImagePicker.handleImagePickResult(requestCode, resultCode, intent, this, new ImagePickCallback() {
            @Override
            public void onPicked(Uri sourceUri) {
                sendPhotos(sourceUri, ImagePicker.getCropImageUri(SendContributionActivity.this));
            }
        });

        ImagePicker.handleCropResult(requestCode, resultCode, intent, new CropCallback() {
            @Override
            public void onSuccess(Uri uri) {
                // The cropped file is shown from its path and becomes imageUri, so the size check
                // and the upload use the cropped copy.
                Drawable drawable = Drawable.createFromPath(uri.getPath());
                contributionImage.setImageDrawable(drawable);
                imageUri = uri;
            }

            @Override
            public void failed(Exception e) {
                Toast.makeText(SendContributionActivity.this, "画像の保存に失敗しました", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_post_contribution:
                postContribution();
                break;
            case R.id.btn_select_cafe:
                Intent intent = new Intent(this, SendCafeSearchActivity.class);
                // The result returns to onActivityResult under code 101.
                startActivityForResult(intent, 101);
                break;
            case R.id.img_contribution:
                CameraSourceDialog dialog = new CameraSourceDialog();
                dialog.setListener(this);
                // The dialog reports the user's choice through onSourceSelected.
                dialog.show(getFragmentManager(), null);
                break;
        }
    }

    /**
     * 写真投稿処理を行う.
     */
    private void postContribution() {

        CafeSnapApplication.trackEvent("投稿する", null);

        // With no radio button checked genreName yields "", but validateInput rejects that case
        // before the value is used.
        String genre = genreName(genreGroup.getCheckedRadioButtonId());
        String comment = commentEditText.getText().toString();

        if (!validateInput()) {
            return;
        }

        // The dialog is not cancelable, so the form cannot be sent twice while an upload runs.
        // Both callbacks dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("写真投稿");
        progressDialog.setMessage("送信中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        ContributionRegisterRequest request = new ContributionRegisterRequest(
                LoginStore.getLoginUser(getApplicationContext()),
                comment,
                cafeId,
                new File(imageUri.getPath()),
                genre,
                new Response.Listener<ContributionDetail>() {
                    @Override
                    public void onResponse(ContributionDetail contributionDetail) {
                        contributionId = contributionDetail.getContributionId();
                        favoriteStatus = contributionDetail.getFavoriteStatus();
                        recommendUsers = contributionDetail.getVisitedUsers();

                        progressDialog.dismiss();

                        Intent intent = new Intent(SendContributionActivity.this, SingleContributionActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("recommend.users", recommendUsers);
                        bundle.putInt("favorite.status", favoriteStatus);
                        bundle.putInt("contribution.id", contributionId);
                        bundle.putInt("cafe.id", cafeId);
                        // The cafe.name extra is the fixed label 投稿 rather than cafeName.
                        bundle.putString("cafe.name", "投稿");
                        intent.putExtras(bundle);

                        startActivity(intent);
                        // Finishing removes the form from the back stack once the post exists.
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                ErrorDialogFragment.newInstance("写真の投稿に失敗しました。", error).showIn(getSupportFragmentManager());
            }
        });
        // This tag is what onDestroy cancels by.
        request.setTag(SendContributionActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence text, int i, int i1, int i2) {
        int length = text.length();
        // Shows the remaining characters out of 200. For example, 185 characters shows 15 and 210
        // shows -10; nothing here stops input.
        countView.setText(String.valueOf(200 - length));
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onSourceSelected(int index) {
        // Index 0 is the camera and 1 the gallery; any other index does nothing.
        if (index == 0) {
            requestCameraAndStoragePermission();
        } else if (index == 1) {
            requestStoragePermission();
        }
    }

    /**
     * ラジオボタンを選択されたジャンルに変換して返す.
     */
    private String genreName(int checkedRadioId) {
        // Any id other than these two, including -1 for none, maps to "".
        if (checkedRadioId == R.id.radio_atmosphere) {
            return "atmosphere";
        } else if (checkedRadioId == R.id.radio_food) {
            return "food";
        }

        return "";
    }

    /**
     * 入力をバリデーションする
     */
    private boolean validateInput() {
        // ジャンルが選択されているか そうでなければ未選択のToastを出して終了
        if (genreGroup.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getApplicationContext(), "ジャンルが未選択です", Toast.LENGTH_SHORT).show();
            return false;
        }

        // 店舗が選択されているか そうでなければ未選択のToastを出して終了
        if (cafe == null && cafeName == null) {
            Toast.makeText(getApplicationContext(), "店舗が未選択です", Toast.LENGTH_SHORT).show();
            return false;
        }

        // 画像が選択されているか そうでなければ未選択のToastを出して終了
        if (imageUri == null) {
            Toast.makeText(getApplicationContext(), "画像が未選択です", Toast.LENGTH_SHORT).show();
            return false;
        }

        // サイズ制限計測
        File file = new File(imageUri.getPath());
        // The limit is 8,000,000 bytes, so an 8,388,608-byte file is rejected. File.length()
        // returns 0 for a missing file, which therefore passes this check.
        if (file.length() > 8000000L) {
            Toast.makeText(getApplicationContext(), "画像のサイズが大きすぎます。8MB以下で投稿してください。", Toast.LENGTH_SHORT).show();
            // The size is logged as text, for example "9000000bytes".
            CafeSnapApplication.trackEvent("画像サイズエラー", file.length() + "bytes");
            return false;
        }

        return true;
    }

    /**
     * 画像のロード失敗ダイアログを表示
     */
    private void showImageError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // OK finishes the activity, because the screen has no image to post.
        builder.setMessage("画像を取得できませんでした")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * ハッシュタグを表示する
     */
    private void showHashtags(HashtagView view, HashTagListResponse list) {

        ArrayList<HashTag> tags= new ArrayList<>();

        // At most the first five records are shown; a shorter list is shown whole.
        if (list.getRecords().size() < 5) {
            tags.addAll(list.getRecords());
        } else {
            tags.addAll(list.getRecords().subList(0, 5));
        }

        HashtagView hashtagView = view;
        hashtagView.setData(tags, new HashtagView.DataTransform<HashTag>() {
            @Override
            public CharSequence prepare(HashTag data) {
                // Each tag is labelled with a leading #.
                return "#" + data.getName();
            }
        });

        hashtagView.addOnTagClickListener(new HashtagView.TagsClickListener() {
            @Override
            public void onItemClicked(Object data) {
                HashTag tag = (HashTag) data;
                // Appends " #name " at the end of the comment; repeated taps add the tag again,
                // and each append updates the counter through onTextChanged.
                commentEditText.append(" #" + tag.getName() + " ");
            }
        });
    }
}
