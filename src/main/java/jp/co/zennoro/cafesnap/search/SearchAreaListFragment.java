/*
 * Shows store search results as a paged list that loads more rows as the user nears its end. The
 * search condition comes from the activity intent or from onConditionChanged and drives
 * StoreSearchRequest calls. The first page builds a CafeSearchAdapter over cafeItems, and later
 * pages are appended to that same list. The initial load and the scroll-triggered load share three
 * fields: pageNumber advances only on success, loading blocks a second request while one is in
 * flight, and totalCount stops paging once the adapter holds that many rows. Requests are tagged
 * with the class name so they can be cancelled together.
 */
package jp.co.zennoro.cafesnap.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.request.StoreSearchRequest;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;
import jp.co.zennoro.cafesnap.api.TopicPage;
import jp.co.zennoro.cafesnap.api.model.CafeSummary;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.adapter.CafeSearchAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * 検索結果表示用フラグメント
 */
public class SearchAreaListFragment extends Fragment  implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        SearchResultTabFragment.OnConditionChangedListener,
        SearchResultTabFragment.OnRefreshListener{

    // 検索条件
    private SearchCondition searchCondition;
    // アダプタ
    private CafeSearchAdapter cafeAdapter;
    // リストビュー
    private ListView listView;
    // アイテム合計数
    private int totalCount;
    // 表示アイテム
    private List<CafeSummary> cafeItems = new ArrayList<>();
    // 現在表示しているページ数
    private int pageNumber = 1;
    /**
     * Set true when a request is queued and cleared by its success or error callback, so onScroll
     * keeps at most one page request in flight.
     */
    private boolean loading = false;
    /**
     * Stays empty when no user is logged in, and that empty value is then sent with every request.
     */
    private String loginUserId = "";

    /**
     * loadPage compares pageNumber with this to choose between building a new adapter and
     * appending.
     */
    private static final int INITIAL_PAGE = 1;

    /**
     * リクエストを発行
     */
    private void loadPage() {
        // Requests whatever page pageNumber holds: page 1 from onCreateView, and page 1 again from
        // onConditionChanged after the reset.
        Request<JSONObject> request = new StoreSearchRequest(
                searchCondition, pageNumber, loginUserId,
                new Response.Listener<TopicPage>() {
                    @Override
                    public void onResponse(TopicPage response) {
                        if (pageNumber == INITIAL_PAGE) {
                            // The response list itself becomes cafeItems and backs the new
                            // adapter, so later addAll calls on cafeItems appear in that adapter.
                            cafeItems = response.getCafes();

                            // totalCount is read only from the first page, and onScroll stops
                            // paging once the adapter count equals it.
                            totalCount = response.getTotal();

                            // 一件目の場合：adapterの作成
                            cafeAdapter = new CafeSearchAdapter(getContext(), cafeItems);
                            listView.setAdapter(cafeAdapter);
                        } else {
                            cafeItems.addAll(response.getCafes());   //アイテムの追加
                            listView.setAdapter(cafeAdapter);
                        }
                        // The page number advances only on success, so after an error the next
                        // request asks for the same page again.
                        pageNumber += 1;
                        loading = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError("情報を取得できませんでした。", error);
                        loading = false;
                    }
                });
        // onConditionChanged and onDestroyView cancel requests by this tag.
        request.setTag(getClass().getName());
        loading = true;
        CafeSnapApplication.getRequestQueue().add(request);
    }

    private void showError(String message, VolleyError error) {
        Logger.logError("ERROR: " + error.getMessage());
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(message, error);
        dialog.showIn(getFragmentManager());
    }

    /**
     * Restarts the search: page 1 with no total, in-flight requests cancelled so an old page
     * cannot append to the new results, and the adapter told that its list is now empty before
     * page 1 is requested.
     */
    @Override
    public void onConditionChanged(SearchCondition condition) {
        this.searchCondition = condition;
        totalCount = 0;
        pageNumber = INITIAL_PAGE;
        CafeSnapApplication.getRequestQueue().cancelAll(getClass().getName());
        cafeItems.clear();
        // The adapter is null until the first page arrives.
        if (cafeAdapter != null) {
            cafeAdapter.notifyDataSetChanged();
        }
        loadPage();
    }

    @Override
    public void onRefresh() {
        // A refresh only scrolls back to the top and does not reload data.
        listView.smoothScrollToPosition(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchCondition = (SearchCondition) getActivity().getIntent().getSerializableExtra("search.condition");
        if (searchCondition == null) {
            // The activity is closed, but this method still returns normally with searchCondition
            // null.
            getActivity().finish();           //取得に失敗してたら画面を閉じる
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_area_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        // loginUserId is filled before loadPage below, so the first request already carries it.
        if (LoginStore.isLoggedIn(getContext())) {
            LoginStore.LoginUser currentUser = LoginStore.getLoginUser(getContext());
            // The logged-in user's id is sent as loginUserID.
            loginUserId = currentUser.getUserId();
        }

        loadPage();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CafeSnapApplication.getRequestQueue().cancelAll(getClass().getName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's CafeSummary supplies the id and name extras for the detail screen.
        CafeSummary cafe = (CafeSummary) parent.getAdapter().getItem(position);

        Intent intent = new Intent(view.getContext(), StoreDetailActivity.class);
        intent.putExtra("cafe.id", cafe.getId());
        intent.putExtra("cafe.name", cafe.getName());

        startActivity(intent);
    }

    /**
     * スクロール監視
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // 末尾の5件手前に達したときだけ読み込む
        if (firstVisibleItem + visibleItemCount < totalItemCount - 5) {
            // Example: 20 rows, first visible row 10, 5 rows visible gives 10 + 5 = 15 = 20 - 5,
            // so loading goes on, as it does past row 10. At row 9 it returns.
            return;
        }
        // 既に全アイテムを取得済みの場合
        if (cafeAdapter == null || cafeAdapter.getCount() == totalCount) {
            // No adapter means page 1 has not arrived yet, and with 42 results and 42 rows shown
            // the counts match, so nothing more is requested.
            return;
        }
        // ロード中の場合
        if (loading) {
            return;
        }

        // This request only ever appends, and it notifies the existing adapter, which must already
        // exist to get past the check above.
        Request<JSONObject> request = new StoreSearchRequest(
                searchCondition, pageNumber, this.loginUserId,
                new Response.Listener<TopicPage>() {
                    @Override
                    public void onResponse(TopicPage response) {
                        cafeItems.addAll(response.getCafes()); // アイテムの追加
                        cafeAdapter.notifyDataSetChanged();
                        pageNumber += 1;
                        loading = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError("情報を取得できませんでした。", error);
                        loading = false;
                    }
                });
        request.setTag(getClass().getName());
        loading = true;
        CafeSnapApplication.getRequestQueue().add(request);
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // nothing to do
    }

}
