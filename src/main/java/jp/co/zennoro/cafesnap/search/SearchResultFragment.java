/*
 * Shows a paged list of cafes matching a SearchCondition taken from the activity's intent.
 * onCreateView loads the first page, and onScroll appends the next page when the last row comes
 * into view; page, totalCount and loading are shared between these callbacks to decide what to
 * fetch and when to stop. A header row opens cafe registration, a tapped row opens that cafe's
 * detail screen, and the filter menu item starts AdditionalSearchActivity with request code 3.
 * onActivityResult copies the returned condition into searchCondition and replaces the list from
 * page 1. Every request is tagged with the class name so it can be cancelled on destroy or before
 * a new filter, and a one-time tooltip points at the filter menu item.
 */
package jp.co.zennoro.cafesnap.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.login.LoginActivity;
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterNewCafeActivity;
import jp.co.zennoro.cafesnap.request.StoreSearchRequest;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;
import jp.co.zennoro.cafesnap.api.TopicPage;
import jp.co.zennoro.cafesnap.api.model.CafeSummary;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.ViewUtils;
import jp.co.zennoro.cafesnap.view.adapter.CafeSearchAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;
import jp.co.zennoro.cafesnap.view.dialog.NoCafeFoundDialog;

/**
 * 絞り込み一覧画面
 */
