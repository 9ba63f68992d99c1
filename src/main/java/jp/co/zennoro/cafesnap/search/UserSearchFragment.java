/*
 * Lets the user find other users. On creation it loads recommended users and keeps those with
 * status 0 that are not the logged-in user, showing them under a header view that is removed when
 * none remain. Pressing Enter in the search field hides the keyboard, cancels pending requests and
 * loads page 1 for the typed word, replacing the list; onScroll then appends later pages. The
 * fields page, searchWord, loading and totalCount are shared by these callbacks, and every request
 * carries the class-name tag that onDestroy cancels. The screen also locks the activity to its
 * current orientation.
 */
package jp.co.zennoro.cafesnap.search;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.request.UserRecommendRequest;
import jp.co.zennoro.cafesnap.request.UserSearchRequest;
import jp.co.zennoro.cafesnap.api.UserDetailListPage;
import jp.co.zennoro.cafesnap.api.UserListResponse;
import jp.co.zennoro.cafesnap.api.model.UserInfo;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.adapter.UserSearchAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

public class UserSearchFragment extends Fragment implements
    View.OnKeyListener, AbsListView.OnScrollListener {
  private EditText searchWordInput;
  private ListView resultList;
  private UserSearchAdapter resultAdapter;
  private View headerView;
  /**
   * Next page of the word search; reset to 1 for each new search and incremented after each
   * non-empty page.
   */
  private int page = 1;
  /**
   * The word of the current search, kept so scroll-triggered pages use it even if the field has
   * changed since.
   */
  private String searchWord;
  private boolean loading = false;
  /**
   * Server total for the current word search; it stays 0 until a search returns, so the
   * recommended list never triggers paging in onScroll.
   */
  private int totalCount;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //おすすめユーザの取得
    UserRecommendRequest request = new UserRecommendRequest(LoginStore.getLoginUser
        (getActivity()),
        new Response.Listener<UserDetailListPage>() {
          @Override
          public void onResponse(UserDetailListPage s) {
            List<UserInfo> userList = s.getUsers();
            List<UserInfo> resultUserList = new ArrayList<>();

            for (UserInfo userInfo : userList) {
              String loginUserId = "";

              // The logged-in id is looked up again for each user in the loop.
              if (LoginStore.isLoggedIn(getActivity())) {
                loginUserId = LoginStore.getLoginUser(getActivity()).getUserId();
              }

              // Users with a status other than 0, and the logged-in user, are left out of the
              // recommendations.
              if (userInfo.getStatus() == 0 && !userInfo.getUserId().equals(loginUserId)) {
                resultUserList.add(userInfo);
              }
            }

            if (resultUserList.size() > 0) {
              resultAdapter = new UserSearchAdapter(getActivity(), resultUserList, "ユーザ検索画面");
              resultList.setAdapter(resultAdapter);
            } else {
              //おすすめユーザが0の場合、「おすすめユーザ」を非表示
              resultList.removeHeaderView(headerView);
            }

            loading = false;
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError volleyError) {
            loading = false;
          }
        });

    request.setTag(UserSearchFragment.class.getName());
    CafeSnapApplication.getRequestQueue().add(request);
    loading = true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
      savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_user_search, container, false);
    // Keeps the soft keyboard hidden when the screen opens.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams
        .SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    searchWordInput = rootView.findViewById(R.id.search_word);
    searchWordInput.setOnKeyListener(this);

    //resultAdapterをresultListに入れるのは、APIの結果が出てから
    resultList = rootView.findViewById(R.id.list_search_result);
    resultList.setOnScrollListener(this);

    // Locks the activity to the orientation it has now; any other orientation value leaves the
    // request unchanged.
    int orientation = getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Inflated without a parent and added as the list's header; an empty recommendation result or
    // any word search result removes it.
    headerView = inflater.inflate(R.layout.header_user_search, null, false);
    resultList.addHeaderView(headerView);

    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    CafeSnapApplication.getRequestQueue().cancelAll(UserSearchFragment.class.getName());
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Only the key-down of Enter starts a search, and returning true consumes it; all other keys
    // return false so the field handles them.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
          //すぐにキーボードを閉じる
          InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService
              (Context.INPUT_METHOD_SERVICE);
          inputManager.hideSoftInputFromWindow(searchWordInput.getWindowToken(), 0);

          // Only non-empty words are tracked, but the search below is still sent for an empty
          // field.
          if (!TextUtils.isEmpty(searchWordInput.getText())) {
            //イベントトラッキング　ユーザ検索
            CafeSnapApplication.trackEvent("ユーザ検索", searchWordInput.getText().toString());
          }

          // Applies the class-name key used for every request here via setTag() before the new search
          // is queued.
          CafeSnapApplication.getRequestQueue().cancelAll(UserSearchFragment.class.getName());
          page = 1;
          // The word is kept in searchWord so later pages are fetched for it.
          searchWord = searchWordInput.getText().toString();
          UserSearchRequest searchUserRequest = new UserSearchRequest(searchWord, page,
              LoginStore.getLoginUser(getActivity()), new Response.Listener<UserListResponse>() {
            @Override
            public void onResponse(UserListResponse s) {
              // The header belongs to the recommendations, so it is removed once a search result
              // arrives.
              resultList.removeHeaderView(headerView);
              totalCount = s.getTotal();

              // A total of 0 shows a dialog and keeps the current list; otherwise a new adapter
              // replaces the recommended or earlier results and page moves to 2.
              if (s.getTotal() == 0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("該当するユーザがいません");
                dialog.setMessage("検索結果は0件です");
                dialog.setPositiveButton("OK", null);
                dialog.create();
                dialog.show();
              } else {
                resultAdapter = new UserSearchAdapter(getActivity(), s.getUsers(), "ユーザ検索画面");
                resultList.setAdapter(resultAdapter);

                loading = false;
                page++;
              }
            }
          }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
              ErrorDialogFragment.newInstance("結果を取得できませんでした", volleyError).showIn
                  (getActivity().getSupportFragmentManager());
              loading = false;
            }
          });

          searchUserRequest.setTag(UserSearchFragment.class.getName());
          CafeSnapApplication.getRequestQueue().add(searchUserRequest);
          // Set after queueing so onScroll issues no page request until a callback clears it.
          loading = true;
          return true;
      }
    }

    return false;
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {

  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Paging runs only after a search has set totalCount above the adapter's row count; e.g. 20
    // rows of a 45 total continue, while 45 of 45 stop.
    if (resultAdapter != null && resultAdapter.getCount() < totalCount) {
      if (loading) {
        return;
      }

      int last = firstVisibleItem + visibleItemCount;

      // True when at most one row is still below the last visible one. For example, with 20
      // rows, first 14 plus 5 visible gives 19, which is 20 - 1.
      if (last >= totalItemCount - 1) {
        UserSearchRequest searchUserRequest = new UserSearchRequest(searchWord, page, LoginStore
            .getLoginUser(getActivity()), new Response.Listener<UserListResponse>() {
          @Override
          public void onResponse(UserListResponse s) {
            ArrayList<UserInfo> list = s.getUsers();

            // Rows are appended to the existing adapter; page is incremented only on success, so a
            // failed page is requested again on the next scroll.
            resultAdapter.addAll(list);
            resultAdapter.notifyDataSetChanged();

            loading = false;
            page++;
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError volleyError) {
            ErrorDialogFragment.newInstance("結果を取得できませんでした", volleyError).showIn
                (getActivity().getSupportFragmentManager());
            loading = false;
          }
        });

        searchUserRequest.setTag(UserSearchFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(searchUserRequest);
        loading = true;
      }
    }
  }
}
