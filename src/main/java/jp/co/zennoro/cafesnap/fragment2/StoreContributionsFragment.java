package jp.co.zennoro.cafesnap.fragment2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.search.SearchActivity;
import jp.co.zennoro.cafesnap.api.SearchResponse;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.fragment.ErrorCallback;
import jp.co.zennoro.cafesnap.request.FollowTimelineRequest;
import jp.co.zennoro.cafesnap.util.HistoryManager;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.fragment.LazyLoadFragment;
import jp.co.zennoro.cafesnap.view.adapter.ContributionListAdapter2;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * Follow timeline tab. It loads the first page on first visibility, then pages with lastId as the
 * user scrolls down. Pull-to-refresh goes through onRefresh() and reloadPending. Nothing is requested
 * while logged out.
 */
public class StoreContributionsFragment extends LazyLoadFragment implements SwipeRefreshLayout.OnRefreshListener, ErrorCallback {

    public static StoreContributionsFragment newInstance() {
        StoreContributionsFragment fragment = new StoreContributionsFragment();
        return fragment;
    }

    private ContentLoadingProgressBar progressBar;
    private RecyclerView recyclerView;
    private ContributionListAdapter2 adapter;
    private LinearLayout emptyView;
    private GridLayoutManager layoutManager;
    private boolean loading;
    private String lastId;
    /**
     * Set from the first response's getTotal(). Paging stops once getItemCount() equals this plus
     * getInsertedCount().
     */
    private int totalCount = 0;
    /**
     * Set by onRefresh() and read in onCreateView to force a fresh first page. Both first-page callbacks
     * clear it.
     */
    private boolean reloadPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contributions, container, false);
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_store_contributions);
        refreshLayout.setOnRefreshListener(this);
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progressbar);
        emptyView = (LinearLayout) view.findViewById(R.id.layout_empty);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_contributions);
        recyclerView.setHasFixedSize(true);

        layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_grid_rows));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward or zero scrolls can trigger paging.
                if (dy < 0) return;
                int visibleItemCount = recyclerView.getChildCount();
                // adapter != null keeps paging off until the first page has built the adapter. An
                // empty first page never builds it, so paging never starts.
                if (layoutManager.getItemCount() < layoutManager.findFirstVisibleItemPosition() + visibleItemCount + 5 && adapter != null) {
                    // 全部取得してるときは処理しない
                    if (adapter.getItemCount() == (totalCount + adapter.getInsertedCount())) return;
                    // 取得中も処理しない
                    if (loading) return;

                    // The paging request needs getLoginUser, so nothing is sent while logged out.
                    if (!LoginStore.isLoggedIn(getActivity())) return;

                    Request<JSONObject> request = new FollowTimelineRequest(lastId,
                            LoginStore.getLoginUser(getActivity()),
                            HistoryManager.getUserHistory(getActivity()),
                            new Response.Listener<SearchResponse>() {
                        @Override
                        public void onResponse(SearchResponse response) {
                            List<Contribution> contributions = response.getRecords();
                            // Captured before appending, so notifyItemRangeInserted() receives the old count and the
                            // number of rows added.
                            int itemCount = adapter.getItemCount();
                            // With an empty page, last stays 0 and lastId becomes "0".
                            int last = 0;
                            for (int i = 0; i < contributions.size(); i++) {
                                adapter.addContribution(contributions.get(i));
                                last = contributions.get(i).getContributionId();
                            }
                            // adapterのcontributionが更新されたことをアダプターに伝える
                            adapter.notifyItemRangeInserted(itemCount, contributions.size());
                            lastId = Integer.toString(last);
                            loading = false;
                            CafeSnapApplication.trackEvent("ページング", "");
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showError("投稿が取得できませんでした", error);
                            loading = false;
                        }
                    });

                    request.setTag(StoreContributionsFragment.class.getName());
                    CafeSnapApplication.getRequestQueue().add(request);
                    // Blocks further paging until either callback clears it.
                    loading = true;
                }
            }
        });

        // do reload here if page is to be updated.
        if (reloadPending) {
            // Clearing adapter lets onBecomeVisible get past its adapter guard and request page
            // one again. loading was already reset in onDestroyView.
            adapter = null;
            onBecomeVisible();
        } else if (adapter != null) {
            progressBar.hide();
            recyclerView.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CafeSnapApplication.getRequestQueue().cancelAll(StoreContributionsFragment.class.getName());
        // Reset so the recreated view's onBecomeVisible and paging checks are not held back by the
        // old view's request.
        loading = false;
    }

    private void showError(String title, VolleyError error) {
        Logger.logError("ERROR: " + error.getMessage());
        ErrorDialogFragment.newInstance(title, error).showIn(getFragmentManager());
    }

    @Override
    public void onError(VolleyError error) {
        showError("通信に失敗しました", error);
    }

    @Override
    protected void onBecomeVisible() {
        // Skips when the first page is already loaded, when a request is in flight, or when logged
        // out.
        if (adapter != null || loading || !LoginStore.isLoggedIn(getActivity())) return;
        Request<JSONObject> request = new FollowTimelineRequest(null,
                LoginStore.getLoginUser(getActivity()),
                HistoryManager.getUserHistory(getActivity()),
                new Response.Listener<SearchResponse>() {
            @Override
            public void onResponse(SearchResponse response) {
                progressBar.hide();
                // Both callbacks clear loading and reloadPending, so a refresh cycle ends even on
                // failure.
                loading = false;
                reloadPending = false;
                List<Contribution> contributions = response.getRecords();
                totalCount = response.getTotal();
                if (contributions.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    // lastId is the id of the last record, and is set only when there is at least
                    // one record.
                    lastId = Integer.toString(contributions.get(contributions.size() - 1).getContributionId());
                    // The adapter is built only for a non-empty result. On an empty result it
                    // stays null, so the next onBecomeVisible asks again.
                    adapter = new ContributionListAdapter2(getActivity(), response, StoreContributionsFragment.this);
                    recyclerView.setAdapter(adapter);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    // set listener for recommend user link
                    View recommendUser = emptyView.findViewById(R.id.txt_recommend_user);
                    recommendUser.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), SearchActivity.class);
                            intent.putExtra("show.recommend.user", true);
                            getActivity().startActivity(intent);
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.hide();
                loading = false;
                reloadPending = false;
                // Installing an adapter built with a null response makes adapter non-null, so
                // onBecomeVisible will not resend on its own. Only the refresh path retries.
                adapter = new ContributionListAdapter2(getActivity(), null, StoreContributionsFragment.this);
                recyclerView.setAdapter(adapter);
                showError("投稿が取得できませんでした", error);
            }
        });

        request.setTag(StoreContributionsFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        loading = true;
    }

    public void scrollToTop() {
        if (adapter == null  || adapter.getItemCount() == 0) return;
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onRefresh() {
        CafeSnapApplication.trackEvent("ページ更新", "");
        reloadPending = true;
        androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.detach(this);
        ft.attach(this);
        ft.commit();
    }
}
