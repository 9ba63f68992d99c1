/*
 * Shows one cafe's details. Store info is fetched with a Volley request, or restored from saved
 * state, and handed to a child StoreInfoFragment while the cafe name goes into the action bar. The
 * options menu drives three actions: posting a photo after a camera-or-album choice and permission
 * checks, setting a favorite status through a dialog and a second request, and sharing a web link.
 * bookmarkStatus is the shared state: the info response sets it, saved state carries it across
 * recreation, and each favorite response updates it, and it drives both the star's activated look
 * and the dialog's preselected item. Both requests carry the class name as their tag so onDetach
 * can cancel whatever is still pending.
 */
package jp.co.zennoro.cafesnap.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.api.ShopDetail;
import jp.co.zennoro.cafesnap.api.model.Cafe;
import jp.co.zennoro.cafesnap.request.StoreFavoriteRequest;
import jp.co.zennoro.cafesnap.request.StoreInfoRequest;
import jp.co.zennoro.cafesnap.util.ImagePicker;
import jp.co.zennoro.cafesnap.util.LoginStore;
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
 * Acts as listener for two dialogs: CameraSourceDialog reports the photo source through
 * onSourceSelected, and FavoriteSelectDialog reports the chosen status through onFavoriteSelected.
 */
public class StoreDetailFragment extends Fragment implements ImageSourceListener, FavoriteSelectListener {
    /**
     * Resolved once when the class loads; share links are built as baseUrl + "/c/" + cafeId.
     */
    private static final String baseUrl = ServerUrls.getWebBaseUrl();

    /**
     * Built only on the first menu creation for which the preference flag is unset, and null
     * otherwise, so every hide call checks for null first.
     */
    private com.github.amlcurran.showcaseview.ShowcaseView bookmarkTooltip;

    /**
     * Comes from the "cafe.id" argument, 0 when that key is absent.
     */
    private int cafeId;
    private ShopDetail storeInfo;
    private ContentLoadingProgressBar progressBar;
    /**
     * Holds the store name plus a trailing newline and is used as the share text prefix; it stays
     * empty until the info response arrives or saved state restores it.
     */
    private String storeName = "";
    /**
     * 0 means not a favorite, and any nonzero value activates the star; the dialog offers 1 and 2
     * as the two favorite kinds.
     */
    private int bookmarkStatus;
    /**
     * Created once per onCreateView and reused for every star tap, with this fragment as its
     * listener.
     */
    private FavoriteSelectDialog statusDialog;
    /**
     * Cached star view; it is looked up from the activity when the star is tapped, or lazily in
     * updateBookmark.
     */
    private ActionMenuItemView bookmarkButton;

