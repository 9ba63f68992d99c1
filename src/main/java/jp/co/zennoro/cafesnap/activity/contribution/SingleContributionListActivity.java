/*
 * Shows a scrolling list of contributions in the selected area, starting from the one passed in,
 * and loads further pages as the user reaches the end. The first response stores the total count,
 * sets the last record's ID as the cursor and installs the adapter. onScroll retitles the screen
 * with the cafe of the single visible row. At the bottom, it requests the next page from
 * nextCursor unless all totalCount items are loaded or the loading flag shows a request in flight.
 * Edit results replace the edited row.
 */
package jp.co.zennoro.cafesnap.activity.contribution;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.api.ItemPage;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.request.ContributionListRequest;
import jp.co.zennoro.cafesnap.fragment.ErrorCallback;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.AreaPrefs;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.adapter.ContributionListAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

// 単一投稿一覧画面
public class SingleContributionListActivity extends BasePermissionActivity implements
        ErrorDialogFragment.RetryListener, AbsListView.OnScrollListener, ErrorCallback {

    // 投稿一覧
    private ListView listView;
    /**
     * Null until the first page arrives; onScroll checks it before use.
     */
    private ContributionListAdapter adapter;
    /**
     * The first page starts here; 0 when the extra is missing.
     */
    private int startContributionId;
    // 地域ID
    private int regionId;
    // 追加読み込み用パラメータ
    private int nextCursor;
    // トータルの投稿数
    private int totalCount;
    /**
     * Index of the row the title was last taken from, so setTitle runs only when the single
     * visible row changes; starts at 0.
     */
    private int lastPosition;
    /**
     * Stays an empty string, not null, for guests, and is sent with every page request.
     */
    private String loginUserId = "";
    /**
     * True from queuing a page request until either of its listeners runs.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_contribution_list);

        // Viewを取得
        listView = (ListView) findViewById(R.id.list_contributions);
        listView.setOnScrollListener(this);

        // ログインチェック
        if (LoginStore.isLoggedIn(getApplicationContext())) {
            loginUserId = LoginStore.getLoginUser(getApplicationContext()).getUserId();
        }
        // 投稿IDを取得
        startContributionId = getIntent().getIntExtra("contribution.id", 0);

        // 地域IDを取得
        int areaId = AreaPrefs.getSelectedAreaId(this);
        // The area is read once, and the same regionId is sent with every later page.
        regionId = areaId;
        // Request/Response
        Request<JSONObject> request = new ContributionListRequest(loginUserId, startContributionId, regionId,
                new Response.Listener<ItemPage>() {
                    @Override
                    public void onResponse(ItemPage itemPage) {
                        List<Contribution> contributions = itemPage.getRecords();
                        totalCount = itemPage.getTotal();
                        // The last record's ID becomes the cursor: records ending at ID 480 make
                        // the next page request start from 480.
                        nextCursor = contributions.get(contributions.size() - 1).getContributionId();
                        adapter = new ContributionListAdapter(SingleContributionListActivity.this,
                                contributions, SingleContributionListActivity.this);
                        // リストにいれる
                        listView.setAdapter(adapter);
                        // The first record's cafe names the screen until scrolling retitles it.
                        setTitle(contributions.get(0).getCafeName());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError requestError) {
                        showError("通信に失敗しました", requestError);
                    }
                });
        // 非同期処理
        request.setTag(SingleContributionListActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the first-page and next-page requests, which share this tag.
        CafeSnapApplication.getRequestQueue().cancelAll(SingleContributionListActivity.class.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_single_contribution_list, this);
    }

    // エラーダイアログを表示
    private void showError(String text, VolleyError error) {
        // Logs the error before showing the dialog, so failures are recorded even when the dialog
        // is dismissed.
        Logger.logError("ERROR: " + error.getMessage());
        ErrorDialogFragment.newInstance(text, error).showIn(getSupportFragmentManager());
    }

    @Override
    public void onError(VolleyError requestError) {
        // Same logging and dialog as a failed list request.
        showError("通信に失敗しました", requestError);
    }

    @Override
    public void onRetry() {
        // Retrying closes the screen instead of reloading.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // 投稿を編集
            int position = data.getIntExtra("edit.contribution.index", 0);
            Contribution contribution = adapter.getItem(position);

            contribution.setComment(data.getStringExtra("edit.contribution.message"));
            contribution.setHashTags((List) data.getSerializableExtra
                    ("edit.contribution.hash.tags"));
            adapter.replaceItem(contribution, position);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 画面上の投稿が一つの場合、店舗名を撮ってくる
        if (adapter != null && visibleItemCount == 1 && lastPosition != firstVisibleItem) {
            Contribution contribution = adapter.getItem(firstVisibleItem);
            setTitle(contribution.getCafeName());
            lastPosition = firstVisibleItem;
        }
        // The end is reached when first visible plus visible count equals the row total: rows 8
        // and 9 showing out of 10 gives 8+2=10.
        if (totalItemCount == firstVisibleItem + visibleItemCount) {
            // 最後までスクロールしたので、次を読み込めるか確認する
            if (adapter != null) {
                // Once all totalCount rows are loaded, there is no further page to request.
                if (adapter.getCount() == totalCount) {
                    return;
                } else {
                    // すでに読み込み中の場合は弾く
                    if (loading) {
                        return;
                    }
                }
                Request<JSONObject> request = new ContributionListRequest(loginUserId, nextCursor, regionId,
                        new Response.Listener<ItemPage>() {
                            @Override
                            public void onResponse(ItemPage itemPage) {
                                List<Contribution> nextContributions = itemPage.getRecords();
                                // nextCursorを書き換える
                                nextCursor = nextContributions.get(nextContributions.size() -1)
                                        .getContributionId();
                                adapter.addAll(nextContributions);
                                // 読み込み完了
                                loading = false;
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Clearing the flag on failure lets the next scroll to the bottom
                                // try again.
                                loading = false;
                                showError("通信に失敗しました", error);
                            }
                        });
                request.setTag(SingleContributionListActivity.class.getName());
                CafeSnapApplication.getRequestQueue().add(request);
                // Set right after queuing. Volley delivers responses later on the main thread, so
                // the repeated scroll callbacks at the bottom are ignored until a listener clears
                // the flag.
                loading = true;
            }
        }
    }
}
