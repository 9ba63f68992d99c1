/*
 * Hosts the main screen: a navigation drawer, toolbar, app bar and floating post menu around one
 * content frame whose fragment is swapped by drawer, header and back-button actions. Each swap
 * goes through showFragment or onBackStackChanged, and both work out the toolbar title, content
 * height, app bar elevation, FAB visibility and checked drawer item from the fragment's class. The
 * first HomeFragment appears only after the window first gains focus, because the fixed content
 * height is measured there. Actions that need a login send the user to LoginActivity with request
 * code 10000, and an OK result returns to home. Photo pick and crop results pass through
 * onActivityResult into SendContributionActivity, and a location client feeds a nearby search.
 */
package jp.co.zennoro.cafesnap.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.common.collect.Lists;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.contribution.register.SendContributionActivity;
import jp.co.zennoro.cafesnap.activity.login.LoginActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchResultActivity;
import jp.co.zennoro.cafesnap.api.ReviewerInfo;
import jp.co.zennoro.cafesnap.request.FavoriteCountsRequest;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;
import jp.co.zennoro.cafesnap.fragment.ContestFragment;
import jp.co.zennoro.cafesnap.fragment.FavoriteMapFragment;
import jp.co.zennoro.cafesnap.fragment.FavoriteTabsFragment;
import jp.co.zennoro.cafesnap.fragment.RegisterNewCafeFragment;
import jp.co.zennoro.cafesnap.fragment.RegisteredStoreFragment;
import jp.co.zennoro.cafesnap.fragment.StoreDetailFragment;
import jp.co.zennoro.cafesnap.fragment.contribution.LikeContributionsFragment;
import jp.co.zennoro.cafesnap.fragment.contribution.SingleContributionListFragment;
import jp.co.zennoro.cafesnap.user.UserRequestedCafeFragment;
import jp.co.zennoro.cafesnap.fragment2.HomeFragment;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.CropCallback;
import jp.co.zennoro.cafesnap.util.ImagePickCallback;
import jp.co.zennoro.cafesnap.util.ImagePicker;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.RecruitNavigator;
import jp.co.zennoro.cafesnap.util.ViewUtils;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;

import org.json.JSONObject;

/**
 * Acts as its own listener for view clicks, drawer menu selections, back stack changes, location
 * client connection events and location updates, so each of these callbacks below is reached
 * through this one instance.
 */
