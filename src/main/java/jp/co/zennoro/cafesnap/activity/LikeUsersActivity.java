/*
 * Lists the users who liked one contribution in a grid, paging them in with LikeUsersRequest. The
 * first request in onCreate carries no cursor, sets totalCount and builds the LikeUserAdapter.
 * onScroll asks for the next page with nextCursor whenever the last cell is visible and fewer than
 * totalCount users are loaded. The loading flag allows only one follow-up request at a time. All
 * requests share the class-name tag and the requestQueue field so onDestroy can cancel them, and
 * tapping a user opens their profile.
 */
package jp.co.zennoro.cafesnap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.request.LikeUsersRequest;
import jp.co.zennoro.cafesnap.api.UserPage;
import jp.co.zennoro.cafesnap.api.model.AwardWinner;
import jp.co.zennoro.cafesnap.api.model.UserInfo;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.adapter.LikeUserAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class LikeUsersActivity extends BasePermissionActivity implements AdapterView.OnItemClickListener,
    AbsListView.OnScrollListener, ErrorDialogFragment.RetryListener {

    private GridView gridView;
    private LikeUserAdapter adapter;

    /**
     * Text cursor for the next page. It stays null until a non-empty page arrives, and null is
     * also what the first request sends.
     */
    private String nextCursor;
    /**
     * Total likes as reported by the first page; paging stops once the adapter holds this many
     * users.
     */
    private int totalCount;

    /**
     * From the "contribution.id" extra; 0 if the caller sent none.
     */
    private int contributionId;
    private boolean loading = false;

    /**
     * Kept from onCreate so that onDestroy cancels on the same queue the requests were added to.
     */
    private com.android.volley.RequestQueue requestQueue;

    private void showError(final VolleyError error) {
        ErrorDialogFragment.newInstance("情報の取得に失敗しました。", error)
            .showIn(getSupportFragmentManager());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_list);

        gridView = (GridView) findViewById(R.id.grid_users_list);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(this);

        contributionId = getIntent().getIntExtra("contribution.id", 0);

        requestQueue = CafeSnapApplication.getRequestQueue();
        Request<JSONObject> r = new LikeUsersRequest(contributionId,
                                                      null,
                                                      LoginStore.getLoginUser(this),
                                                      new Response.Listener<UserPage>() {
            @Override
            public void onResponse(final UserPage payload) {
                // Only the first page sets the total; later pages change it only when they come
                // back empty.
                totalCount = payload.getTotal();
                final List<UserInfo> users = payload.getUsers();
                adapter = new LikeUserAdapter(LikeUsersActivity.this, users,
                                              "いいね！ユーザ一覧画面");
                // Until this runs, adapter is null and onScroll returns early, so paging waits for
                // the first page.
                gridView.setAdapter(adapter);
                // The cursor is the last user's favourite id as text. An empty page leaves it
                // unset.
                if (!users.isEmpty()) {
                    nextCursor = Integer.toString(users.get(users.size() - 1).getFavoriteId());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Logger.logError("ERROR: " + error.getMessage());
                showError(error);
            }
        });
        r.setTag(LikeUsersActivity.class.getName());
        requestQueue.add(r);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by the shared tag keeps first-page and later-page callbacks from running
        // after the screen is gone.
        requestQueue.cancelAll(LikeUsersActivity.class.getName());
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Items come from the grid's own adapter, which holds the first page plus every appended
        // page.
        final Adapter adapter = parent.getAdapter();
        final UserInfo awardWinner = (AwardWinner) adapter.getItem(position);
        final String userId = awardWinner.getUserId();
        final String nickName = awardWinner.getNickname();
        final Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("other.user.id", userId);
        intent.putExtra("other.user.name", nickName);
        startActivity(intent);
    }

    @Override
    public void onRetry() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_like_users, this);
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                         final int totalItemCount) {
        // True when the last loaded cell is on screen; for example, 30 items with cells 22 to 29
        // visible gives 22 + 8 = 30. An empty grid also matches, which the null-adapter check
        // covers.
        if (totalItemCount == firstVisibleItem + visibleItemCount) {
            if (adapter == null) {
                return;
            }

            // Example: with a total of 50 and 30 users loaded, 30 != 50, so the next page is
            // requested with the stored cursor; once the count reaches 50, scrolling requests
            // nothing more.
            if (adapter.getCount() == totalCount) {
                // 全件取得済み
                return;
            } else if (loading == true) {
                // 多重で投げさせないように
                return;
            } else {
                // 次のリクエストを実行する
                Request<JSONObject> r = new LikeUsersRequest(contributionId,
                                                              nextCursor,
                                                              LoginStore.getLoginUser(this),
                new Response.Listener<UserPage>() {
                    @Override
                    public void onResponse(final UserPage payload) {
                        final List<UserInfo> users = payload.getUsers();
                        // Appends to the existing adapter, so the users already shown keep their
                        // positions.
                        adapter.addAll(users);
                        // Same rule as the first page. An empty page means the likes shrank since
                        // the total was read, so paging stops at what is shown.
                        if (!users.isEmpty()) {
                            nextCursor = Integer.toString(users.get(users.size() - 1).getFavoriteId());
                        } else {
                            totalCount = adapter.getCount();
                        }
                        // Redraws the visible cells so the appended users show up.
                        gridView.invalidateViews();
                        loading = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        showError(error);
                        // Clearing the flag after a failure lets the next scroll to the bottom
                        // retry with the same cursor.
                        loading = false;
                    }
                });
                r.setTag(LikeUsersActivity.class.getName());
                requestQueue.add(r);

                // Setting the flag after enqueueing is enough: Volley delivers responses on the
                // main thread, which is still running this method, so no callback can clear it
                // first.
                loading = true;
            }
        }
    }
}
