/*
 * Shows one cafe's details. onCreate takes the cafe id from an extra or a deep-link path, then
 * either restores saved store data or fetches it with a tagged request. StoreInfoFragment is
 * placed in the container once data exists and the screen is not paused; otherwise onResume places
 * it. The bookmark action opens a status dialog whose choice flows through onFavoriteSelected into
 * sendBookmarkStatus, which syncs the star, the dialog position and bookmarkStatus from the server
 * reply. Share builds one send intent per app, and photo goes through source choice, permissions,
 * pick and crop to SendContributionActivity. App indexing starts after a successful load and ends
 * in onStop, and onDestroy cancels every request under the shared tag.
 */
package jp.co.zennoro.cafesnap.activity.store;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.github.amlcurran.showcaseview.ShowcaseView;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.activity.contribution.register.SendContributionActivity;
import jp.co.zennoro.cafesnap.api.ShopDetail;
import jp.co.zennoro.cafesnap.api.model.Cafe;
import jp.co.zennoro.cafesnap.request.StoreFavoriteRequest;
import jp.co.zennoro.cafesnap.request.StoreInfoRequest;
import jp.co.zennoro.cafesnap.fragment.StoreInfoFragment;
import jp.co.zennoro.cafesnap.util.CropCallback;
import jp.co.zennoro.cafesnap.util.ImagePickCallback;
import jp.co.zennoro.cafesnap.util.ImagePicker;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.ViewUtils;
import jp.co.zennoro.cafesnap.view.dialog.CameraSourceDialog;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;
import jp.co.zennoro.cafesnap.view.dialog.FavoriteSelectDialog;
import jp.co.zennoro.cafesnap.view.dialog.FavoriteSelectListener;
import jp.co.zennoro.cafesnap.view.dialog.ImageSourceListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * カフェ詳細画面
 */
public final class StoreDetailActivity extends BasePermissionActivity implements ImageSourceListener, FavoriteSelectListener {

    /**
     * Shown by onResume while storeInfo is null, and hidden by onResume or the load callback once
     * data exists.
     */
    private ContentLoadingProgressBar progressBar;
    /**
     * 0 means not bookmarked and leaves the star inactive; 1 and 2 are the two saved statuses
     * named in the reply toasts. The value survives recreation and is reapplied to the star after
     * the menu is built.
     */
    private int bookmarkStatus;
    /**
     * The cafe name plus a newline once loaded, prefixed to the web URL for most share targets; it
     * stays empty until then.
     */
    private String shareText = "";
    private FavoriteSelectDialog bookmarkStatusDialog;
    /**
     * Cached from the menu tap, or looked up in sendBookmarkStatus; it stays null if the star view
     * cannot be found.
     */
    private ActionMenuItemView bookmarkItemView;
    private int cafeId;
    private String cafeName;
    private String cafeIntroduction;
    private ShowcaseView bookmarkTip;
    /**
     * Built in onCreate. It is connected in startAppIndexing and disconnected in onStop, both only
     * when cafeName and cafeIntroduction are set.
     */
    private GoogleApiClient apiClient;
    private ShopDetail storeInfo;
    /**
     * Set in onPause and cleared in onResume; the load callback skips its fragment transaction
     * while this is true and leaves it to onResume.
     */
    private boolean paused = false;
    /**
     * Read once when the class is initialised and used for share links.
     */
    private static final String appBaseUrl = ServerUrls.getWebBaseUrl();