public class RootActivity extends BasePermissionActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Fragments that get the fixed height stored in contentHeight whenever updateContentHeight
     * runs for them.
     */
    private static final List<Class<? extends Fragment>> mainFragmentClasses = Lists.newArrayList(
            FavoriteTabsFragment.class, HomeFragment.class, UserRequestedCafeFragment.class
    );
    /**
     * Fragments whose content frame is stretched to the drawer height minus the toolbar height. A
     * fragment in neither this list nor mainFragmentClasses, such as
     * SingleContributionListFragment, keeps whatever height the frame already had.
     */
    private static final List<Class<? extends Fragment>> fillHeightFragmentClasses = Lists.newArrayList(
            LikeContributionsFragment.class, FavoriteMapFragment.class, ContestFragment.class,
            RegisterNewCafeFragment.class, RegisteredStoreFragment.class, StoreDetailFragment.class
    );
    /**
     * Fragments for which the app bar is flattened to zero elevation; every other non-null
     * fragment gets 4 dp.
     */
    private static final List<Class<? extends Fragment>> noElevationFragmentClasses = Lists.newArrayList(
            FavoriteTabsFragment.class, HomeFragment.class, FavoriteMapFragment.class,
            UserRequestedCafeFragment.class
    );
    /**
     * Top-level fragments: onBackStackChanged keeps the drawer hamburger for these even with a
     * non-empty back stack. ContestFragment, StoreDetailFragment and
     * SingleContributionListFragment are absent, so they show the up arrow once something is on
     * the back stack.
     */
    private static final List<Class<? extends Fragment>> rootFragmentClasses = Lists.newArrayList(
            HomeFragment.class, FavoriteTabsFragment.class, FavoriteMapFragment.class,
            LikeContributionsFragment.class, RegisterNewCafeFragment.class,
            RegisteredStoreFragment.class, UserRequestedCafeFragment.class
    );

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;

    /**
     * Header views filled in onPostResume, either with placeholders when logged out or with the
     * server's profile and counts.
     */
    private CircleUserImageView userImage;
    private TextView nicknameText;
    private TextView userNameText;
    private TextView wishCountText;
    private TextView visitedCountText;

    /**
     * Banner in the drawer header; its click is routed through onClick to RecruitNavigator.
     */
    private ImageButton recruitingBanner;

    private Toolbar toolbar;

    /**
     * First header view of the navigation drawer; every header widget is looked up inside it, and
     * onPostResume reattaches its click listeners on each resume.
     */
    private android.view.View headerView;

    /**
     * Height of content_frame captured once on first window focus. It stays 0 until then, so
     * setContentFixedHeight called earlier would set the frame to zero height.
     */
    private int contentHeight;
    /**
     * True from onCreate until the first onWindowFocusChanged, so the height measurement and the
     * initial home screen happen exactly once per activity instance.
     */
    private boolean firstLayoutPending;

    //位置情報用のclient
    private GoogleApiClient locationClient;
    /**
     * Post menu shown only for HomeFragment; its visibility is saved in onSaveInstanceState and
     * read back in onCreate.
     */
    private FloatingActionMenu fabMenu;

    /**
     * Dismissed when a location arrives or the location client fails, and by showErrorDialog when
     * it is showing.
     */
    private ProgressDialog progressDialog;

    /**
     * hideMenu(false) runs without animation before the visibility is chosen, so the menu is reset
     * on every screen change and is visible only on HomeFragment.
     */
    private void updateFabVisibility(Fragment fragment) {
        fabMenu.hideMenu(false);
        fabMenu.setVisibility(fragment instanceof HomeFragment ?
                View.VISIBLE : View.GONE);
    }

    /**
     * A null fragment leaves the elevation untouched. Otherwise the class lookup is exact, so a
     * subclass of a listed fragment would get the 4 dp default.
     */
    private void updateAppBarElevation(Fragment fragment) {
        if (fragment == null) return;
        if (noElevationFragmentClasses.contains(fragment.getClass())) {
            findViewById(R.id.appbar).setElevation(0);
        } else {
            findViewById(R.id.appbar).setElevation(
                    ViewUtils.dpToPx(this, 4));
        }
    }

    /**
     * Chooses fixed or fill height by exact class; null and unlisted fragments change nothing.
     */
    private void updateContentHeight(Fragment fragment) {
        if (fragment == null) return;
        if (mainFragmentClasses.contains(fragment.getClass())) {
            setContentFixedHeight();
        } else if (fillHeightFragmentClasses.contains(fragment.getClass())) {
            setContentFillHeight();
        }
    }

    /**
     * Replaces without adding to the back stack, so onBackStackChanged does not fire for these
     * swaps and the chrome updates below have to run here. commitAllowingStateLoss lets the
     * delayed call from navigateTo run even after onSaveInstanceState, where a plain commit would
     * throw. Because the commit is asynchronous, the updates use the passed instance rather than
     * findFragmentById.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commitAllowingStateLoss();
        // A freshly shown screen always gets the hamburger back, even if the previous back-stack
        // screen had switched to the up arrow.
        drawerToggle.setDrawerIndicatorEnabled(true);
        updateAppBarExpanded();
        setToolbarTitle(fragment);
        updateContentHeight(fragment);
        updateAppBarElevation(fragment);
        updateFabVisibility(fragment);
    }

    /**
     * Closes the drawer, then swaps the fragment 300 ms later on this thread's Handler so the
     * close animation is not interrupted. Two calls inside that window post two swaps, and the
     * later one ends on screen.
     */
    private void navigateTo(final Fragment fragment) {
        drawerLayout.closeDrawer(navigationView);

        //休んでからFragmentを特定してToolBarに適宜設定
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showFragment(fragment);
            }
        }, 300);
        // Runs at once, before the delayed swap, so the drawer's checked item changes immediately.
        // onLocationGranted relies on this checked state.
        checkNavigationItem(fragment);
    }

    /**
     * Applies contentHeight measured in onWindowFocusChanged; with a value of 0 the frame would
     * collapse.
     */
    private void setContentFixedHeight() {
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        ViewGroup.LayoutParams params = contentFrame.getLayoutParams();
        params.height = contentHeight;
        contentFrame.setLayoutParams(params);
    }

    /**
     * FavoriteTabsFragment, StoreDetailFragment and SingleContributionListFragment match no
     * branch, so the previously checked drawer item stays checked.
     */
    private void checkNavigationItem(Fragment fragment) {
        if (fragment instanceof HomeFragment) {
            navigationView.setCheckedItem(R.id.drawer_home);
        } else if (fragment instanceof LikeContributionsFragment) {
            navigationView.setCheckedItem(R.id.drawer_like_contribution);
        } else if (fragment instanceof FavoriteMapFragment) {
            navigationView.setCheckedItem(R.id.drawer_map);
        } else if (fragment instanceof ContestFragment) {
            navigationView.setCheckedItem(R.id.drawer_contest);
        } else if (fragment instanceof RegisterNewCafeFragment) {
            navigationView.setCheckedItem(R.id.drawer_registercafe);
        } else if (fragment instanceof RegisteredStoreFragment) {
            navigationView.setCheckedItem(R.id.drawer_newcafe);
        } else if (fragment instanceof UserRequestedCafeFragment) {
            navigationView.setCheckedItem(R.id.drawer_requestedcafe);
        }
    }

    /**
     * PageFragmentを特定してToolBarのTitleを設定するメソッド
     */
    private void setToolbarTitle(Fragment fragment) {
        // StoreDetailFragment and SingleContributionListFragment match no branch and keep the
        // previous title. Whatever title results is saved in onSaveInstanceState and restored in
        // onCreate.
        if (fragment instanceof HomeFragment) {
            getSupportActionBar().setTitle("タイムライン");
        } else if (fragment instanceof LikeContributionsFragment) {
            getSupportActionBar().setTitle("いいね！した投稿");
        } else if (fragment instanceof FavoriteMapFragment) {
            getSupportActionBar().setTitle("お気に入りマップ");
        } else if (fragment instanceof ContestFragment) {
            getSupportActionBar().setTitle("写真コンテスト");
        } else if (fragment instanceof RegisterNewCafeFragment) {
            getSupportActionBar().setTitle("カフェ新規登録");
        } else if (fragment instanceof RegisteredStoreFragment) {
            getSupportActionBar().setTitle("最新店舗一覧");
        } else if (fragment instanceof UserRequestedCafeFragment) {
            getSupportActionBar().setTitle("あなたが登録したカフェ");
        } else if (fragment instanceof FavoriteTabsFragment) {
            getSupportActionBar().setTitle("お気に入り画面");
        }
    }

    private void showMapFragment() {
        navigateTo(new FavoriteMapFragment());
    }

    /**
     * Errorダイアログを表示する
     */
    private void showErrorDialog(String title, String message) {
        // Any running spinner is closed first so only the error dialog remains;
        // setCancelable(false) means the user must tap OK to leave it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AlertDialog.Builder errorDialogBuilder = new AlertDialog.
                Builder(this);
        errorDialogBuilder.setTitle(title);
        errorDialogBuilder.setMessage(message);
        errorDialogBuilder.setPositiveButton("OK", null);
        errorDialogBuilder.setCancelable(false);
        AlertDialog dialog = errorDialogBuilder.create();
        dialog.show();
    }

    /**
     * The event is tracked when the dialog opens, before the user confirms. Confirming clears the
     * login through LoginStore and starts LoginActivity with 10000, whose RESULT_OK in
     * onActivityResult shows home again; cancelling does nothing.
     */
    private void showLogoutDialog() {
        CafeSnapApplication.trackEvent("ログアウト", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ログアウト");
        builder.setMessage("ログアウトしますか？");
        builder.setPositiveButton("ログアウト", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginStore.logout(RootActivity.this);

                startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 10000);
            }
        });

        builder.setNegativeButton("キャンセル", null);
        builder.create();
        builder.show();
    }

    /**
     * Shows home immediately, without closing the drawer or the 300 ms delay that navigateTo uses.
     */
    private void showHomeFragment() {
        showFragment(new HomeFragment());
    }

    /**
     * contentにcontentFillHeightをレイアウトでセットメソッド
     */
    private void setContentFillHeight() {
        // Reads live view heights at call time. For example, a 1800 px drawer layout and a 168 px
        // toolbar give a 1632 px content frame; before the first layout both heights are 0.
        DrawerLayout drawJp = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);

        ViewGroup.LayoutParams params = contentFrame.getLayoutParams();
        params.height = drawJp.getHeight() - toolBar.getHeight();
        contentFrame.setLayoutParams(params);
    }

    /**
     * A null location only dismisses the spinner and leaves the client connected for the next
     * update. The first non-null fix disconnects the client, which turns the repeating request
     * from onConnected into a single nearby search passed as the "search.condition" extra.
     */
    @Override
    public void onLocationChanged(Location location) {

        //locationが取れなかった場合
        if (location == null) {
            progressDialog.dismiss();
            return;
        }
        //取れた場合
        locationClient.disconnect();

        progressDialog.dismiss();

        Intent intent = new Intent(this, SearchResultActivity.class);
        SearchCondition condition = new SearchCondition();
        condition.setLatitude(location.getLatitude());
        condition.setLongitude(location.getLongitude());
        //現在地周辺検索
        intent.putExtra("search.condition", condition);
        startActivity(intent);
    }

    // ********************************************************************
    //「アルバムまたはカメラ」用のoverrideメソッド

    @Override
    protected void onCameraAndStorageGranted() {
        // Same steps as the already-granted camera branch in onClick, for when the base activity
        // reports that both permissions are granted.
        CafeSnapApplication.trackEvent("カメラから投稿", null);
        launchCamera();
    }

    /**
     * Refreshes every attached FavoriteMapFragment, and only while the map drawer item is checked.
     * checkNavigationItem sets that state as soon as navigation starts.
     */
    @Override
    protected void onLocationGranted() {
        // 権限がユーザーに許可された
        Menu menu = navigationView.getMenu();
        // マップのメニュー項目の選択状態を取得
        MenuItem item = menu.findItem(R.id.drawer_map);
        boolean checked = item.isChecked();
        // マップメニューの項目が選択されているか、かつ、マップが表示されている場合のみ
        if (checked && getSupportFragmentManager().getFragments().size() != 0) {
            for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
                if (getSupportFragmentManager().getFragments().get(i) instanceof FavoriteMapFragment) {
                    ((FavoriteMapFragment) getSupportFragmentManager().getFragments().get(i)).refreshLocation();
                }
            }
        }
    }

    //アルバムから投稿
    @Override
    protected void onStorageGranted() {
        // Same steps as the already-granted album branch in onClick.
        CafeSnapApplication.trackEvent("アルバムから投稿", null);
        pickFromGallery();
    }

    /**
     * Items that need a login show a toast and start LoginActivity with request code 10000 instead
     * of navigating. Search and About open separate activities and leave the current fragment
     * alone. The method returns true for every id, including ids not in the switch.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        switch (id) {
            case R.id.drawer_home:
                navigateTo(new HomeFragment());
                break;
            case R.id.drawer_like_contribution:
                if (LoginStore.isLoggedIn(getApplicationContext())) {
                    navigateTo(new LikeContributionsFragment());
                } else {
                    Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 10000);
                }
                break;
            case R.id.drawer_map:
                if (LoginStore.isLoggedIn(getApplicationContext())) {
                    showMapFragment();
                } else {
                    Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 10000);
                }
                break;
            case R.id.drawer_contest:
                navigateTo(new ContestFragment());
                break;
            case R.id.drawer_registercafe:
                if (LoginStore.isLoggedIn(getApplicationContext())) {
                    navigateTo(new RegisterNewCafeFragment());
                } else {
                    Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 10000);
                }
                break;
            case R.id.drawer_newcafe:
                if (LoginStore.isLoggedIn(getApplicationContext())) {
                    navigateTo(new RegisteredStoreFragment());
                } else {

                    Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 10000);
                }
                break;

            case R.id.drawer_requestedcafe:
                if (LoginStore.isLoggedIn(getApplicationContext())) {
                    navigateTo(new UserRequestedCafeFragment());
                } else {
                    Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 10000);
                }
                break;
            case R.id.drawer_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.drawer_login_logout:
                if (LoginStore.isLoggedIn(getApplicationContext())) {
                    showLogoutDialog();
                } else {
                    startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 10000);
                }
                break;

            case R.id.drawer_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.drawer_contact:
                // Opens a mail composer with a preset subject; with no app able to handle it, the
                // exception is swallowed and nothing happens.
                Uri uri = Uri.parse("mailto:support@mail.example");
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, "【CafeSnap】お問い合わせ");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No mail app is installed.
                }
                break;

            case R.id.drawer_shop:
                // Opens the shop page in whatever app handles ACTION_VIEW for that URI.
                Uri shopUri = Uri.parse("https://shop.example/");
                startActivity(new Intent(Intent.ACTION_VIEW, shopUri));
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The order below matters. A successful login result returns early and skips the image
        // handlers, while an edit result with 9999 continues into them.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10000 && resultCode == RESULT_OK) {
            // Applies height rules for the fragment still in the frame; showHomeFragment then sets
            // HomeFragment's fixed height anyway.
            updateContentHeight(
                    getSupportFragmentManager().findFragmentById(R.id.content_frame));
            showHomeFragment();
            return;
        }

        // An edit result goes to the list in content_frame: a SingleContributionListFragment
        // applies it, any other list (the liked posts) gets it in its onActivityResult. This case
        // then falls through to the image handlers.
        if (requestCode == 9999 && resultCode == RESULT_OK) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(
                    R.id.content_frame);
            if (fragment instanceof SingleContributionListFragment) {
                ((SingleContributionListFragment) fragment).applyEditResult(data);
            } else {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Both ImagePicker handlers receive every result that gets this far, together with its
        // request code.
        ImagePicker.handleImagePickResult(requestCode, resultCode, data, this, new ImagePickCallback() {
            @Override
            public void onPicked(Uri uri) {
                // The picked image goes to sendPhotos along with the crop destination URI from
                // ImagePicker.
                RootActivity.this.sendPhotos(uri, ImagePicker.getCropImageUri(RootActivity.this));
            }
        });

        ImagePicker.handleCropResult(requestCode, resultCode, data, new CropCallback() {
            @Override
            public void onSuccess(Uri resultUri) {
                // The cropped image's URI travels as a string in the "contribution.image.uri"
                // extra; a failed crop only shows a toast.
                Intent intent = new Intent(
                        RootActivity.this, SendContributionActivity.class);
                intent.putExtra("contribution.image.uri", resultUri.toString());
                startActivity(intent);
            }

            @Override
            public void failed(Exception e) {
                Toast.makeText(RootActivity.this, "画像の保存に失敗しました", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Back is consumed in a fixed order: close an open drawer, else collapse an open FAB menu,
     * else confirm exit on home, else go back within the content.
     */
    @Override
    public void onBackPressed() {
        //Drawerが開いている場合
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView);
            return;
        }
        //fabが開いている場合
        if (fabMenu.isOpened()) {
            fabMenu.toggle(true);
            return;
        }
        //「今がHomeFragment」
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof HomeFragment) {
            // On home, back never finishes silently; finish runs only when the user confirms in
            // this dialog.
            AlertDialog.Builder exit
                    = new AlertDialog.
                    Builder(this);

            exit.setMessage("アプリを終了しますか？");
            exit.setPositiveButton("終了する", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            exit.setNegativeButton("キャンセル", null);
            exit.create();
            exit.show();
            return;
        }

        // Detail and single-list screens pop the back stack, which onBackStackChanged then
        // handles. ContestFragment is asked to go back internally first; if goBack returns false,
        // home replaces it. Any other screen is replaced by home through navigateTo.
        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        if (fragment instanceof StoreDetailFragment ||
                fragment instanceof SingleContributionListFragment) {
            getSupportFragmentManager().popBackStack();

        } else if (fragment instanceof ContestFragment) {
            if (!((ContestFragment) fragment).goBack()) {
                navigateTo(new HomeFragment());
            }
        } else {
            //今とcurrentFragmentのタイプ違う場合、
            navigateTo(new HomeFragment());
        }
    }


    //以下上のmenu用
    @Override
    public void onClick(android.view.View v) {
        // Handles the header area, the two count layouts, both FAB buttons and the banner. The
        // header and count listeners are attached in onPostResume; the rest are attached in
        // onCreate.
        switch (v.getId()) {
            case R.id.header_drawer:
                if (LoginStore.isLoggedIn(getApplicationContext())) {
                    startActivity(new Intent(this, ProfileActivity.class));
                } else {
                    Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 10000);
                }
                break;

            case R.id.layout_wish_count:
                if (LoginStore.isLoggedIn(getApplicationContext())) {
                    // The wish count opens FavoriteTabsFragment with argument 0 and the visited
                    // count with 1. updateContentHeight is applied to the new instance at once,
                    // since it is in mainFragmentClasses, and showFragment applies it again after
                    // the delay.
                    FavoriteTabsFragment fragment = FavoriteTabsFragment.newInstance(0);
                    updateContentHeight(fragment);
                    navigateTo(fragment);

                } else {
                    Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 10000);
                }
                break;

            case R.id.layout_visited_count:
                if (LoginStore.isLoggedIn(getApplicationContext())) {
                    FavoriteTabsFragment fragment = FavoriteTabsFragment.newInstance(1);
                    updateContentHeight(fragment);
                    navigateTo(fragment);
                } else {
                    Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 10000);
                }

                break;

            case R.id.btn_post_camera:
                if (LoginStore.isLoggedIn(getApplicationContext())) {
                    fabMenu.toggle(false);
                    // The camera path needs both storage write and camera permissions. If either
                    // is missing, requestCameraAndStoragePermission asks for both, and
                    // onCameraAndStorageGranted continues later. The FAB menu is collapsed first
                    // without animation.
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestCameraAndStoragePermission();
                    } else {
                        CafeSnapApplication.trackEvent("カメラから投稿", null);
                        launchCamera();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 10000);
                }
                break;

            case R.id.btn_post_album:
                if (LoginStore.isLoggedIn(getApplicationContext())) {
                    fabMenu.toggle(false);
                    // The album path needs only the storage write permission; onStorageGranted
                    // continues after a successful request.
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestStoragePermission();
                    } else {
                        CafeSnapApplication.trackEvent("アルバムから投稿", null);
                        pickFromGallery();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 10000);
                }
                break;

            case R.id.recruiting_banner:
                RecruitNavigator.openRecruitPage(this);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the configuration change so the drawer toggle can reload its resources.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        android.view.View.OnClickListener menuListener = this;

        findViewById(R.id.btn_post_album).setOnClickListener(menuListener);
        findViewById(R.id.btn_post_camera).setOnClickListener(menuListener);

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        FloatingActionMenu fab = (FloatingActionMenu) findViewById(R.id.btn_post_contribution);
        fab.setClosedOnTouchOutside(true);
        fabMenu = fab;

        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        headerView = navigationView.getHeaderView(0);
        navigationView.setOnClickListener(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Both drawer transitions invalidate the options menu so it is rebuilt for the new drawer
        // state.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(android.view.View drawerView) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(android.view.View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        userImage = (CircleUserImageView) headerView.findViewById(R.id.img_user_picture);
        // The placeholder image is shown until onPostResume loads the real picture, and it is also
        // used when that image fails to load.
        userImage.setErrorImageResId(R.drawable.user_no_image);
        userImage.setImageResource(R.drawable.user_no_image);

        nicknameText = (TextView) headerView.findViewById(R.id.txt_user_nickname);
        userNameText = (TextView) headerView.findViewById(R.id.txt_user_name);
        wishCountText = (TextView) headerView.findViewById(R.id.txt_wishcount);
        visitedCountText = (TextView) headerView.findViewById(R.id.txt_visitedcount);

        recruitingBanner = (ImageButton) headerView.findViewById(R.id.recruiting_banner);
        recruitingBanner.setOnClickListener(this);

        firstLayoutPending = true;

        // On recreation the saved title is restored only if non-empty. The FAB is hidden when the
        // saved value is GONE or the key is absent, since the default is GONE; a saved VISIBLE
        // leaves the layout's own state. Elevation is applied to the restored fragment at once.
        if (savedInstanceState != null) {
            if (!TextUtils.isEmpty(savedInstanceState.getString("key_toolbar_title"))) {
                getSupportActionBar().setTitle(savedInstanceState.getString("key_toolbar_title"));
            }
            if (savedInstanceState.getInt("key_fab_visibility", View.GONE) == View.GONE) {
                fabMenu.setVisibility(View.GONE);
            }
            updateAppBarElevation(
                    getSupportFragmentManager().findFragmentById(R.id.content_frame));
        }
        //SharePrefを見てboolean値を取得
        boolean openedFirstTime = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_show_root_activity_first_time", false);

        // The preference defaults to false, so on the first launch the drawer opens once and true
        // is stored; apply writes it asynchronously.
        if (!openedFirstTime) {
            drawerLayout.openDrawer(navigationView);
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("pref_show_root_activity_first_time", true)
                    .apply();

        }
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the header request tagged in onPostResume, so its listener cannot update views
        // after the activity is destroyed.
        CafeSnapApplication.getRequestQueue().cancelAll(RootActivity.class.getName());
    }

    //メニューitemの選択
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume taps on the hamburger or home button before other menu handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the indicator after any restored drawer state has been applied, so the icon
        // matches whether the drawer is open.
        drawerToggle.syncState();
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, so the header reflects logins and logouts that happened in other
        // activities.
        LoginStore.LoginUser user = LoginStore.getLoginUser(getApplicationContext());

        headerView.findViewById(R.id.layout_wish_count).setOnClickListener(this);
        headerView.findViewById(R.id.layout_visited_count).setOnClickListener(this);
        headerView.findViewById(R.id.header_drawer).setOnClickListener(this);



        //未ログイン時（ヘッダー）[未ログイン]、[-]と表示
        if (user == null) {
            nicknameText.setText("未ログイン");
            userNameText.setText("");
            visitedCountText.setText("-");
            wishCountText.setText("-");
            userImage.setImageResource(android.R.color.transparent);
            // Returning here means logged-out users trigger no network request.
            return;
        }


        // On success the header gets the nickname, mention name, image and counts, with the counts
        // appended to an empty string to turn them into text. The error listener does nothing, so
        // after a failure the header keeps its previous values.
        Request<JSONObject> request = new FavoriteCountsRequest(user.getUserId(),
                new Response.Listener<ReviewerInfo>() {
                    @Override
                    public void onResponse(ReviewerInfo response) {
                        nicknameText.setText(response.getNickname());
                        userNameText.setText(response.getMentionName());
                        userImage.setImagePath(response.getImage());
                        visitedCountText.setText(response.getVisitedCount() + "");
                        wishCountText.setText(response.getWishCount() + "");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        // The tag ties this request to the cancelAll call in onDestroy.
        request.setTag(RootActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The login/logout drawer item is retitled on each resume to match the current login
        // state, which onNavigationItemSelected then acts on.
        if (!LoginStore.isLoggedIn(getApplicationContext())) {
            navigationView.getMenu().findItem(R.id.drawer_login_logout).setTitle("ログイン");
        } else {
            navigationView.getMenu().findItem(R.id.drawer_login_logout).setTitle("ログアウト");
        }
        AnalyticsLogger.trackScreen(R.string.screen_home, this);


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the title and FAB visibility that onCreate reads back.
        outState.putString("key_toolbar_title", getSupportActionBar().getTitle().toString());
        outState.putInt("key_fab_visibility", fabMenu.getVisibility());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first focus gain does anything; later focus changes return at once.
        if (!firstLayoutPending) {
            return;
        }
        // Measures content_frame at its initial layout height and stores it for
        // setContentFixedHeight. Only then is the first HomeFragment shown, so the home screen
        // always gets a real height rather than 0.
        contentHeight = findViewById(R.id.content_frame).getHeight();
        firstLayoutPending = false;
        updateContentHeight(
                getSupportFragmentManager().findFragmentById(R.id.content_frame));
        showHomeFragment();

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Missing Play services shows the library's own resolution dialog. CANCELED or INTERRUPTED
        // only dismiss the spinner. Any other error shows the settings error dialog, which
        // dismisses the spinner itself.
        int playServicesState = connectionResult.getErrorCode();

        if (playServicesState == ConnectionResult.SERVICE_MISSING) {
            // Google Play Services がインストールされていない
            // ProgressDialogを消去
            progressDialog.dismiss();

            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, playServicesState, 0);
            dialog.show();
        } else if (playServicesState != ConnectionResult.CANCELED &&
                playServicesState != ConnectionResult.INTERRUPTED) {
            showErrorDialog("GooglePlayServicesが無効です。", "設定よりGooglePlayServicesの機能をONにしてください。");
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Public so other code can expand the app bar; every fragment change calls it so the toolbar
     * is fully visible after a collapsed scroll.
     */
    public void updateAppBarExpanded() {
        ((AppBarLayout) findViewById(R.id.appbar))
                .setExpanded(true);
    }

    @Override
    public void onConnected(Bundle bundle) {
        //acquire用のLocationRequest用意
        LocationRequest request = LocationRequest.create();
        // Requests updates every 5000 ms with priority value 100. They are delivered to
        // onLocationChanged, which disconnects after the first non-null fix.
        request.setInterval(5000);
        request.setPriority(100);

        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, request, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onBackStackChanged() {
        // Fires when entries are pushed or popped. If popping leaves the frame empty, the activity
        // finishes instead of showing a blank screen.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment == null) {
            finish();
            return;
        }
        // Same chrome updates as showFragment, plus the checked drawer item, because back-stack
        // changes bypass showFragment.
        setToolbarTitle(fragment);
        updateContentHeight(fragment);
        updateAppBarElevation(fragment);
        updateAppBarExpanded();
        updateFabVisibility(fragment);
        checkNavigationItem(fragment);

        // For example, StoreDetailFragment with one back-stack entry disables the indicator and
        // shows the up arrow. HomeFragment with the same count keeps the hamburger because it is
        // in rootFragmentClasses.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 &&
                !rootFragmentClasses.contains(fragment.getClass())) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }

        // Detail and single-list screens lock the orientation they were opened in, so a screen
        // opened in landscape gets SCREEN_ORIENTATION_LANDSCAPE. Any other fragment lifts the lock
        // with UNSPECIFIED.
        if (fragment instanceof StoreDetailFragment ||
                fragment instanceof SingleContributionListFragment) {
            setRequestedOrientation(
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
