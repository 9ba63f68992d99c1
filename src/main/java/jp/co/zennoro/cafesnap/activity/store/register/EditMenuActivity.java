/*
 * Lets the user pick menu items, grouped by genre and category, and submit them for a cafe.
 * onCreate fetches the genre and category tree. It fills an always-expanded two-level list after
 * the progress bar fades out, and only then enables the register button. Tapping a category opens
 * SelectMenuActivity with the current selection, and its result replaces selectedMenuIds. The
 * register button checks that list for emptiness, asks for confirmation and sends it through
 * submitMenus. Both network requests carry the class-name tag, so onDestroy cancels whichever is
 * still pending.
 */
package jp.co.zennoro.cafesnap.activity.store.register;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.api.NoticePage;
import jp.co.zennoro.cafesnap.api.model.CafeCategories;
import jp.co.zennoro.cafesnap.request.GenreCategoryRequest;
import jp.co.zennoro.cafesnap.request.StoreMenuRegisterRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * メニュー登録画面と編集画面
 */
public class EditMenuActivity extends BasePermissionActivity implements
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener,
        View.OnClickListener {

    /**
     * Both ids come from intent extras and fall back to 0 when absent, and both go unchanged into
     * StoreMenuRegisterRequest; RegisterCafeDataActivity sets only "tmp.cafe.id", so on that path
     * cafeId is sent as 0.
     */
    private int cafeId;
    private int tmpCafeId;
    private ExpandableListView menuList;
    /**
     * Ids of chosen menu items across all categories; starts empty, is replaced by the "menu.id"
     * extra when present and again by each OK result from SelectMenuActivity.
     */
    private ArrayList<Integer> selectedMenuIds = new ArrayList<Integer>();
    /**
     * Genre list from the last successful fetch; it stays null until the fade-out ends, and
     * onChildClick indexes it by group position, which matches because populateMenuList builds
     * groups in this list's order.
     */
    private List<CafeCategories> categories;

    /**
     * Turns the genre list into SimpleExpandableListAdapter data: one map per genre and one list
     * of maps per genre's categories, each map holding its text under "label". Group i, child j
     * lines up with categories.get(i).getCategories().get(j), which onChildClick relies on; an
     * empty list yields an adapter with no groups to expand.
     */
    private void populateMenuList(ExpandableListView listView, List<CafeCategories> categories) {
        // グループリスト
        List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
        Map<String, String> curGroupMap;
        for (int i = 0; i < categories.size(); i++) {
            curGroupMap = new HashMap<String, String>();
            curGroupMap.put("label", categories.get(i).getGenreName().toString());
            groupData.add(curGroupMap);
        }

        // 子リスト
        List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
        for (int i = 0; i < categories.size(); i++) {
            // １グループ分を取得
            List<Map<String, String>> children = new ArrayList<Map<String, String>>();
            List<CafeCategories.Category> categoryItems = categories.get(i).getCategories();

            for (int j = 0; j < categoryItems.size(); j++) {
                // 子リストに追加
                Map<String, String> curChildMap = new HashMap<String, String>();
                curChildMap.put("label", categoryItems.get(j).getName().toString());
                children.add(curChildMap);
            }
            childData.add(children);
        }

        // アダプタを設定
        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(this, // コンテキスト
                groupData, // グループリスト
                R.layout.item_expand_section, // グループのレイアウトID
                new String[] { "label" // グループデータのキー
                }, new int[] { android.R.id.text1 // グループデータのキーに対応するTextView
                }, childData, // 子データ
                R.layout.item_expand_menu, // 子のレイアウトID
                new String[] { "label" // 子データのキー
                }, new int[] { android.R.id.text1 // 子データのキーに対応するTextView
                });
        listView.setAdapter(adapter);

        // すべてのグループを予め開いておく
        int groupCount = groupData.size();
        // Expanding every group up front pairs with onGroupClick returning true, so the list
        // always shows all categories and can't be collapsed.
        for (int i = 0; i < groupCount; i++) {
            listView.expandGroup(i);
        }

        // インジケータを非表示にする
        listView.setChildIndicator(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_menu);

        Intent intent = getIntent();
        cafeId = intent.getIntExtra("cafe.id", 0);
        tmpCafeId = intent.getIntExtra("tmp.cafe.id", 0);
        ArrayList<Integer> ids = intent.getIntegerArrayListExtra("menu.id");
        if (ids != null) {
            selectedMenuIds = ids;
        }
        menuList = (ExpandableListView) findViewById(R.id.list_menu);
        menuList.setOnChildClickListener(this);
        // Group arrows are hidden here and child arrows in populateMenuList, since groups cannot
        // be toggled anyway.
        menuList.setGroupIndicator(null);
        menuList.setOnGroupClickListener(this);
        final Button registerButton = (Button) findViewById(R.id.btn_register);
        registerButton.setOnClickListener(this);

        // Stays disabled until the categories are shown; the error listener never enables it, so
        // nothing can be submitted without a loaded list.
        registerButton.setEnabled(false);

        final ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) findViewById(R.id.progressbar);

        Request<JSONObject> request = new GenreCategoryRequest(new Response.Listener<NoticePage>() {

                    @Override
                    public void onResponse(final NoticePage response) {
                        // The response is held in the final parameter and applied only when the
                        // fade-out ends, so list, field and button change together after the
                        // animation.
                        final Animation animation = AnimationUtils.loadAnimation(EditMenuActivity.this, R.anim.anim_progressbar_fadeout);

                        animation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                progressBar.setVisibility(View.GONE);
                                categories = response.getRecords();
                                populateMenuList(menuList, categories);
                                registerButton.setEnabled(true);
                            }

                        });

                        progressBar.startAnimation(animation);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance("メニューを取得できませんでした", error);
                        fragment.showIn(getSupportFragmentManager());
                    }
                });
        // The same class-name string is passed to cancelAll in onDestroy.
        request.setTag(EditMenuActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both the category fetch and any menu submission still in flight, since both use
        // this tag; Volley then delivers none of their callbacks, so no dialog or view update runs
        // on a destroyed activity.
        CafeSnapApplication.getRequestQueue().cancelAll(EditMenuActivity.class.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_edit_menu, this);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // return true - プロセス終了（展開・収縮させたくない場合はtrue）
        // return false - プロセス継続
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 選択画面からの返り値を受ける
        if (resultCode == RESULT_OK && data != null) {
            // The returned list is the whole selection, not a delta: SelectMenuActivity started
            // from the full list sent in onChildClick, so ids picked in other categories survive.
            selectedMenuIds = data.getIntegerArrayListExtra("menu.id");
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // return false - プロセス継続
        CafeCategories genre = categories.get(groupPosition);
        // This local shadows the field: from here on "categories" means the chosen genre's child
        // list, indexed by childPosition.
        List<CafeCategories.Category> categories = genre.getCategories();
        CafeCategories.Category category = categories.get(childPosition);
        // Activityの起動
        // Intentオブジェクトを作成
        Intent intent = new Intent(this, SelectMenuActivity.class);
        // Bundleオブジェクトに値セット
        intent.putExtra("category.id", category.getId());
        // The full selection goes along so the next screen can show items already chosen and hand
        // back the updated whole list.
        intent.putIntegerArrayListExtra("menu.id", selectedMenuIds);
        // Activityの始動
        startActivityForResult(intent, 9999);
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_register: {
            // 登録ボタンを押下時の処理
            // メニューが１つ以上選択されているか確認
            if (selectedMenuIds.size() == 0) {
                // With nothing selected, a plain alert is shown and the method returns before the
                // send confirmation.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("メニューが未選択です");
                builder.setMessage("メニューを1つ以上選択してください。");
                builder.setPositiveButton("OK", null);
                builder.create();
                builder.show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_confirm_sending_dialog));
            builder.setMessage(getString(R.string.msg_confirm_sending_dialog));
            // Submission happens only after the user confirms; the negative button just closes the
            // dialog.
            builder.setPositiveButton("送信する", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitMenus();
                }
            });
            builder.setNegativeButton("キャンセル", null);
            builder.create();
            builder.show();

            break;
        }
        }
    }

    /**
     * Sends the logged-in user, both cafe ids and selectedMenuIds as one StoreMenuRegisterRequest.
     * A non-cancelable progress dialog covers the screen until either listener dismisses it, so
     * the button can't be pressed again mid-request. On success a non-cancelable thank-you
     * dialog's only button finishes the activity. On failure the error is logged and shown, and
     * the user stays here with the selection intact to retry.
     */
    private void submitMenus() {

        CafeSnapApplication.trackEvent("登録する", null);

        // プログレスダイアログを表示する
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("送信中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // APIリクエストのメニュー情報を送信する
        Request<JSONObject> request = new StoreMenuRegisterRequest(LoginStore.getLoginUser(getApplicationContext()), cafeId, tmpCafeId, selectedMenuIds, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(EditMenuActivity.this);
                builder.setTitle("ありがとうございます！");
                builder.setMessage("メニュー情報を登録しました。\n");
                builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setCancelable(false);
                builder.create();
                builder.show();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // エラー ダイアログを表示する
                Logger.logError("ERROR: " + error.getMessage());
                ErrorDialogFragment fragment = ErrorDialogFragment.newInstance("メニューの更新に失敗しました。", error);
                fragment.showIn(getSupportFragmentManager());
            }
        });

        request.setTag(EditMenuActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);

    }
}