public class SearchResultFragment extends Fragment implements AdapterView
    .OnItemClickListener, AbsListView.OnScrollListener {

  private ListView listView;
  private CafeSearchAdapter adapter;
  /**
   * Total hit count reported by the server for the current condition; onScroll stops requesting
   * pages once the adapter holds this many cafes.
   */
  private int totalCount;
  private SearchCondition searchCondition;
  /**
   * True while a next-page request is queued; set after add() in onScroll and cleared by either
   * callback, so scrolling cannot queue a second page request at the same time.
   */
  private boolean loading = false;
  /**
   * Number of the next page to request; starts at 1 and is incremented after each successful load,
   * so after the first response it is 2.
   */
  private int page = 1;
  /**
   * Stays empty unless a user is logged in when the view is created; sent with every
   * StoreSearchRequest here.
   */
  private String userId = "";
  /**
   * Set only when the one-time tooltip is built in onCreateOptionsMenu, so it stays null on later
   * launches and every use checks for null.
   */
  private ShowcaseView filterPopup;

  /**
   * Builds the tooltip that points at the given options menu item; the caller stores the result in
   * filterPopup.
   */
  private ShowcaseView createFilterTooltip(final int optionMenuItemId) {
    // The anchor resolves the menu item view by id each time getPoint() is called, rather than
    // once at build time, so the position is looked up when the showcase asks for it.
    final com.github.amlcurran.showcaseview.targets.Target anchor = new com.github.amlcurran.showcaseview.targets.Target() {
      @Override
      public Point getPoint() {
        com.github.amlcurran.showcaseview.targets.ViewTarget helper = new com.github.amlcurran.showcaseview.targets.ViewTarget(optionMenuItemId, getActivity());
        return helper.getPoint();
      }
    };

    ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity());
    builder.setTarget(anchor);
    // The menu item sits in the window's action bar, above the content view.
    builder.useDecorViewAsParent();
    builder.setContentTitle("しぼりこみ");
    builder.setContentText("条件を追加することで、検索結果を絞りこめます。");
    // The listener reads the filterPopup field. That field is assigned only after builder.build()
    // returns, and only on the first menu creation, so it can still be null here.
    builder.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (filterPopup != null) {
          filterPopup.hide();
        }
      }
    });

    return builder.build();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Passes the same class-name key that every request here is given through setTag().
    CafeSnapApplication.getRequestQueue().cancelAll(SearchResultFragment.class.getName());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
    setHasOptionsMenu(true);
  }

  /**
   * Logs the Volley error's message, then shows the given text and the error in an
   * ErrorDialogFragment; both the first-page and next-page error listeners use it.
   */
  private void showErrorDialog(String message, VolleyError error) {
    Logger.logError("ERROR: " + error.getMessage());
    ErrorDialogFragment.newInstance(message, error).showIn(getFragmentManager());
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_search_result, container, false);

    listView = v.findViewById(R.id.list_search_result);
    listView.setOnItemClickListener(this);
    listView.setOnScrollListener(this);
    listView.setItemsCanFocus(false);

    // Inflated without a parent and added as a list header, so it is row 0 of the list and scrolls
    // with the cafes.
    View header = inflater.inflate(R.layout.list_item_cafe_register, null, false);
    header.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Registering a cafe needs a login: a logged-out user gets a toast and the login screen
        // instead, and RegisterNewCafeActivity is not started.
        if (!LoginStore.isLoggedIn(SearchResultFragment.this.getContext())) {
          Toast.makeText(SearchResultFragment.this.getContext(), "ログインが必要です", Toast
              .LENGTH_SHORT).show();
          SearchResultFragment.this.getContext().startActivity(new Intent(SearchResultFragment
              .this.getContext(), LoginActivity.class));
          return;
        }
        startActivity(new Intent(getActivity(), RegisterNewCafeActivity.class));
      }
    });

    listView.addHeaderView(header);

    searchCondition = (SearchCondition) getActivity().getIntent().getSerializableExtra
        ("search.condition");
    // Without the condition passed in the intent there is nothing to search, so the host activity
    // is finished.
    if (searchCondition == null) {
      getActivity().finish();
    }

    if (LoginStore.isLoggedIn(getContext())) {
      userId = LoginStore.getLoginUser(getContext()).getUserId();
    }

    // Loads the first page for the condition; the adapter is created only in the response, so
    // until then onScroll returns early on the null adapter.
    StoreSearchRequest request = new StoreSearchRequest(
        searchCondition,
        page,
        userId,
        new Response.Listener<TopicPage>() {
          @Override
          public void onResponse(TopicPage value) {
            List<CafeSummary> list = value.getCafes();
            adapter = new CafeSearchAdapter(container.getContext(), list);
            listView.setAdapter(adapter);
            totalCount = value.getTotal();
            // page is incremented even when the total is zero, but onScroll still stops then,
            // because an empty adapter's count of 0 equals totalCount 0.
            page++;

            if (totalCount == 0) {
              // Shown through the activity's framework fragment manager, with no tag.
              new NoCafeFoundDialog().show(getActivity().getFragmentManager(), null);

              return;
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError e) {
            showErrorDialog("検索に失敗しました。", e);
          }
        }
    );

    request.setTag(SearchResultFragment.class.getName());
    CafeSnapApplication.getRequestQueue().add(request);

    return v;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    // Because a header was added, adapterView.getAdapter() is the list's wrapping adapter, so
    // position i counts the header row and getItem(i) returns the cafe at i - 1 of
    // CafeSearchAdapter.
    CafeSummary cafe = (CafeSummary) adapterView.getAdapter().getItem(i);

    Intent intent = new Intent(view.getContext(), StoreDetailActivity.class);
    // StoreDetailActivity receives the cafe's id and name under the keys "cafe.id" and
    // "cafe.name".
    intent.putExtra("cafe.id", cafe.getId());
    intent.putExtra("cafe.name", cafe.getName());

    startActivity(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_filter_condition:
        Intent intent = new Intent(getActivity(), AdditionalSearchActivity.class);
        intent.putExtra("search.condition", searchCondition);
        // Request code 3 is the value onActivityResult checks for the returned condition.
        startActivityForResult(intent, 3);

        // Using the filter dismisses the first-run tooltip if it is still shown.
        if (filterPopup != null) {
          filterPopup.hide();
        }

        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_search_result, menu);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // The flag defaults to false, so the tooltip is built on the first menu creation only; the
    // flag is then stored as true and later launches skip it.
    if (!prefs.getBoolean("prefs_search_first_time", false)) {
      filterPopup = createFilterTooltip(R.id.action_filter_condition);
      // Adds 55 dp of bottom padding to the showcase view.
      filterPopup.setPadding(0, 0, 0, ViewUtils.dpToPx(getActivity(), 55));
      PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
          .putBoolean("prefs_search_first_time", true).apply();
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView absListView, int i) {

  }

  @Override
  public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int
      totalItemCount) {
    // True when the last visible row is the last list row; totalItemCount includes the header, so
    // with the header and 20 cafes (21 rows), first 15 plus 6 visible gives 21.
    boolean loadMore = (totalItemCount == (firstVisibleItem + visibleItemCount));

    if (!loadMore) {
      return;
    }

    if (adapter == null) {
      return;
    }

    // Stops once every cafe the server reported is in the adapter, e.g. 20 of 20.
    if (adapter.getCount() == totalCount) {
      return;
    }

    if (loading) {
      return;
    }

    // Requests the page numbered by page and appends its cafes to the existing adapter rather than
    // replacing it.
    StoreSearchRequest request = new StoreSearchRequest(searchCondition, page, userId,
        new Response.Listener<TopicPage>() {
          @Override
          public void onResponse(TopicPage topicPage) {
            List<CafeSummary> list = topicPage.getCafes();
            for (int i = 0; i < list.size(); i++) {
              adapter.add(list.get(i));
            }

            adapter.notifyDataSetChanged();
            loading = false;
            page++;
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError volleyError) {
            showErrorDialog("情報を取得できませんでした。", volleyError);
            // page is not incremented on failure, so clearing the flag lets the next scroll to the
            // bottom request the same page again.
            loading = false;
          }
        });

    request.setTag(SearchResultFragment.class.getName());
    CafeSnapApplication.getRequestQueue().add(request);

    // Set after queueing so the guard above rejects further scroll events until a callback clears
    // it.
    loading = true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only results from the filter screen started with request code 3 and confirmed with RESULT_OK
    // are handled; a null or empty condition keeps the current list as it is.
    if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
      SearchCondition condition = (SearchCondition) data.getSerializableExtra(
          "search.condition");
      if (condition == null || condition.isEmpty()) {
        return;
      }

      // プログレスダイアログを出す
      // 検索結果のリストと合体ではなく、置き換えをする

      final ProgressDialog progressDialog = new ProgressDialog(getActivity());
      progressDialog.setTitle("検索");
      progressDialog.setMessage("絞込中...");
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.show();

      // Paging restarts because the new result replaces the list instead of being appended to it.
      // Pending requests for the previous condition are dropped so none of their results land here.
      CafeSnapApplication.getRequestQueue().cancelAll(SearchResultFragment.class.getName());
      loading = false;
      page = 1;

      // The returned fields are copied into the existing searchCondition object, so this same
      // object carries the new filter into later page loads and into the next filter screen.
      searchCondition.setMenus(condition.getMenus());
      searchCondition.setMenuLabel(condition.getMenuLabel());
      searchCondition.setZones(condition.getZones());
      searchCondition.setArea(condition.getArea());
      searchCondition.setTags(condition.getTags());
      searchCondition.setFeatureLabel(condition.getFeatureLabel());
      searchCondition.setPrefecture(condition.getPrefecture());

      StoreSearchRequest request = new StoreSearchRequest(
          searchCondition,
          page,
          userId,
          new Response.Listener<TopicPage>() {
            @Override
            public void onResponse(TopicPage response) {
              // put the result
              List<CafeSummary> list = response.getCafes();
              totalCount = response.getTotal();

              // A new adapter replaces the old list instead of adding to it.
              adapter = new CafeSearchAdapter(getActivity(), list);
              listView.setAdapter(adapter);
              adapter.notifyDataSetChanged();
              // progressDialog is dismissed in both the success and the error callback.
              progressDialog.dismiss();

              if (totalCount == 0) {
                Toast.makeText(getActivity(), "検索条件にマッチするカフェは見つかりませんでした", Toast
                    .LENGTH_SHORT).show();
                return;
              }

              // Only reached when results exist, so after a zero result page stays 1 and onScroll
              // stops because the empty adapter's count equals the total of 0.
              page++;
            }
          },
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              progressDialog.dismiss();
              showErrorDialog("検索に失敗しました。", error);
            }
          }
      );

      request.setTag(SearchResultFragment.class.getName());
      CafeSnapApplication.getRequestQueue().add(request);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Runs the same hide() call used by the tooltip click and the filter menu item whenever the
    // configuration changes.
    if (filterPopup != null) {
      filterPopup.hide();
    }
  }
}
