/*
 * Lists the users who favourited one cafe in a grid, loading them page by page with
 * StoreFavoritesRequest. onCreate fetches the first page with no cursor, builds the
 * LikeUserAdapter and records the server's total. onScroll then fetches further pages whenever the
 * last cell comes into view, until the adapter holds totalCount users. lastFavoriteId carries the
 * cursor between pages, and loading allows only one follow-up request at a time. Tapping a user
 * opens ProfileActivity, and every request is tagged with the class name so onDestroy can cancel
 * it.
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
import jp.co.zennoro.cafesnap.request.StoreFavoritesRequest;
import jp.co.zennoro.cafesnap.api.PagedRecordList;
import jp.co.zennoro.cafesnap.api.model.FavoriteUserInfo;
import jp.co.zennoro.cafesnap.api.model.UserInfo;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.adapter.LikeUserAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class FavoriteUsersActivity extends BasePermissionActivity
        implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private GridView gridView;
    private LikeUserAdapter adapter;
    /**
     * Favourite id of the last user received, sent as the cursor for the next page; it stays 0
     * until a non-empty page arrives.
     */
    private int lastFavoriteId;
    /**
     * Cafe whose favouriting users are listed, taken from the "cafe.id" extra; 0 if the extra is
     * absent.
     */
    private int cafeId;

    /** お気に入りしたユーザの総数. */
    private int totalCount;

    /** 多重リクエストを許さないためのフラグ. */
    private boolean loading = false;

    private void showError(final VolleyError error) {
        // Shows an error dialog carrying the Volley error; both first-page and later-page failures
        // use it.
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

        cafeId = getIntent().getIntExtra("cafe.id", 0);

        // The first page is requested with no cursor; later pages pass lastFavoriteId.
        Request<JSONObject> r = new StoreFavoritesRequest(cafeId,
                                                               null,
                                                               LoginStore.getLoginUser(this),
        new Response.Listener<PagedRecordList>() {
            @Override
            public void onResponse(final PagedRecordList payload) {
                // The total is read only from the first page; later pages change it only when they
                // come back empty.
                totalCount = payload.getTotal();
                final List<UserInfo> users = payload.getRecords();
                adapter = new LikeUserAdapter(FavoriteUsersActivity.this,
                                              users,
                                              "お気に入りユーザ一覧画面");
                // Until this runs, adapter is null and onScroll returns early, so no follow-up
                // page can be requested before the first one arrives.
                gridView.setAdapter(adapter);
                // The next cursor is the last record's favourite id. An empty page leaves it
                // unset.
                if (!users.isEmpty()) {
                    lastFavoriteId = users.get(users.size() - 1).getFavoriteId();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Logger.logError("ERROR: " + error.getMessage());
                showError(error);
            }
        });
        // The shared tag lets onDestroy cancel this request along with any page requests.
        r.setTag(FavoriteUsersActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(r);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final com.android.volley.RequestQueue queue = CafeSnapApplication.getRequestQueue();
        queue.cancelAll(FavoriteUsersActivity.class.getName());
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Items come from the grid's own adapter, which holds the first page plus every appended
        // page.
        final Adapter adapter = parent.getAdapter();
        final UserInfo favoriteUser = (FavoriteUserInfo) adapter.getItem(position);
        final String userId = favoriteUser.getUserId();
        final String nickName = favoriteUser.getNickname();
        final Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("other.user.id", userId);
        intent.putExtra("other.user.name", nickName);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_favorite_users, this);
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                         final int totalItemCount) {
        // True when the last loaded cell is visible; for example, 20 items with cells 12 to 19 on
        // screen gives 12 + 8 = 20. An empty grid also matches (0 + 0 = 0), which the null-adapter
        // check covers.
        if (totalItemCount == firstVisibleItem + visibleItemCount) {
            if (adapter == null) {
                return;
            }

            // Example: with a total of 45 and 20 users loaded, 20 != 45, so a page is requested
            // from the last user's favourite id; once the adapter holds 45, scrolling stops
            // asking.
            if (adapter.getCount() == totalCount) {
                // 全件取得済み
                return;
            } else if (loading == true) {
                // 多重で投げさせないように
                return;
            } else {
                // 次のリクエストを実行する
                Request<JSONObject> r = new StoreFavoritesRequest(cafeId,
                                                            String.valueOf(lastFavoriteId),
                                                            LoginStore.getLoginUser(this),
                new Response.Listener<PagedRecordList>() {
                    @Override
                    public void onResponse(final PagedRecordList payload) {
                        final List<UserInfo> users = payload.getRecords();
                        // Appends to the existing adapter, so the users already shown stay in
                        // place.
                        adapter.addAll(users);
                        // Same rule as the first page. An empty page means the favourites shrank
                        // since the total was read, so paging stops at what is shown.
                        if (!users.isEmpty()) {
                            lastFavoriteId = users.get(users.size() - 1).getFavoriteId();
                        } else {
                            totalCount = adapter.getCount();
                        }
                        // The flag is cleared only after the cursor is updated, so the next scroll
                        // sends the new cursor.
                        loading = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Logger.logError("ERROR: " + error.getMessage());
                        showError(error);
                        // Clearing the flag after a failure lets the next scroll to the bottom try
                        // the same cursor again.
                        loading = false;
                    }
                });
                r.setTag(FavoriteUsersActivity.class.getName());
                CafeSnapApplication.getRequestQueue().add(r);

                // Setting the flag after enqueueing is enough: Volley delivers responses on the
                // main thread, which is busy running this method, so no callback can clear it
                // first.
                loading = true;
            }
        }
    }
}
