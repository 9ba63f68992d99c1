/*
 * Lists the users that a given user follows, or the users that follow them, for the user in the
 * "other.user.id" extra. The "follow.list.type" extra selects the list: 0 for follow, 1 for
 * follower. Pages are requested by number: page starts at 1 and rises after each successful load,
 * so the next scroll asks for the following page. The first load, pull-to-refresh and near-end
 * scrolling each send a FollowersListRequest tagged with the class name. The shared loading flag
 * keeps these requests from overlapping, except for refresh, which cancels all tagged requests and
 * rebuilds the adapter from page 1.
 */
package jp.co.zennoro.cafesnap.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.request.FollowersListRequest;
import jp.co.zennoro.cafesnap.api.UserSearchPage;
import jp.co.zennoro.cafesnap.api.model.UserInfo;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.adapter.FollowerAdapter;
import jp.co.zennoro.cafesnap.view.decoration.DividerItemDecoration;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

// フォロー及びフォロワーの一覧画面
public class ProfileFollowerActivity extends BasePermissionActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private FollowerAdapter adapter;
    /**
     * 0 for the follow list, 1 for the follower list. Any other value makes onCreate return before
     * loading.
     */
    private int followType;
    /**
     * Server-reported total number of users. Paging stops once the loaded row count equals it.
     */
    private int totalCount;

    private LoginStore.LoginUser userSession;
    /**
     * Number of the next page to request. It is reset to 1 by the first load and by refresh, and
     * it rises after each success.
     */
    private int page = 1;
    private String userId;
    private boolean loading = false;

    private ContentLoadingProgressBar progressBar;

    private void loadFollowList() {
        // Runs only when no adapter exists and no request is pending, so a second call cannot send
        // a duplicate first-page request.
        if (adapter == null && loading == false) {
            page = 1;
            Request<JSONObject> request = new FollowersListRequest(
                    followType, userId,
                    page, userSession,
                    new Response.Listener<UserSearchPage>() {
                        @Override
                        public void onResponse(final UserSearchPage searchPage) {
                            // loading is cleared as soon as the response arrives, before the fade
                            // animation ends.
                            loading = false;

                            Animation anim = AnimationUtils.loadAnimation(ProfileFollowerActivity.this, R.anim.anim_progressbar_fadeout);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // If a refresh has already installed an adapter, or is still
                                    // running, this first-page result is discarded so it cannot
                                    // overwrite the refreshed list.
                                    if (adapter != null || refreshLayout.isRefreshing()) {
                                        progressBar.hide();
                                        return;
                                    }
                                    totalCount = searchPage.getTotal();
                                    adapter = new FollowerAdapter(ProfileFollowerActivity.this, searchPage.getUsers(), "フォロー一覧画面");
                                    recyclerView.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();

                                    // After page 1 is shown, the next scroll request asks for page
                                    // 2.
                                    page ++;

                                    progressBar.hide();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            progressBar.startAnimation(anim);

                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showLoadError(error);
                            loading = false;
                            // On failure no adapter is created. Because adapter stays null,
                            // loadFollowList could still run again.
                            progressBar.hide();
                        }
                    });

            request.setTag(ProfileFollowerActivity.class.getName());
            CafeSnapApplication.getRequestQueue().add(request);
            loading = true;
        }
    }

    private void showLoadError(VolleyError error) {
        ErrorDialogFragment.newInstance("データを取得できませんでした", error)
                .showIn(getSupportFragmentManager());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_follower);

        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        userSession = LoginStore.getLoginUser(this);

        Intent data = getIntent();
        userId = data.getStringExtra("other.user.id");
        // With no target user, the screen stays on the progress bar and sends no request.
        if (null == userId) return;

        // The default of -1 falls into the final else, which returns without a title, a request or
        // a scroll listener.
        followType = data.getIntExtra("follow.list.type", -1);
        if (followType == 0) {
            setTitle("フォロー");
        } else if (followType == 1) {
            setTitle("フォロワー");
        } else {
            return;
        }

        loadFollowList();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy < 0) return;

                // For example, with 20 rows loaded and a total of 45, a last visible index of 15
                // or more requests the next page. Paging stops once 45 rows are loaded.
                int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // 残り5件まで来たら次のページを読み込む
                if (totalCount != totalItemCount && lastVisibleItem >= (totalItemCount - 5)) {
                    // This blocks a second page request while one is pending, including while the
                    // first load or a refresh is still running.
                    if (loading) return;
                    Request<JSONObject> request = new FollowersListRequest(
                            followType, userId,
                            page, userSession,
                            new Response.Listener<UserSearchPage>() {
                                @Override
                                public void onResponse(UserSearchPage page) {
                                    // The response parameter is named page and shadows the field,
                                    // so the page counter below has to be reached through
                                    // ProfileFollowerActivity.this.
                                    int preSize = adapter.getItemCount();
                                    ArrayList<UserInfo> userInfos = page.getUsers();
                                    adapter.addItems(userInfos);
                                    adapter.notifyItemRangeInserted(preSize, userInfos.size());
                                    loading = false;

                                    // This is the page field of the outer activity, not the
                                    // response parameter. Incrementing it makes the next scroll
                                    // fetch the following page.
                                    ProfileFollowerActivity.this.page ++;
                                    CafeSnapApplication.trackEvent("ページング",null);
                                }
                            },

                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    showLoadError(error);
                                    loading = false;
                                }
                            });

                    request.setTag(ProfileFollowerActivity.class.getName());
                    CafeSnapApplication.getRequestQueue().add(request);
                    loading = true;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CafeSnapApplication.getRequestQueue().cancelAll(ProfileFollowerActivity.class.getName());

        loading = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_profile_follower, this);
    }

    @Override
    public void onRefresh() {
        CafeSnapApplication.trackEvent("ページ更新","");
        // Pending first-load and paging requests are cancelled so their responses cannot append
        // to, or replace, the adapter that this refresh builds.
        CafeSnapApplication.getRequestQueue().cancelAll(ProfileFollowerActivity.class.getName());
        progressBar.hide();
        // Refresh always restarts at page 1. Its success callback moves the counter to 2.
        page = 1;
        Request<JSONObject> request = new FollowersListRequest(
                followType, userId,
                page, userSession,
                new Response.Listener<UserSearchPage>() {
                    @Override
                    public void onResponse(UserSearchPage searchPage) {
                        refreshLayout.setRefreshing(false);
                        totalCount = searchPage.getTotal();
                        // A new adapter replaces the old one, discarding every page loaded by
                        // scrolling. The first-load callback later sees a non-null adapter and
                        // drops its own result.
                        adapter = new FollowerAdapter(ProfileFollowerActivity.this, searchPage.getUsers(), "フォロー一覧画面");
                        recyclerView.setAdapter(adapter);

                        page ++;
                        loading = false;

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        refreshLayout.setRefreshing(false);
                        showLoadError(error);
                        loading = false;
                    }
                });

        request.setTag(ProfileFollowerActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        loading = true;
    }
}
