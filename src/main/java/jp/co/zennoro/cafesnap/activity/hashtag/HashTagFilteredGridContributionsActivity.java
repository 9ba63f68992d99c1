/*
 * Shows the contributions for one hashtag in a three-column grid, with infinite scroll and
 * pull-to-refresh. The first load and each refresh request from id 0, replace the adapter, and
 * reset totalCount and maxId. Scrolling to the end asks for the next page after maxId, the id of
 * the last loaded contribution, and appends it. The loading flag and a check on adapter identity
 * keep one page request in flight and drop pages that arrive after a refresh. Tapping an item
 * opens the list screen at that contribution.
 */
package jp.co.zennoro.cafesnap.activity.hashtag;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.request.ContributionListRequest;
import jp.co.zennoro.cafesnap.api.ItemPage;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.adapter.ContributionGridAdapter;
import jp.co.zennoro.cafesnap.view.decoration.SpacingItemDecoration;

/**
 * ハッシュタグフィルタ適用済みのグリッド投稿画面
 */
public class HashTagFilteredGridContributionsActivity extends BasePermissionActivity implements
        SwipeRefreshLayout.OnRefreshListener, ContributionGridAdapter.OnItemClickListener {

    private String hashTagName;
    /**
     * Decimal string of the last loaded contribution id, parsed back to an int for the next page
     * request; it is left unchanged by empty pages.
     */
    private String maxId;
    private String loginUserId;
    /**
     * Server total; paging stops once the adapter holds this many items.
     */
    private int totalCount;

    /**
     * Replaced as a whole on every first-page load; scroll responses compare against it to spot
     * stale pages.
     */
    private ContributionGridAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * loading prevents overlapping page requests. It is set true after each enqueue and cleared in
     * the success and error callbacks of the request that is still current.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hash_tag_filtered_grid_contributions);

        refreshLayout = findViewById(R.id.refresh_filtered_contributions);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = findViewById(R.id.recycler_grid_filtered_contributions);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SpacingItemDecoration(this));

        // The title is the tag with a leading #.
        hashTagName = getIntent().getStringExtra("hash.tag.name");
        setTitle("#" + hashTagName);

        // When logged out, loginUserId stays null and requests are sent with a null id.
        if (LoginStore.isLoggedIn(getApplicationContext())) {
            loginUserId = LoginStore.getLoginUser(getApplicationContext()).getUserId();
        }

        // 0 as the id asks for the first page, the same as onRefresh.
        ContributionListRequest request = new ContributionListRequest(
                loginUserId, 0, hashTagName,
                new Response.Listener<ItemPage>() {
                    @Override
                    public void onResponse(ItemPage itemPage) {
                        List<Contribution> contributionItems = itemPage.getRecords();
                        totalCount = itemPage.getTotal();
                        adapter = new ContributionGridAdapter(HashTagFilteredGridContributionsActivity.this, contributionItems);
                        adapter.setOnItemClickListener(HashTagFilteredGridContributionsActivity.this);
                        recyclerView.setAdapter(adapter);

                        // An empty first page leaves maxId unset.
                        if (contributionItems.size() > 0) {
                            // 取得したリストの最終投稿の投稿IDを最大ID保持用変数に格納する
                            maxId = Integer.toString(contributionItems.get(contributionItems.size()-1).getContributionId());
                        }

                        loading = false;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
            }
        });

        request.setTag(HashTagFilteredGridContributionsActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        // Volley delivers callbacks on the main thread, so this flag is set before either callback
        // can clear it.
        loading = true;

        // スクロールリスナ設定
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Upward scrolls never trigger paging.
                if (dy < 0) {
                    return;
                }

                int visibleItemCount = recyclerView.getChildCount();
                // The end is reached when the first visible position plus the number of shown
                // children equals the item count. For example, 30 items, first visible 18 and 12
                // children gives 30, so the next page loads.
                int totalItemCount = recyclerView.getLayoutManager().getItemCount();

                // 末尾までスクロールしたら次のページを読み込む
                if (totalItemCount == ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() + visibleItemCount) {
                    if (loading) {
                        return;
                    }

                    // For example, with 60 items loaded and a total of 60, no further page is
                    // requested.
                    if (adapter.getItemCount() >= totalCount) {
                        return;
                    }

                    // Captures the adapter in use now, so the response can tell whether a refresh
                    // has replaced it since.
                    final ContributionGridAdapter pageAdapter = adapter;
                    ContributionListRequest request = new ContributionListRequest(
                            loginUserId,
                            Integer.valueOf(maxId),
                            hashTagName,
                            new Response.Listener<ItemPage>() {
                                @Override
                                public void onResponse(ItemPage itemPage) {
                                    // A stale page is dropped, and loading is left as it is
                                    // because the refresh that replaced the adapter now owns it.
                                    if (pageAdapter != adapter || refreshLayout.isRefreshing()) {
                                        return;
                                    }
                                    List<Contribution> contributionItems = itemPage.getRecords();
                                    adapter.addAll(contributionItems);

                                    if (contributionItems.size() > 0) {
                                        // 取得したリストの最終投稿の投稿IDを最大ID保持用変数に格納する
                                        maxId = Integer.toString(contributionItems.get(contributionItems.size()-1).getContributionId());
                                        // For example, 30 items plus 15 new ones gives a count of
                                        // 45 and a position of 29, so positions 29 to 43 are
                                        // notified.
                                        int position = adapter.getItemCount() - contributionItems.size() - 1;
                                        adapter.notifyItemRangeChanged(position, contributionItems.size());
                                    }

                                    loading = false;
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (pageAdapter != adapter || refreshLayout.isRefreshing()) {
                                return;
                            }
                            loading = false;
                        }
                    });

                    request.setTag(HashTagFilteredGridContributionsActivity.class.getName());
                    CafeSnapApplication.getRequestQueue().add(request);
                    loading = true;

                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with this class name, including first-page, refresh and
        // scroll requests.
        CafeSnapApplication.getRequestQueue().cancelAll(HashTagFilteredGridContributionsActivity.class.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_hash_tag_filtered_grid_contributions, this);
    }

    @Override
    public void onRefresh() {

        CafeSnapApplication.trackEvent("ページ更新", hashTagName);

        // May start while a scroll page is in flight; that page is then discarded by the adapter
        // and refresh check.
        ContributionListRequest request = new ContributionListRequest(
                loginUserId, 0, hashTagName,
                new Response.Listener<ItemPage>() {
                    @Override
                    public void onResponse(ItemPage itemPage) {
                        // Stops the spinner before replacing the adapter, in both the success and
                        // the error path.
                        refreshLayout.setRefreshing(false);

                        List<Contribution> contributionItems = itemPage.getRecords();
                        totalCount = itemPage.getTotal();
                        adapter = new ContributionGridAdapter(HashTagFilteredGridContributionsActivity.this, contributionItems);
                        adapter.setOnItemClickListener(HashTagFilteredGridContributionsActivity.this);
                        recyclerView.setAdapter(adapter);

                        if (contributionItems.size() > 0) {
                            // 取得したリストの最終投稿の投稿IDを最大ID保持用変数に格納する
                            maxId = Integer.toString(contributionItems.get(contributionItems.size()-1).getContributionId());
                        }

                        loading = false;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                loading = false;
            }
        });

        request.setTag(HashTagFilteredGridContributionsActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        // Set even when a page request is already running, so scrolling waits until this refresh
        // finishes.
        loading = true;
    }

    @Override
    public void onItemClick(int position) {

        Contribution contribution = adapter.getItem(position);

        // Opens the list screen for the same hashtag, positioned at the tapped contribution's id.
        Intent intent = new Intent(this, HashTagFilteredListContributionsActivity.class);
        intent.putExtra("contribution.id", contribution.getContributionId());
        intent.putExtra("hash.tag.name", hashTagName);
        startActivity(intent);
    }
}
