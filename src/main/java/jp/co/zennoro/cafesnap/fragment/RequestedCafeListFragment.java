/*
 * Shows the logged-in user's cafes for a single status in a RecyclerView, loading them page by
 * page through UserCafesRequest on the shared Volley queue. onCreate reads the status from the
 * arguments, onCreateView wires up the views and a scroll listener, and onBecomeVisible fetches
 * the first page. The scroll listener appends the following pages, and a swipe refresh rebuilds
 * the list starting again at page 1. The page, loading, totalCount and adapter fields are shared
 * by all three paths. loading blocks the first-load and scroll paths while a request is pending,
 * and onRefresh cancels any pending request before sending its own.
 */
package jp.co.zennoro.cafesnap.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterNewCafeActivity;
import jp.co.zennoro.cafesnap.api.RankingPage;
import jp.co.zennoro.cafesnap.request.UserCafesRequest;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.ViewUtils;
import jp.co.zennoro.cafesnap.view.adapter.RequestedCafeAdapter;
import jp.co.zennoro.cafesnap.view.decoration.DividerItemDecoration;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * 申請中・登録済みのカフェ一覧を表示するフラグメント.
 * <p>recyclerViewを使用</p>
 */
public class RequestedCafeListFragment extends LazyLoadFragment
        implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        RequestedCafeAdapter.OnCafeSelectedListener {
    /**
     * カフェ一覧のステータス.1:申請中
     */
    private int status;
    /**
     * 取得対象のカフェ数
     */
    private int totalCount;
    /**
     * 画面のスクロール量
     */
    private int scrollOffset;
    /**
     * ページ数
     */
    private int page = 1;
    /**
     * リクエストのローディング中に新規にリクエストさせないためのflag
     */
    private boolean loading = false;

    /**
     * View references are assigned in onCreateView, so the response callbacks that touch them need
     * the view to have been created first.
     */
    private RecyclerView recyclerView;
    private RequestedCafeAdapter adapter;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private ContentLoadingProgressBar progressBar;
    private AppCompatButton requestButton;

    private void showError(VolleyError error) {
        Logger.logError("ERROR: " + error.getMessage());
        // Logs the failure and shows a retryable error dialog through the host activity's fragment
        // manager; this is shared by the first-load and scroll paths.
        ErrorDialogFragment.newInstance("データを取得できませんでした。", error).showIn(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onCafeSelected(final int cafeId) {
        // The selected cafe id is passed to StoreDetailFragment under the "cafe.id" argument key.
        Bundle args = new Bundle();
        args.putInt("cafe.id", cafeId);
        Fragment f = new StoreDetailFragment();
        f.setArguments(args);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // add rather than replace keeps this list under the detail screen, and the back-stack
        // entry lets Back remove the detail and show the list again.
        transaction.add(R.id.content_frame, f);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void onBecomeVisible() {
        // A request goes out only when no adapter exists yet and none is pending; otherwise the
        // existing adapter is reattached. After an empty result the adapter stays null, so the
        // next call requests page 1 again.
        if (adapter == null && loading == false) {
            Request<JSONObject> request = new UserCafesRequest(status,
                    LoginStore.getLoginUser(getContext()).getUserId(),
                    page,
                    new Response.Listener<RankingPage>() {
                        @Override
                        public void onResponse(RankingPage rankingPage) {
                            progressBar.hide();
                            // The total from the response is what the scroll listener later
                            // compares with the item count to decide when paging is finished.
                            totalCount = rankingPage.getTotal();
                            if (totalCount == 0) {
                                recyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                                requestButton.setVisibility(View.VISIBLE);
                                loading = false;
                                // Status 1 is the pending list; any other status value gets the
                                // registered-cafes empty text.
                                if (status == 1) {
                                    emptyView.setText("申請中のカフェはありません");
                                } else {
                                    emptyView.setText("登録済みのカフェはありません");
                                }
                                return;
                            }
                            // With a non-empty result the empty text and request button are hidden
                            // and the list is shown, in case an earlier empty result had shown
                            // them.
                            emptyView.setVisibility(View.GONE);
                            requestButton.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter = new RequestedCafeAdapter(getContext(), rankingPage.getCafes(), status);
                            adapter.setListener(RequestedCafeListFragment.this);
                            recyclerView.setAdapter(adapter);
                            // page only advances on success, so after an error the next attempt
                            // asks for the same page again; after page 1 arrives, the scroll
                            // listener requests page 2.
                            page++;
                            loading = false;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressBar.hide();
                            // loading is cleared after the error dialog so the user can trigger
                            // another load.
                            showError(error);
                            loading = false;
                        }
                    });
            // Tagged with this instance (the two status tabs are separate instances), so onDestroy
            // and onRefresh cancel only this fragment's pending requests.
            request.setTag(this);
            CafeSnapApplication.getRequestQueue().add(request);
            // loading is set after the request is queued; Volley delivers responses on the main
            // thread, so the callback cannot clear it before this line runs.
            loading = true;
        } else {
            // No request is made on this path, so the spinner is hidden and the adapter that was
            // already built is set on the list again.
            progressBar.hide();
            recyclerView.setAdapter(adapter);
        }
    }

    // 新規のカフェを登録するボタンのクリックイベント
    @Override
    public void onClick(View view) {
        // Only requestButton is registered with this listener, so any click here opens the
        // new-cafe registration screen.
        Intent intent = new Intent(getContext(), RegisterNewCafeActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must contain "status"; if the key is missing, getInt yields 0, which is
        // handled as the registered list.
        status = getArguments().getInt("status");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_requested_cafe_list, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        emptyView = (TextView) v.findViewById(R.id.txt_empty_view);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_layout);
        requestButton = (AppCompatButton) v.findViewById(R.id.btn_request_cafe);
        progressBar = (ContentLoadingProgressBar) v.findViewById(R.id.progressbar);
        // The item count changing does not change the RecyclerView's own size in this layout, so
        // it can skip a relayout on inserts.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        refreshLayout.setOnRefreshListener(this);
        requestButton.setOnClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // scrollOffset adds up every vertical delta, giving the current scroll position
                // from the top of the list.
                scrollOffset += dy;
                // Loads more when scrolling down and the bottom of the visible area is within 150
                // dp of the content end. For example, with a range of 3000 px, an extent of 1000
                // px and a margin of 300 px, it fires once scrollOffset reaches 1700.
                if (dy >= 0 && scrollOffset + recyclerView.computeVerticalScrollExtent() >= recyclerView.computeVerticalScrollRange() - ViewUtils.dpToPx(getContext(), 150)) {
                    // Once the adapter holds as many items as the server's total, there is nothing
                    // left to fetch.
                    if (totalCount == recyclerView.getLayoutManager().getItemCount()) {
                        return;
                    }
                    if (loading) {
                        return;
                    }
                    Request<JSONObject> request = new UserCafesRequest(status,
                            LoginStore.getLoginUser(getContext()).getUserId(),
                            page,
                            new Response.Listener<RankingPage>() {
                                @Override
                                public void onResponse(RankingPage rankingPage) {
                                    // The size is read before addItems so that it marks the first
                                    // inserted position. For example, 20 existing items plus 10
                                    // new ones notify an insert of 10 items starting at index 20.
                                    int previousSize = adapter.getItemCount();
                                    List cafeList = rankingPage.getCafes();
                                    adapter.addItems(cafeList);
                                    adapter.notifyItemRangeInserted(previousSize, cafeList.size());
                                    page++;
                                    loading = false;
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    showError(error);
                                    loading = false;
                                }
                            });
                    // The qualified this tags the request with the fragment, not the anonymous
                    // listener, so cancelAll(this) in onDestroy and onRefresh also matches scroll
                    // requests.
                    request.setTag(RequestedCafeListFragment.this);
                    CafeSnapApplication.getRequestQueue().add(request);
                    loading = true;
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with this fragment instance, so Volley will not deliver
        // responses into views that no longer exist.
        CafeSnapApplication.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onRefresh() {
        /*
            再取得
         */
        CafeSnapApplication.getRequestQueue().cancelAll(this);
        // Cancelling first stops a pending scroll request from appending to the adapter that is
        // about to be replaced; page then restarts at 1.
        page = 1;
        Request<JSONObject> request = new UserCafesRequest(status,
                LoginStore.getLoginUser(getContext()).getUserId(),
                page,
                new Response.Listener<RankingPage>() {
                    @Override
                    public void onResponse(RankingPage rankingPage) {
                        progressBar.hide();
                        totalCount = rankingPage.getTotal();
                        // Views are only switched to the list when results exist, but the adapter
                        // is rebuilt either way, so an empty response clears the old rows.
                        if (totalCount > 0) {
                            emptyView.setVisibility(View.GONE);
                            requestButton.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        adapter = new RequestedCafeAdapter(getContext(), rankingPage.getCafes(), status);
                        adapter.setListener(RequestedCafeListFragment.this);
                        recyclerView.setAdapter(adapter);
                        page++;
                        loading = false;
                        // The refresh spinner is stopped on both the success and the error path.
                        refreshLayout.setRefreshing(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.hide();
                        showError(error);
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }
                });
        request.setTag(this);
        CafeSnapApplication.getRequestQueue().add(request);
        loading = true;
    }
}
