/*
 * Hosts the search results as tabs: the view pager gets its pages from MainPagerAdapter, TabLayout
 * mirrors them, and selecting a tab moves the pager. The SearchCondition comes from the activity's
 * intent in onCreate and is sent to the filter screen from the menu. When that screen returns a
 * non-empty condition, its fields are copied into the same object and handed to the pages through
 * dispatchCondition. A one-time tooltip on the filter menu item works as in the list screen, and
 * reselecting any tab but the first asks the pager adapter to refresh.
 */
package jp.co.zennoro.cafesnap.search;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.github.amlcurran.showcaseview.ShowcaseView;

import com.google.android.material.tabs.TabLayout;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchActivity;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;
import jp.co.zennoro.cafesnap.util.ViewUtils;
import jp.co.zennoro.cafesnap.view.NonSwipeViewPager;
import jp.co.zennoro.cafesnap.view.adapter.MainPagerAdapter;

/**
 * 絞り込み一覧画面
 */
public class SearchResultTabFragment extends Fragment implements TabLayout.OnTabSelectedListener {

  private NonSwipeViewPager viewPager;
  private MainPagerAdapter pagerAdapter;
  private SearchCondition searchCondition;
  /**
   * Null unless the one-time tooltip was built in onCreateOptionsMenu; every use checks for null.
   */
  private ShowcaseView filterPopup;

  private ShowcaseView createFilterTooltip(final int optionMenuItemId) {
    // Resolves the menu item's view by id each time the showcase asks for the point, not once at
    // build time.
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
  public void onDetach() {
    super.onDetach();
    // Cancels queued requests tagged with this class's name when the fragment leaves its activity.
    CafeSnapApplication.getRequestQueue().cancelAll(SearchResultTabFragment.class.getName());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read in onCreate, before any view exists; the host activity is finished when the intent has
    // no condition.
    searchCondition = (SearchCondition) getActivity().getIntent().getSerializableExtra
        ("search.condition");
    if (searchCondition == null) {
      getActivity().finish();
    }

    // Enables the options menu callbacks below.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_search_result_tab, container, false);

    TabLayout tabLayout = v.findViewById(R.id.tab_layout);
    viewPager = v.findViewById(R.id.viewpager);
    // Uses getChildFragmentManager(), so the pages belong to this fragment.
    pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
    viewPager.setAdapter(pagerAdapter);

    tabLayout.setupWithViewPager(viewPager);
    // This fragment receives the tab events, which onTabSelected turns into pager moves and
    // onTabReselected into list refreshes.
    tabLayout.setOnTabSelectedListener(this);

    return v;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_filter_condition:
        Intent intent = new Intent(getActivity(), AdditionalSearchActivity.class);
        intent.putExtra("search.condition", searchCondition);
        // Request code 3 is the value onActivityResult checks.
        startActivityForResult(intent, 3);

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
    // Uses the same "prefs_search_first_time" key as the list screen, so the tooltip is shown once
    // across both screens.
    if (!prefs.getBoolean("prefs_search_first_time", false)) {
      filterPopup = createFilterTooltip(R.id.action_filter_condition);
      filterPopup.setPadding(0, 0, 0, ViewUtils.dpToPx(getActivity(), 55));
      PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
          .putBoolean("prefs_search_first_time", true).apply();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
      SearchCondition condition = (SearchCondition) data.getSerializableExtra(
          "search.condition");

      // A null or empty condition leaves the pages as they are.
      if (condition == null || condition.isEmpty()) {
        return;
      }

      // The fields are copied into the existing object, so later filter launches start from the
      // merged condition.
      searchCondition.setMenus(condition.getMenus());
      searchCondition.setMenuLabel(condition.getMenuLabel());
      searchCondition.setZones(condition.getZones());
      searchCondition.setArea(condition.getArea());
      searchCondition.setTags(condition.getTags());
      searchCondition.setFeatureLabel(condition.getFeatureLabel());
      searchCondition.setPrefecture(condition.getPrefecture());

      // The pages receive the merged condition through the pager adapter.
      pagerAdapter.dispatchCondition(searchCondition);
    }
  }

  // Moves the pager to the tab's position
  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    viewPager.setCurrentItem(tab.getPosition());
  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {
  }

  // Refreshes the list for every tab but the first
  @Override
  public void onTabReselected(TabLayout.Tab tab) {
    if (tab.getPosition() == 0) {
      return;
    }
    pagerAdapter.refreshList();
  }

  /**
   * Callback that receives an updated SearchCondition.
   */
  public interface OnConditionChangedListener {
    void onConditionChanged(SearchCondition condition);
  }

  /**
   * Callback with no arguments for a refresh request.
   */
  public interface OnRefreshListener {
    void onRefresh();
  }
}
