/*
 * Lists the user's wish or visited cafes in a RecyclerView backed by FavoritesAdapter, chosen by
 * the "position" argument: 1 means "/visited", anything else "/wish". The first page loads when
 * the fragment becomes visible, further pages load as the list nears its end using lastId as a
 * cursor, and a swipe reloads from the start with a new adapter. All three paths share loading,
 * totalCount, lastId and adapter: loading keeps the first-page and scroll loads from overlapping,
 * and totalCount tells whether more pages remain. Each request is tagged with the class name so
 * onDestroy can cancel pending ones.
 */
package jp.co.zennoro.cafesnap.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.api.SummaryPage;
import jp.co.zennoro.cafesnap.api.model.Cafe;
import jp.co.zennoro.cafesnap.request.FavoriteMapRequest;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.adapter.FavoritesAdapter;
import jp.co.zennoro.cafesnap.view.decoration.DividerItemDecoration;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * お気に入りの一覧のFragment
 */
public class FavoritesFragment extends LazyLoadFragment implements SwipeRefreshLayout.OnRefreshListener,
        FavoritesAdapter.TagClickListener {
    /** スクロール時の処理を行うかの制御変数 */
    private boolean loading = false;
    /**
     * Total number of favorites reported by the server; the scroll handler keeps paging while the
     * adapter's item count differs from this.
     */
    private int totalCount;
    /**
     * Favorite id of the last record received, sent as the cursor for the next page; null until
     * the first response.
     */
    private String lastId;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    /**
     * Null until the first non-empty response; onBecomeVisible uses that to skip reloading once
     * data is shown.
     */
    private FavoritesAdapter adapter;

    /**
     * RecyclerViewの表示タイプを取得します
     *
     * @return 大枠のモード
     */
    private int getListType() {
        int listType;
        // Position 1 gives type 2 and every other position gives type 1, which FavoritesAdapter
        // receives as its layout mode.
        if (getArguments().getInt("position") == 1) {
            listType = 2;
        } else {
            listType = 1;
        }
        return listType;
    }

    /**
     * Stores the tab position in the arguments, which every load reads to choose between
     * "/visited" and "/wish".
     */
    public static FavoritesFragment newInstance(int position) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * お気に入りがない場合に表示する画面を表示します
     */
    private void showEmptyState() {
        // Swipe refresh is disabled here and re-enabled only by a later successful first-page load
        // from onBecomeVisible.
        refreshLayout.setEnabled(false);
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * エラーを表示します
     *
     * @param message ユーザに見せるメッセージ
     * @param error   エラー原因
     */
    private void showError(String message, VolleyError error) {
        // Needs an attached activity, since the dialog is shown through that activity's fragment
        // manager.
        Logger.logError("ERROR: " + error.getMessage());
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(message, error);
        fragment.showIn(getActivity().getSupportFragmentManager());
    }

    @Override
    protected void onBecomeVisible() {
        // Skips when a list is already shown or a request is in flight, so repeated visibility
        // changes do not refetch.
        if (adapter != null || loading) {
            return;
        }
        String type;
        if (getArguments().getInt("position") == 1) {
            type = "/visited";
        } else {
            type = "/wish";
        }

        LoginStore.LoginUser loginUser = LoginStore.getLoginUser(getActivity());
        // Without a stored login, the user id is an empty string and a null login is passed on.
        String userId = "";
        if (loginUser != null) {
            userId = loginUser.getUserId();
        }
        com.android.volley.Request<JSONObject> request = new FavoriteMapRequest(userId, loginUser, null, type,
                new com.android.volley.Response.Listener<SummaryPage>() {
                    @Override
                    public void onResponse(SummaryPage response) {
                        List<Cafe> cafeList = response.getRecords();
                        totalCount = response.getTotal();
                        // A zero total shows the empty layout instead of the list and leaves
                        // adapter null, so the next visibility change tries again.
                        if (totalCount == 0) {
                            showEmptyState();
                        } else {
                            // The next cursor is the favorite id of the last record; for example,
                            // records ending with favorite id 42 give lastId "42".
                            lastId = Integer.toString(cafeList.get(cafeList.size() - 1).getFavoriteId());
                            refreshLayout.setEnabled(true);
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                            // The adapter is created only here and in onRefresh; paging appends to
                            // it instead.
                            adapter = new FavoritesAdapter(getActivity(), cafeList,
                                    getListType());
                            adapter.setTagClickListener(FavoritesFragment.this);
                            recyclerView.setAdapter(adapter);
                        }
                        loading = false;
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The flag is cleared before the dialog appears so a later visibility
                        // change can retry.
                        loading = false;
                        showError("お気に入りを取得できませんでした。", error);
                    }
                });
        // The class-name tag groups all of this fragment's requests for cancelAll in onDestroy.
        request.setTag(FavoritesFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        // Set after enqueuing; Volley posts the response to the main thread later, so the callback
        // that resets the flag runs after this assignment.
        loading = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK reloads; detaching and re-attaching in one
        // transaction destroys and recreates the fragment's view.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // 更新するためFragmentを再起動する
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Assumes the first fragment in the activity's manager is a FavoritesFragment; the
            // cast fails otherwise.
            FavoritesFragment fragment =
                    (FavoritesFragment) fragmentManager.getFragments().get(0);
            transaction.detach(fragment);
            transaction.attach(fragment);
            transaction.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_favorites, container, false);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_favorites);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_favorites);
        // LinearLayoutでRecyclerViewを表示するよう指定する
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // アイテムの区切り線を表示する
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        emptyLayout = (LinearLayout) root.findViewById(R.id.layout_empty);
        // Loads the next page when the user scrolls down near the end of the list.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 上方向へのスクロールは無視する
                if (dy < 0) {
                    return;
                }
                // The item count comes from the layout manager, which reflects the adapter's rows.
                int itemCount = recyclerView.getLayoutManager().getItemCount();
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                // Index of the last visible row; with 20 items loaded, a value of 15 or more
                // triggers the next page below.
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Unequal counts mean the server holds favorites not yet in the adapter, for
                // example a total of 35 with 20 loaded.
                if (totalCount != itemCount) {
                    // 末尾から5件以内までスクロールされたら次のページを読み込む
                    if (lastVisibleItem >= itemCount - 5 && !loading) {
                        String type;
                        if (getArguments().getInt("position") == 1) {
                            type = "/visited";
                        } else {
                            type = "/wish";
                        }

                        LoginStore.LoginUser loginUser =
                                LoginStore.getLoginUser(getActivity());
                        String userId = "";
                        if (loginUser != null) {
                            userId = loginUser.getUserId();
                        }
                        com.android.volley.Request<JSONObject> request = new FavoriteMapRequest(userId, loginUser, lastId, type,
                                new com.android.volley.Response.Listener<SummaryPage>() {
                                    @Override
                                    public void onResponse(SummaryPage response) {
                                        // totalCount is refreshed from each page so the scroll
                                        // check sees the server's latest total.
                                        totalCount = response.getTotal();
                                        List<Cafe> cafeList = response.getRecords();
                                        if (cafeList.size() == 0) {
                                            return;
                                        }
                                        // The old count is taken before appending so the insert
                                        // notification starts at the right index; for example, 20
                                        // old and 10 new items report positions 20 to 29.
                                        int position = adapter.getItemCount();
                                        adapter.addStores(cafeList);
                                        adapter.notifyItemRangeInserted(position, cafeList.size());
                                        lastId = Integer.toString(cafeList.get(cafeList.size() - 1).getFavoriteId());
                                        loading = false;
                                        CafeSnapApplication.trackEvent("ページング", null);
                                    }
                                },
                                new com.android.volley.Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        showError("お気に入りを取得できませんでした。", error);
                                        // Clearing the flag lets the next scroll retry the same
                                        // page, since lastId did not change.
                                        loading = false;
                                    }
                                });
                        request.setTag(FavoritesFragment.class.getName());
                        CafeSnapApplication.getRequestQueue().add(request);
                        // Set right after enqueuing so further scroll events wait for this page.
                        loading = true;
                    }
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Volley does not call listeners of cancelled requests, so pending loads cannot touch
        // views after the fragment is destroyed.
        CafeSnapApplication.getRequestQueue().cancelAll(FavoritesFragment.class.getName());
    }

    @Override
    public void onTagSelected(int id, String cafeName) {
        Bundle args;
        // Without a content_frame container the store opens as its own activity; with one, a
        // StoreDetailFragment is added over the list.
        if (getActivity().findViewById(R.id.content_frame) == null) {
            Intent intent = new Intent(getContext(), StoreDetailActivity.class);
            intent.putExtra("cafe.id", id);
            intent.putExtra("cafe.name", cafeName);
            startActivity(intent);
        } else {
            args = new Bundle();
            args.putInt("cafe.id", id);
            args.putString("cafe.name", cafeName);
            Fragment fragment = new StoreDetailFragment();
            fragment.setArguments(args);

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            // Using add keeps this list underneath, and the back-stack entry lets Back remove the
            // detail and show the list again.
            transaction.add(R.id.content_frame, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * スワイプ操作時にお気に入りを更新します
     */
    @Override
    public void onRefresh() {
        CafeSnapApplication.trackEvent("ページ更新", null);
        String type;
        if (getArguments().getInt("position") == 1) {
            type = "/visited";
        } else {
            type = "/wish";
        }

        LoginStore.LoginUser loginUser = LoginStore.getLoginUser(getActivity());
        String userId = "";
        if (loginUser != null) {
            userId = loginUser.getUserId();
        }
        // Requests the same first page as onBecomeVisible, then replaces the adapter, dropping any
        // appended pages.
        com.android.volley.Request<JSONObject> request = new FavoriteMapRequest(userId, loginUser, null, type,
                new com.android.volley.Response.Listener<SummaryPage>() {
                    @Override
                    public void onResponse(SummaryPage response) {
                        List<Cafe> cafeList = response.getRecords();
                        totalCount = response.getTotal();
                        // A refresh that finds no favorites switches to the empty layout, which
                        // also disables further swipes.
                        if (totalCount == 0) {
                            showEmptyState();
                        } else {
                            // Resets the cursor to the end of the fresh first page, so later
                            // scrolling continues from there.
                            lastId = Integer.toString(cafeList.get(cafeList.size() - 1).getFavoriteId());
                            adapter = new FavoritesAdapter(getActivity(), cafeList,
                                    getListType());
                            adapter.setTagClickListener(FavoritesFragment.this);
                            recyclerView.setAdapter(adapter);
                        }
                        // The spinner is stopped on success and on error, so the swipe indicator
                        // is cleared either way.
                        refreshLayout.setRefreshing(false);
                        loading = false;
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError("お気に入りを取得できませんでした。", error);
                        refreshLayout.setRefreshing(false);
                    }
                });
        request.setTag(FavoritesFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }
}