    /**
     * The target resolves the star's position through a new ViewTarget each time getPoint is
     * called, so the point comes from the view with that id at that moment rather than one fixed
     * when the tooltip is built.
     */
    private com.github.amlcurran.showcaseview.ShowcaseView createBookmarkTooltip(final int resourceid) {
        com.github.amlcurran.showcaseview.targets.Target provider = new com.github.amlcurran.showcaseview.targets.Target() {
            @Override
            public Point getPoint() {
                return new com.github.amlcurran.showcaseview.targets.ViewTarget(resourceid, getActivity()).getPoint();
            }
        };

        com.github.amlcurran.showcaseview.ShowcaseView.Builder builder = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(getActivity());
        builder.setTarget(provider);
        builder.setContentTitle("お気に入り");
        builder.setContentText("★をタップすると、気になるカフェを\nお気に入りに登録できます。");
        // The listener reads the bookmarkTooltip field at click time, because the field is only
        // assigned after build returns.
        builder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookmarkTooltip != null) {
                    bookmarkTooltip.hide();
                }
            }
        });
        return builder.build();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bookmarkTooltip != null) {
            bookmarkTooltip.hide();
        }
    }

    /**
     * Builds one explicit ACTION_SEND intent per activity that can handle plain text and offers
     * them all in a chooser; when nothing resolves, the method returns without showing anything.
     */
    private void shareCafe(String contentTitle, int cafeId) {
        Intent baseIntent = new Intent(Intent.ACTION_SEND);
        baseIntent.setType("text/plain");

        String url = baseUrl + "/c/" + cafeId;
        PackageManager manager = getActivity().getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(baseIntent, 0);
        if (list.isEmpty()) {
            return;
        }
        List<Intent> targetedShareIntents = new ArrayList<>();

        for (ResolveInfo resolveInfo : list) {
            // Each target gets its own clone so that extras and class names set below do not leak
            // between targets.
            Intent targetedShareIntent = (Intent) baseIntent.clone();
            String packageName = resolveInfo.activityInfo.packageName;

            // For one package name, compared in lower case, the text is the URL alone; every other
            // target gets title plus URL, for example "Name\n" + baseUrl + "/c/12".
            if(packageName.toLowerCase().equals("com.facebook.katana")) {
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, url);
            }
            else {
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, contentTitle + url);
            }

            targetedShareIntent.setClassName(packageName, resolveInfo.activityInfo.name);
            targetedShareIntents.add(targetedShareIntent);
        }

        // The list is known to be non-empty here; with three targets, the first becomes the
        // chooser's main intent and the remaining two are passed as initial intents.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "選択");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
        startActivity(chooserIntent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_storedetail, menu);

        // The flag defaults to false, so the tooltip appears on the first menu creation; the flag
        // is written right away, so the tooltip is never built again even if it was not dismissed.
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_show_store_detail_first_time", false)) {
            bookmarkTooltip = createBookmarkTooltip(R.id.action_bookmark);
            // Adds 55dp of bottom padding to the tooltip view.
            bookmarkTooltip.setPadding(0, 0, 0, ViewUtils.dpToPx(getContext(), 55));
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("pref_show_store_detail_first_time", true).apply();
        }
        // The star's view is made after this returns, so a status restored before it is shown then.
        final View decor = getActivity().getWindow().getDecorView();
        decor.post(new Runnable() {
            @Override
            public void run() {
                // bookmarkStatus is read when the posted runnable runs, so a status set by the
                // response in the meantime is also honoured.
                View view = decor.findViewById(R.id.action_bookmark);
                if (bookmarkStatus != 0 && view != null) {
                    view.setActivated(true);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_storedetail, container, false);
        // Without this call onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle.
        cafeId = arguments.getInt("cafe.id", 0);
        String name = arguments.getString("cafe.name");

        progressBar = (ContentLoadingProgressBar)view.findViewById(R.id.progressbar);

        // Restores the three saved fields; storeInfo may be null if state was saved before the
        // info response arrived.
        if (savedInstanceState != null) {
            storeInfo = (ShopDetail) savedInstanceState.getSerializable("key.store.info");
            storeName = savedInstanceState.getString("key.store.name", "");
            bookmarkStatus = savedInstanceState.getInt("key.bookmark.status");
        }

        // The restore path is taken only when info was actually saved; otherwise the request is
        // sent again, even on recreation.
        if (savedInstanceState != null && storeInfo != null) {
            progressBar.hide();
            //保存された状態から復元
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // replace rather than add, so that the child that the child fragment manager restored
            // is swapped for a fresh one instead of being stacked under it.
            transaction.replace(R.id.container, StoreInfoFragment.newInstance(storeInfo, cafeId));
            transaction.commit();

        } else {
            // When nobody is logged in, loginUserId stays null and the request is sent with it.
            LoginStore.LoginUser user = LoginStore.getLoginUser(getContext());
            String loginUserId = null;
            if (user != null) {
                loginUserId = user.getUserId();
            }

            com.android.volley.Request<JSONObject> request = new StoreInfoRequest(
                    cafeId,
                    loginUserId,
                    new com.android.volley.Response.Listener<ShopDetail>() {
                        @Override
                        public void onResponse(ShopDetail storeInfo) {
                            progressBar.hide();
                            // Qualified with the outer class because the parameter shadows the
                            // field.
                            StoreDetailFragment.this.storeInfo = storeInfo;
                            // The newline separates the name from the URL in the share text.
                            storeName = storeInfo.getInfo().getName() + "\n";
                            // This can be null if the menu is not made yet. The star is then
                            // shown once onCreateOptionsMenu has made it.
                            View view = getActivity().findViewById(R.id.action_bookmark);

                            bookmarkStatus = storeInfo.getFavoriteStatus();

                            if (bookmarkStatus != 0 && view != null) {
                                view.setActivated(true);
                            }
                            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(StoreDetailFragment.this.storeInfo.getInfo().getName());

                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.add(R.id.container, StoreInfoFragment.newInstance(StoreDetailFragment.this.storeInfo, cafeId));
                            // Allows state loss because the response can arrive after the activity
                            // has saved its state, where a plain commit would throw.
                            transaction.commitAllowingStateLoss();
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage("店舗情報が取得できませんでした");
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pops only when the back stack has entries; otherwise the
                                    // dialog just closes and this screen stays up without content.
                                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                }
                            });
                            builder.create();
                            builder.show();
                        }
                    }
            );

            // The tag lets onDetach cancel this request.
            request.setTag(StoreDetailFragment.class.getName());
            CafeSnapApplication.getRequestQueue().add(request);
        }

        // set title
        if (!TextUtils.isEmpty(arguments.getString("cafe.name"))) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(name);
        }

        // A fresh dialog on every onCreateView, wired to this fragment.
        statusDialog = new FavoriteSelectDialog();
        statusDialog.setListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null storeInfo is saved as is, which sends onCreateView down the request path on
        // recreation.
        super.onSaveInstanceState(outState);
        //フラグメントの再構築に備えて状態を保存
        outState.putSerializable("key.store.info", storeInfo);
        outState.putString("key.store.name", storeName);
        outState.putInt("key.bookmark.status", bookmarkStatus);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The tag is the class name, so this cancels pending info and favorite requests of every
        // instance of this fragment, not only this one.
        CafeSnapApplication.getRequestQueue().cancelAll(StoreDetailFragment.class.getName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu tap first calls hide() on the tooltip, whatever the item.
        if (bookmarkTooltip != null) {
            bookmarkTooltip.hide();
        }

        switch (item.getItemId()) {
            case R.id.action_photo: {
                // Records an analytics event before the source dialog opens.
                CafeSnapApplication.trackEvent("投稿", null);
                CameraSourceDialog dialog = new CameraSourceDialog();
                dialog.setListener(this);
                // Shown on the activity's framework fragment manager, not the support one used for
                // the status dialog.
                dialog.show(getActivity().getFragmentManager(), null);
                return true;
            }
            case R.id.action_bookmark: {
                // As on the cafe screen: the status is sent as the logged-in user.
                if (!LoginStore.isLoggedIn(getContext())) {
                    // The toast is shown and the tap is still reported as handled, so nothing else
                    // processes it.
                    Toast.makeText(getContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    return true;
                }
                CafeSnapApplication.trackEvent("お気に入りボタンをタップ", null);

                // Cached so updateBookmark can disable the star and update its look when the
                // response arrives.
                bookmarkButton = (ActionMenuItemView)getActivity().findViewById(item.getItemId());
                // The isAdded check keeps a quick second tap from showing the same dialog instance
                // twice.
                if (!statusDialog.isAdded()) {
                    // Preselects the current status, for example 2 when the cafe is already marked
                    // as visited.
                    statusDialog.setPosition(bookmarkStatus);
                    statusDialog.show(getActivity().getSupportFragmentManager(), "selectStatus");
                }

                return true;
            }
            case R.id.action_share: {
                CafeSnapApplication.trackEvent("シェア", null);
                // Before info loads storeName is empty, so the shared text is just the URL.
                shareCafe(storeName, cafeId);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSourceSelected(int source) {
        // 0 is camera and 1 is album; any other value does nothing.
        switch (source) {
            case 0: {
                int permission1 = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
                int permission2 = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // The camera path needs both camera and storage permission; if either is missing,
                // checkCameraPermission requests both and the camera is not started in this call.
                if (permission1 != PackageManager.PERMISSION_GRANTED ||
                        permission2 != PackageManager.PERMISSION_GRANTED) {
                    checkCameraPermission();
                }
                else {
                    CafeSnapApplication.trackEvent("カメラから投稿", null);
                    ImagePicker.startCamera(getActivity());
                }
                break;
            }
            case 1: {
                int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Without storage permission a request is made and nothing is picked in this call.
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                }
                else {
                    CafeSnapApplication.trackEvent("アルバムから投稿", null);
                    pickImage();
                }
                break;
            }
        }
    }

    /**
     * 写真選択
     */
    protected void pickImage() {
        // GET_CONTENT with the openable category limits the picker to images that can be opened as
        // a stream.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Started on the activity, so the result with code 9726 goes to the activity's
        // onActivityResult, not this fragment's.
        getActivity().startActivityForResult(intent, 9726);
    }

    /**
     * ストレージ権限のリクエスト
     */
    protected void requestStoragePermission() {
        //ストレージ権限リクエスト済みかどうかを確認
        boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The rationale check is false both before the first request and after a permanent denial;
        // in both cases the request goes straight out, and after a permanent denial the system can
        // refuse without showing anything.
        if (shouldRequest) {
            //再リクエスト時はリクエストする理由を表示
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("写真を投稿するには、端末のストレージへのアクセスを許可して下さい");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Code 32 labels the storage-only request, and the result is delivered to the
                    // activity.
                    ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 32);
                }
            });
            builder.create();
            builder.show();
        } else {
            //初回、ダイアログでギャラリーへのアクセス許可を求める
            ActivityCompat.requestPermissions(getActivity(),
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    32);
        }
    }

    @Override
    public void onFavoriteSelected(int status, Cafe cafe) {
        // Passes statuses 0 to 2 to updateBookmark and ignores any other value.
        switch (status) {
            case 0: {
                updateBookmark(0);
                break;
            }
            case 1: {
                updateBookmark(1);
                break;
            }
            case 2: {
                updateBookmark(2);
                break;
            }
        }
    }

    /**
     * Disables the star until the response or error arrives, so a new tap cannot start an
     * overlapping request; the star is looked up here if it was not cached by a tap.
     */
    public void updateBookmark(final int status) {
        if (bookmarkButton == null) {
            bookmarkButton = (ActionMenuItemView)getActivity().findViewById(R.id.action_bookmark);
        }

        if (bookmarkButton != null) {
            bookmarkButton.setClickable(false);
        }

        Bundle arguments = getArguments();
        // Reads the id from the arguments again instead of using the field; both come from the
        // same "cafe.id" key.
        int cafeId = arguments.getInt("cafe.id", 0);

        LoginStore.LoginUser user = LoginStore.getLoginUser(getContext());
        com.android.volley.Request<JSONObject> request = new StoreFavoriteRequest(user, cafeId, status,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        // Stays 0 when "status" is missing, null or unreadable, which then shows
                        // the removal toast and deactivates the star.
                        int favoriteStatus = 0;
                        try {
                            if (!result.isNull("status")) {
                                favoriteStatus = result.getInt("status");
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Any value other than 0, 1 or 2 shows no toast, yet still activates the
                        // star below.
                        switch (favoriteStatus) {
                            case 0: {
                                Toast.makeText(getContext(), "お気に入りから解除しました。", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case 1: {
                                Toast.makeText(getContext(), "「行きたい」に登録しました。", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case 2: {
                                Toast.makeText(getContext(), "「行った」に登録しました。", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }

                        if (bookmarkButton != null) {
                            if (favoriteStatus == 0) {
                                bookmarkButton.setActivated(false);
                            } else {
                                bookmarkButton.setActivated(true);
                            }
                            bookmarkButton.setClickable(true);
                        }

                        // The dialog and the field follow the server's answer, not the requested
                        // value: if 2 was requested and 1 comes back, both show 1.
                        statusDialog.setPosition(favoriteStatus);
                        StoreDetailFragment.this.bookmarkStatus = favoriteStatus;
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logError("ERROR: " + error.getMessage());

                        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance("お気に入りを登録できませんでした。", error);
                        // On failure the star is only made clickable again; its look and
                        // bookmarkStatus keep their previous values.
                        dialog.showIn(getFragmentManager());

                        if (bookmarkButton != null) {
                            bookmarkButton.setClickable(true);
                        }
                    }
                }
        );

        // Tagged like the info request so onDetach cancels it too.
        request.setTag(StoreDetailFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    //カメラパーミッションをチェック＆リクエスト
    protected void checkCameraPermission() {
        boolean shouldRequest1 = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA);
        boolean shouldRequest2 = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The explanation dialog is shown if either permission qualifies for a rationale.
        boolean shouldRequest = (shouldRequest1 || shouldRequest2);

        if (shouldRequest) {
            //再リクエスト時はリクエストする理由を表示
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("撮影した写真をすぐ投稿するには、端末のストレージとカメラの使用を許可して下さい");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Storage and camera are requested together under code 31, with the result
                    // delivered to the activity.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA },
                            31);
                }
            });
            builder.create();
            builder.show();
        }
        else {
            //初回、ダイアログでカメラへのアクセス許可を求める
            ActivityCompat.requestPermissions(getActivity(),
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA },
                    31);
        }

    }
}