    /**
     * Builds one explicit ACTION_SEND intent per app that accepts text/plain. Example: cafeId 42
     * and shareText "Cafe A\n" give "Cafe A\n" + base + "/c/42". It returns without showing
     * anything when no app handles the intent.
     */
    private void shareCafe(final String shareText, final int cafeId) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        final String webUrl = appBaseUrl + "/c/" + cafeId;
        final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
        if (activities.isEmpty()) {
            return;
        }
        final List<Intent> targetedShareIntents = new ArrayList<>();
        for (final ResolveInfo info : activities) {
            final String messageContainingUrl;
            final Intent targetedShareIntent = (Intent) intent.clone();
            // That one package receives the bare URL without the name line; the comparison is
            // case-insensitive.
            if (info.activityInfo.packageName.toLowerCase().equals("com.facebook.katana")) {
                messageContainingUrl = webUrl;
            } else {
                messageContainingUrl = shareText + webUrl;
            }
            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, messageContainingUrl);
            targetedShareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            targetedShareIntents.add(targetedShareIntent);
        }
        // The chooser needs a base intent, so the first targeted intent is removed and the rest go
        // in as initial intents, and that app is listed once. The list holds at least one entry
        // because of the empty check above.
        final Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "選択");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        startActivity(chooserIntent);
    }

    /**
     * Both values are set only by a successful load. onStop tests the same condition, so end and
     * disconnect pair with this start.
     */
    private void startAppIndexing() {
        if (cafeName != null && cafeIntroduction != null) {
            apiClient.connect();
            com.google.android.gms.appindexing.AppIndex.AppIndexApi.start(apiClient, buildViewAction());
        }
    }

    /**
     * The target looks up targetId each time getPoint is called rather than once, so the menu item
     * can be laid out after the tip is built. Tapping the tip's button hides it.
     */
    private ShowcaseView createBookmarkTip(final int targetId) {
        final com.github.amlcurran.showcaseview.targets.Target target = new com.github.amlcurran.showcaseview.targets.Target() {
            @Override
            public Point getPoint() {
                final com.github.amlcurran.showcaseview.targets.ViewTarget view = new com.github.amlcurran.showcaseview.targets.ViewTarget(targetId, StoreDetailActivity.this);
                return view.getPoint();
            }
        };
        final ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
        builder.setTarget(target);
        builder.setContentTitle("お気に入り");
        builder.setContentText("★をタップすると、気になるカフェを\nお気に入りに登録できます。");
        builder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookmarkTip != null) {
                    bookmarkTip.hide();
                }
            }
        });
        return builder.build();
    }

    @Override
    public void onFavoriteSelected(int status, Cafe cafe) {
        switch (status) {
            case 0:
                sendBookmarkStatus(0);
                break;

            case 1:
                sendBookmarkStatus(1);
                break;

            case 2:
                sendBookmarkStatus(2);
                break;
        }
    }

    @Override
    protected void onCameraAndStorageGranted() {
        CafeSnapApplication.trackEvent("カメラから投稿", null);
        launchCamera();
    }

    @Override
    protected void onStorageGranted() {
        CafeSnapApplication.trackEvent("アルバムから投稿", null);
        pickFromGallery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImagePicker.handleImagePickResult(requestCode, resultCode, data, this, new ImagePickCallback() {
            @Override
            public void onPicked(final Uri imageUri) {
                sendPhotos(imageUri, ImagePicker.getCropImageUri(StoreDetailActivity.this));
            }
        });
        ImagePicker.handleCropResult(requestCode, resultCode, data, new CropCallback() {
            @Override
            public void onSuccess(final Uri croppedImageUri) {
                final Intent intent = new Intent(StoreDetailActivity.this, SendContributionActivity.class);
                intent.putExtra("contribution.image.uri", croppedImageUri.toString());
                intent.putExtra("cafe.name", cafeName);
                intent.putExtra("cafe.id", cafeId);
                startActivity(intent);
            }

            @Override
            public void failed(final Exception error) {
                Toast.makeText(StoreDetailActivity.this, "画像の保存に失敗しました", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bookmarkTip != null) {
            bookmarkTip.hide();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storedetail);
        // Defaults to 0 when the extra is missing; a deep link below can replace it.
        cafeId = getIntent().getIntExtra("cafe.id", 0);
        cafeName = getIntent().getStringExtra("cafe.name");
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progressbar);
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);
        apiClientBuilder.addApi(com.google.android.gms.appindexing.AppIndex.API);
        apiClient = apiClientBuilder.build();
        if (getIntent().getData() != null) {
            // A deep link overrides the extra: path "/c/123" gives segments ["c", "123"] and
            // cafeId 123. A path with fewer than two segments, or a non-numeric second segment,
            // shows an error and closes the screen.
            try {
                cafeId = Integer.valueOf(getIntent().getData().getPathSegments().get(1));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                Toast.makeText(getApplicationContext(), "店舗情報が取得できませんでした", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        // Restores what onSaveInstanceState wrote. storeInfo may come back null if the earlier
        // load never finished, and that leads to a fresh fetch below.
        if (savedInstanceState != null) {
            storeInfo = (ShopDetail) savedInstanceState.getSerializable("key.store.info");
            shareText = savedInstanceState.getString("key.store.name", "");
            bookmarkStatus = savedInstanceState.getInt("key.bookmark.status");
        }
        // userId is null for a signed-out user and is passed to the request as is.
        if (storeInfo == null || getSupportFragmentManager().getFragments() == null) {
            final LoginUser currentUser = LoginStore.getLoginUser(getApplicationContext());
            final String userId = (currentUser != null) ? currentUser.getUserId() : null;
            final Request<JSONObject> request = new StoreInfoRequest(cafeId, userId, new Response.Listener<ShopDetail>() {
                @Override
                public void onResponse(final ShopDetail response) {
                    progressBar.hide();
                    storeInfo = response;
                    // Example: name "Cafe A" gives shareText "Cafe A\n".
                    shareText = response.getInfo().getName() + "\n";
                    final View bookmarkView = findViewById(R.id.action_bookmark);
                    bookmarkStatus = response.getFavoriteStatus();
                    // The star view exists only once the menu is laid out. If the reply arrives
                    // first, the runnable posted in onCreateOptionsMenu applies the status
                    // instead, so either order ends with the right star.
                    if (bookmarkStatus != 0 && bookmarkView != null) {
                        bookmarkView.setActivated(true);
                    }
                    getSupportActionBar().setTitle(storeInfo.getInfo().getName());

                    // A fragment commit after state is saved throws, and onPause comes before
                    // that. While paused the commit is skipped, and onResume adds the fragment
                    // because none exists yet.
                    if (!paused) {
                        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.container, StoreInfoFragment.newInstance(storeInfo, cafeId));
                        transaction.commit();
                    }
                    cafeName = response.getInfo().getName();
                    // cafeIntroduction is set only here, so app indexing starts only after a successful
                    // load.
                    cafeIntroduction = response.getIntroduction();
                    startAppIndexing();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final com.android.volley.VolleyError error) {
                    final com.android.volley.NetworkResponse errorResponse = error.networkResponse;
                    // HTTP 410 gets the closed-or-deleted message, and any other failure gets the
                    // generic one; the screen closes in both cases.
                    if (errorResponse != null && errorResponse.statusCode == 410) {
                        Toast.makeText(getApplicationContext(), "閉店した店舗か削除済みの店舗です", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "店舗情報が取得できませんでした", Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }
            });
            // Every request here shares this tag so that onDestroy can cancel them together.
            request.setTag(StoreDetailActivity.class.getName());
            CafeSnapApplication.getRequestQueue().add(request);
        }
        // The title passed with the intent shows at once; the load callback later replaces it with
        // the server's name.
        if (getIntent().hasExtra("cafe.name")) {
            getSupportActionBar().setTitle(cafeName);
        }
        // One dialog instance is reused for every tap; its position follows bookmarkStatus.
        bookmarkStatusDialog = new FavoriteSelectDialog();
        bookmarkStatusDialog.setListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_storedetail, menu);
        // The preference becomes true the first time the tip is built, so the tip appears only on
        // the first menu creation after install, padded 55dp from the bottom.
        final boolean showedTip = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_show_store_detail_first_time", false);
        if (!showedTip) {
            bookmarkTip = createBookmarkTip(R.id.action_bookmark);
            bookmarkTip.setPadding(0, 0, 0, ViewUtils.dpToPx(this, 55));
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_show_store_detail_first_time", true).apply();
        }
        // The star's view is made after this returns, so a status restored before it is shown then.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                final View bookmarkView = findViewById(R.id.action_bookmark);
                if (bookmarkStatus != 0 && bookmarkView != null) {
                    bookmarkView.setActivated(true);
                }
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops pending load and bookmark callbacks from reaching this finished
        // activity.
        CafeSnapApplication.getRequestQueue().cancelAll(StoreDetailActivity.class.getName());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Any menu tap dismisses the first-run tip.
        if (bookmarkTip != null) {
            bookmarkTip.hide();
        }

        final int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.action_bookmark:
                final boolean loggingIn = LoginStore.isLoggedIn(getApplicationContext());
                if (!loggingIn) {
                    Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                } else {
                    CafeSnapApplication.trackEvent("お気に入りボタンをタップ", null);
                    // Cached so that sendBookmarkStatus and its callbacks update this same view.
                    bookmarkItemView = (ActionMenuItemView) findViewById(item.getItemId());

                    // The isAdded check keeps a quick second tap from showing the same fragment
                    // twice. The position preselects the current status.
                    if (!bookmarkStatusDialog.isAdded()) {
                        bookmarkStatusDialog.setPosition(bookmarkStatus);
                        bookmarkStatusDialog.show(getSupportFragmentManager(), "selectStatus");
                    }
                }
                break;
            case R.id.action_share:
                CafeSnapApplication.trackEvent("シェア", null);
                shareCafe(shareText, cafeId);
                break;
            case R.id.action_photo:
                if (!LoginStore.isLoggedIn(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "ログインが必要です。", Toast.LENGTH_LONG).show();
                } else {
                    CafeSnapApplication.trackEvent("投稿", null);
                    final CameraSourceDialog dialog = new CameraSourceDialog();
                    dialog.setListener(this);
                    // Uses the platform fragment manager, unlike the bookmark dialog, which uses
                    // the support manager.
                    dialog.show(getFragmentManager(), null);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Matches the spinner to whether data exists, including data restored from saved state.
        if (storeInfo == null) {
            progressBar.show();
        } else {
            progressBar.hide();
        }
        // Adds the fragment when the load finished while paused or when state was restored without
        // one; an existing fragment is left in place.
        if (getSupportFragmentManager().getFragments().isEmpty() && storeInfo != null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, StoreInfoFragment.newInstance(storeInfo, cafeId));
            transaction.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // storeInfo may be null here, and onCreate then fetches again.
        outState.putSerializable("key.store.info", storeInfo);
        outState.putString("key.store.name", shareText);
        outState.putInt("key.bookmark.status", bookmarkStatus);
    }

    @Override
    protected void onStop() {
        // Same condition as startAppIndexing, so end is called only after start.
        if (cafeName != null && cafeIntroduction != null) {
            com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(apiClient, buildViewAction());
            apiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onSourceSelected(int source) {
        // Source 0 (camera) needs camera and storage write permission; source 1 (gallery) needs
        // storage write only. If one is missing, the request is made and the matching granted
        // callback continues later. Any other source does nothing.
        if (source == 0) {
            if (androidx.core.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || androidx.core.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestCameraAndStoragePermission();
                return;
            }
            CafeSnapApplication.trackEvent("カメラから投稿", null);
            launchCamera();
        } else if (source == 1) {
            if (androidx.core.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
                return;
            }
            CafeSnapApplication.trackEvent("アルバムから投稿", null);
            pickFromGallery();
        }
    }

    /**
     * Describes the cafe by name, introduction and web URL base + "/c/" + id as a completed view.
     * Start and end each build a fresh action from the same fields.
     */
    public com.google.android.gms.appindexing.Action buildViewAction() {
        final com.google.android.gms.appindexing.Thing.Builder objectBuilder = new com.google.android.gms.appindexing.Thing.Builder();
        objectBuilder.setName(cafeName);
        objectBuilder.setDescription(cafeIntroduction);
        objectBuilder.setUrl(Uri.parse(ServerUrls.getWebBaseUrl() + "/c/" + cafeId));
        final com.google.android.gms.appindexing.Action.Builder actionBuilder = new com.google.android.gms.appindexing.Action.Builder("http://schema.org/ViewAction");
        return actionBuilder.setObject(objectBuilder.build()).setActionStatus("http://schema.org/CompletedActionStatus").build();
    }

    /**
     * The star is made unclickable while the request is pending and made clickable again by both
     * the success and the error callback.
     */
    public void sendBookmarkStatus(final int status) {
        if (bookmarkItemView == null) {
            bookmarkItemView = (ActionMenuItemView) findViewById(R.id.action_bookmark);
        }

        if (bookmarkItemView != null) {
            bookmarkItemView.setClickable(false);
        }

        final LoginUser currentUser = LoginStore.getLoginUser(getApplicationContext());

        final Request<JSONObject> request = new StoreFavoriteRequest(currentUser, cafeId, status, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // A missing or null "status", or a parse error, counts as 0. The star is then
                // cleared and the dialog reset to unbookmarked.
                int status = 0;
                try {
                    if (!response.isNull("status")) {
                        status = response.getInt("status");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Example: reply {"status":2} shows the "went" toast, activates the star and
                // stores 2. A value outside 0 to 2 shows no toast but still activates the star.
                switch (status) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "お気に入りから解除しました。", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "「行きたい」に登録しました。", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), "「行った」に登録しました。", Toast.LENGTH_SHORT).show();
                        break;
                }
                if (bookmarkItemView != null) {
                    if (status == 0) {
                        bookmarkItemView.setActivated(false);
                    } else {
                        bookmarkItemView.setActivated(true);
                    }
                    bookmarkItemView.setClickable(true);
                }
                // The server's status, not the requested one, becomes the dialog position and the
                // saved state.
                bookmarkStatusDialog.setPosition(status);
                bookmarkStatus = status;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final com.android.volley.VolleyError error) {
                Logger.logError("ERROR: " + error.getMessage());
                final ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance("お気に入りを登録できませんでした。", error);
                errorDialog.showIn(getSupportFragmentManager());
                // On error, bookmarkStatus, the star's activated state and the dialog position are
                // left unchanged.
                if (bookmarkItemView != null) {
                    bookmarkItemView.setClickable((true));
                }
            }
        });
        request.setTag(StoreDetailActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }
}
