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

import b.a.b.l;
import b.a.b.n;
import b.a.b.s;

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
 * Lists a user's favorite cafes, one page at a time, with pull-to-refresh and a remove dialog for
 * each row.
 */
public class ProfileFavoritesActivity extends BasePermissionActivity implements FavoriteListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * These fields are static, so every instance shares them. Each onCreate reassigns them, and
     * all callbacks read the latest values.
     */
    private static FavoritesAdapter2 adapter;
    private static RecyclerView recyclerView;
    private static SwipeRefreshLayout refreshLayout;

    private boolean fromSession;
    private LoginStore.LoginUser userSession;
    /**
     * Favorite id of the last loaded row, sent as the cursor of the next page request. It stays
     * null until the first page arrives.
     */
    private String lastId;
    private String userId;

    /**
     * Total reported by the server. Paging stops once the adapter holds this many rows.
     */
    private int totalCount;
    /**
     * True while a request is queued, so repeated scroll events don't queue a second one.
     */
    private boolean loading;

    private static ContentLoadingProgressBar progressBar;
    
    /**
     * An explicit "other.user.id" extra wins over the logged-in user, and fromSession records
     * which source was used for the adapter. Returns null when neither exists.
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
        // A null cursor requests the first page.
        l<JSONObject> request = new FavoriteMapRequest(userId, userSession, null, "/get", new n.b_2<SummaryPage>() {
            @Override
            public void a(SummaryPage page) {
                final List<Cafe> favorites = page.getRecords();
                totalCount = page.getTotal();
                // Both checks are needed because the last record is read below. An empty page or a
                // zero total only hides the progress bar and leaves the list without an adapter.
                if (totalCount != 0 && favorites.size() != 0) {
                    Animation anim = AnimationUtils.loadAnimation(ProfileFavoritesActivity.this, R.anim.anim_progressbar_fadeout);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            loading = false;
                            progressBar.a();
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
                    progressBar.a();
                }
            }
        }, new n.a_2() {
            @Override
            public void a(s error) {
                showLoadError(error);
                loading = false;
                progressBar.a();//停止加载动画
            }
        });
        // The class name is the key shared by every request here and by the call in onDestroy.
        request.Y(ProfileFavoritesActivity.class.getName());
        CafeSnapApplication.getRequestQueue().a(request);
        // Set after enqueuing, and cleared by either callback.
        loading = true;
    }

    private void showLoadError(s error) {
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
        // The position has to be read while the item is still in the adapter.
        int preItemPosition = adapter.findPosition(favorite);
        adapter.removeItem(favorite);
        // Keeps the comparison between the total and the adapter's row count in step after a
        // removal.
        totalCount--;

        adapter.A(preItemPosition);//删除行
    }

    @Override
    public void onFavoriteError(s error) {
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
        recyclerView.g(new DividerItemDecoration(this));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        progressBar =  (ContentLoadingProgressBar) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.VISIBLE);

        userSession = LoginStore.getLoginUser(this);//取得登陆用户信息
        userId = resolveUserId();
        // Without a user id nothing is requested and no scroll listener is attached, so the
        // progress bar stays visible.
        if (userId == null) {
            return;
        }
        loadFavorites();
        recyclerView.j(new InfiniteScrollListener());//加载更多数据
    }
    

    @Override
    public void onDestroy() {
        super.onDestroy();
        CafeSnapApplication.getRequestQueue().c(ProfileFavoritesActivity.class.getName());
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
        l<JSONObject> request = new FavoriteMapRequest(userId, userSession, null, "/get", new n.b_2<SummaryPage>() {
            @Override
            public void a(SummaryPage page) {
                refreshLayout.setRefreshing(false);
                List<Cafe> favorites = page.getRecords();
                totalCount = page.getTotal();
                // A refresh replaces the adapter with the first page instead of appending to it.
                if (totalCount > 0) {
                    lastId = Integer.toString(favorites.get(favorites.size() - 1).getFavoriteId());
                    adapter = new FavoritesAdapter2(ProfileFavoritesActivity.this, favorites, fromSession);
                    adapter.setFavoriteListener(ProfileFavoritesActivity.this);
                    recyclerView.setAdapter(adapter);
                    loading = false;
                }
            }
        }, new n.a_2() {
            @Override
            public void a(s error) {
                refreshLayout.setRefreshing(false);
                showLoadError(error);
                loading = false;
            }
        });
        request.Y(ProfileFavoritesActivity.class.getName());
        CafeSnapApplication.getRequestQueue().a(request);
        loading = true;
    }
    
    private class InfiniteScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only downward scrolls can reach the end of the list.
            if (dy < 0) return;

            int visibleItemCount = recyclerView.getChildCount();
            int totalItemCount = recyclerView.getLayoutManager().Y();
            int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).Y1();

            // For example, 20 rows loaded of a total of 35 keeps paging on. A first visible row of
            // 12 plus 8 visible rows equals 20, so the last row is on screen.
            if (adapter.r() < totalCount) {
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if (loading) {
                        return;
                    }

                    l<JSONObject> request = new FavoriteMapRequest(userId, userSession, lastId, "/get", new n.b_2<SummaryPage>() {
                        @Override
                        public void a(SummaryPage response) {
                            List<Cafe> favorites = response.getRecords();
                            // An empty page leaves loading true, so no further page is requested
                            // from this listener.
                            if (favorites.size() == 0) {
                                loading = true;
                                return;
                            }

                            // Read before addItems, so this is the index of the first new row.
                            int preSize = adapter.r();
                            adapter.addItems(favorites);
                            adapter.z(preSize, favorites.size());
                            totalCount = response.getTotal();
                            if (totalCount > 0) {
                                // The new cursor is the favorite id of the last row just added.
                                lastId = Integer.toString(favorites.get(favorites.size() - 1).getFavoriteId());
                            }
                            loading = false;
                            
                            CafeSnapApplication.trackEvent("ページング",null);
                        }
                    }, new n.a_2() {
                        @Override
                        public void a(s error) {
                            showLoadError(error);
                            loading = false;
                        }
                    });
                    request.Y(ProfileFavoritesActivity.class.getName());
                    CafeSnapApplication.getRequestQueue().a(request);
                    loading = true;
                }
            }
        }
    }
}
