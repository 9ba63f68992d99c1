/*
 * Shows a paged, pull-to-refresh list of favorite cafes, either for the user named by the
 * "other.user.id" extra or for the logged-in user. onCreate resolves the user id, starts the first
 * load and attaches the scroll listener. The first load, refresh and scroll paging each send a
 * FavoriteMapRequest tagged with the class name, so onDestroy can cancel all of them. These paths
 * share totalCount, lastId and the loading flag. lastId is the favorite id of the last loaded row
 * and is sent as the cursor for the next page. onFavoriteAdded opens a non-cancelable
 * FavoriteRemoveDialog, and onFavoriteRemoved drops the row from the adapter in place.
 */
package jp.co.zennoro.cafesnap.activity.profile;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.request.FavoriteMapRequest;
import jp.co.zennoro.cafesnap.api.SummaryPage;
import jp.co.zennoro.cafesnap.api.model.Cafe;
import jp.co.zennoro.cafesnap.fragment.FavoriteListener;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.adapter.FavoritesAdapter2;
import jp.co.zennoro.cafesnap.view.decoration.DividerItemDecoration;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;
import jp.co.zennoro.cafesnap.view.dialog.FavoriteRemoveDialog;

import org.json.JSONObject;

/**
 * Each FavoritesAdapter2 gets this activity as its FavoriteListener, and FavoriteRemoveDialog is
 * also built with it, so row actions come back through the three listener methods below.
 */
public class ProfileFavoritesActivity extends BasePermissionActivity implements FavoriteListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * These fields belong to each instance. Each onCreate assigns them, and
     * all callbacks read the values of their own activity.
     */
    private FavoritesAdapter2 adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * True only when the list shows the logged-in user's own favorites. It is handed to every
     * FavoritesAdapter2 this activity creates.
     */
    private boolean fromSession;
    private LoginStore.LoginUser userSession;
    /**
     * Cursor for the next page: the favorite id of the last row received, as a string. It stays
     * null until a non-empty page arrives, so the first request has no cursor.
     */
    private String lastId;
    private String userId;

    /**
     * Server-reported total number of favorites. The scroll listener compares it with the
     * adapter's item count to decide whether more pages exist.
     */
    private int totalCount;
    /**
     * True from the moment a request is queued until its callback finishes. Scroll paging checks
     * it so that only one page request is in flight.
     */
    private boolean loading;

    private ContentLoadingProgressBar progressBar;
    
    /**
     * The extra takes precedence over the session, so a viewed profile wins even when someone is
     * logged in. fromSession is set as a side effect. A null result makes onCreate stop before any
     * request or scroll listener is set up.
     */
    private String resolveUserId() {
        if (getIntent().hasExtra("other.user.id")) {
            fromSession = false;
            return getIntent().getStringExtra("other.user.id");
        }
        if (userSession != null) {
            fromSession = true;
            return userSession.getUserId();
        }
        return null;
    }

    private void loadFavorites() {
        // First page: the cursor argument is null, so the request starts from the beginning of the
        // list.
        Request<JSONObject> request = new FavoriteMapRequest(userId, userSession, null, "/get", new Response.Listener<SummaryPage>() {
            @Override
            public void onResponse(SummaryPage page) {
                final List<Cafe> favorites = page.getRecords();
                totalCount = page.getTotal();
                // The list is shown only when both the reported total and the returned records are
                // non-zero. Otherwise the progress bar just hides and no adapter is attached.
                if (totalCount != 0 && favorites.size() != 0) {
                    // The adapter is installed only after the fade-out animation ends. Because
                    // loading stays true until then, paging cannot start while the bar is still
                    // fading.
                    Animation anim = AnimationUtils.loadAnimation(ProfileFavoritesActivity.this, R.anim.anim_progressbar_fadeout);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            loading = false;
                            progressBar.hide();
                            // For example, rows whose favorite ids are 12, 9 and 5 give lastId "5"
                            // for the next request.
                            lastId = Integer.toString(favorites.get(favorites.size() - 1).getFavoriteId());
                            adapter = new FavoritesAdapter2(ProfileFavoritesActivity.this, favorites, fromSession);
                            adapter.setFavoriteListener(ProfileFavoritesActivity.this);
                            recyclerView.setAdapter(adapter);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    progressBar.startAnimation(anim);
                }else{
                    loading = false;
                    progressBar.hide();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadError(error);
                loading = false;
                progressBar.hide();//停止加载动画
            }
        });
        // Every request uses the same tag, so the cancelAll in onDestroy drops any that are still
        // pending.
        request.setTag(ProfileFavoritesActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        // The flag is set after queuing. Volley delivers responses later on the main thread, so
        // the callbacks that clear it always run after this line.
        loading = true;
    }

    private void showLoadError(VolleyError error) {
        ErrorDialogFragment.newInstance("お気に入りを取得できませんでした。", error)
                .showIn(getSupportFragmentManager());
    }

    @Override
    public void onFavoriteAdded(Cafe favorite) {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialog = FavoriteRemoveDialog.newInstance(this, favorite);
        dialog.setCancelable(false);
        dialog.show(fm, "dialog");
    }

    @Override
    public void onFavoriteRemoved(Cafe favorite) {
        // The position is read before removeItem, because notifyItemRemoved needs the row's index
        // from before the list shrank.
        int preItemPosition = adapter.findPosition(favorite);
        adapter.removeItem(favorite);
        // totalCount shrinks together with the list, so the paging test still works. For example,
        // with 20 total and 10 loaded, one removal gives 19 against 9.
        totalCount--;

        adapter.notifyItemRemoved(preItemPosition);//删除行
    }

    @Override
    public void onFavoriteError(VolleyError error) {
        ErrorDialogFragment.newInstance("お気に入りを取得できませんでした。", error)
                .showIn(getSupportFragmentManager());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_favorites);

        recyclerView = (RecyclerView) findViewById(R.id.list_favorites);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        progressBar =  (ContentLoadingProgressBar) findViewById(R.id.progressbar);
        // The bar shows from the start. The load callbacks hide it once a result or an error
        // arrives.
        progressBar.setVisibility(View.VISIBLE);

        userSession = LoginStore.getLoginUser(this);//取得登陆用户信息
        userId = resolveUserId();
        // Without a user id nothing is requested and no scroll listener is attached, so the list
        // stays empty.
        if (userId == null) {
            return;
        }
        loadFavorites();
        recyclerView.addOnScrollListener(new InfiniteScrollListener());//加载更多数据
    }
    

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling by tag prevents pending responses from reaching callbacks that touch this
        // activity's views after it is destroyed.
        CafeSnapApplication.getRequestQueue().cancelAll(ProfileFavoritesActivity.class.getName());
        loading = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_profile_favorites, this);//分析
    }

    @Override
    public void onRefresh() {
        CafeSnapApplication.trackEvent("ページ更新","");
        Request<JSONObject> request = new FavoriteMapRequest(userId, userSession, null, "/get", new Response.Listener<SummaryPage>() {
            @Override
            public void onResponse(SummaryPage page) {
                refreshLayout.setRefreshing(false);
                List<Cafe> favorites = page.getRecords();
                totalCount = page.getTotal();
                // lastId is updated only when the server reports favorites. If the total is zero,
                // it keeps its previous value.
                if (totalCount > 0) {
                    lastId = Integer.toString(favorites.get(favorites.size() - 1).getFavoriteId());
                }
                adapter = new FavoritesAdapter2(ProfileFavoritesActivity.this, favorites, fromSession);
                adapter.setFavoriteListener(ProfileFavoritesActivity.this);
                recyclerView.setAdapter(adapter);
                loading = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                showLoadError(error);
                loading = false;
            }
        });
        request.setTag(ProfileFavoritesActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        loading = true;
    }
    
    /**
     * Requests the next page when the user scrolls down to the last row while fewer rows are
     * loaded than totalCount.
     */
    private class InfiniteScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Upward scrolls are ignored, so only downward movement toward the end can trigger a
            // page load.
            if (dy < 0) return;

            int visibleItemCount = recyclerView.getChildCount();
            int totalItemCount = recyclerView.getLayoutManager().getItemCount();
            int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

            if (adapter.getItemCount() < totalCount) {
                // This fires when the last attached child is the final item. For example, first
                // visible 15 plus 5 children equals 20 items.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if (loading) {
                        return;
                    }

                    // lastId is passed as the cursor, so the server returns the rows after the
                    // last one already shown.
                    Request<JSONObject> request = new FavoriteMapRequest(userId, userSession, lastId, "/get", new Response.Listener<SummaryPage>() {
                        @Override
                        public void onResponse(SummaryPage response) {
                            List<Cafe> favorites = response.getRecords();
                            // An empty page leaves loading set to true. After that, this listener
                            // sends no more page requests until a refresh or an error callback
                            // clears the flag.
                            if (favorites.size() == 0) {
                                loading = true;
                                return;
                            }

                            int preSize = adapter.getItemCount();
                            adapter.addItems(favorites);
                            // The inserted range starts at the old size. For example, 20 rows plus
                            // 10 new ones notifies positions 20 through 29.
                            adapter.notifyItemRangeInserted(preSize, favorites.size());
                            // The total is taken again from this response, so the paging check
                            // uses the server's latest count.
                            totalCount = response.getTotal();
                            if (totalCount > 0) {
                                lastId = Integer.toString(favorites.get(favorites.size() - 1).getFavoriteId());
                            }
                            loading = false;
                            
                            CafeSnapApplication.trackEvent("ページング",null);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showLoadError(error);
                            loading = false;
                        }
                    });
                    request.setTag(ProfileFavoritesActivity.class.getName());
                    CafeSnapApplication.getRequestQueue().add(request);
                    loading = true;
                }
            }
        }
    }
}
