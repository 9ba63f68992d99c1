package jp.co.zennoro.cafesnap.fragment2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.information.InformationActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchActivity;
import jp.co.zennoro.cafesnap.api.ShopListPage;
import jp.co.zennoro.cafesnap.api.ShopTotalPage;
import jp.co.zennoro.cafesnap.api.model.ActivityItem;
import jp.co.zennoro.cafesnap.request.OfficialNotificationRequest;
import jp.co.zennoro.cafesnap.request.PersonalNotificationRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.AppInfo;
import jp.co.zennoro.cafesnap.util.InfoReadStatus;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.VersionManager;
import jp.co.zennoro.cafesnap.view.adapter.ContributionPagerAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ReviewRequestDialog;

import org.json.JSONObject;

/**
 * Home screen. It hosts the tab pager, shows the information badge counted from official and
 * personal notices, and offers a review dialog after an upgrade.
 */
public class HomeFragment extends Fragment {

    private int unreadCount = 0;
    private ViewPager viewPager;
    private ContributionPagerAdapter pagerAdapter;
    private int selectedTab = 0;

    /**
     * The count is recomputed from InfoReadStatus, not from the list passed in. Callers must
     * therefore save the ids before calling this.
     */
    private void refreshBadge(List<ActivityItem> item) {
        unreadCount = InfoReadStatus.countUnshownOfficialInfos(getContext()) + InfoReadStatus.countUnshownPersonalInfos(getContext());
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);
        MenuItem item = menu.findItem(R.id.action_information);
        androidx.core.view.MenuItemCompat.setActionView(item, R.layout.information_count);
        View actionView = androidx.core.view.MenuItemCompat.getActionView(item);

        final TextView countText = (TextView) actionView.findViewById(R.id.information_count);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking clears the badge only in this fragment's state. Stored read status is
                // not touched here.
                unreadCount = 0;
                countText.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(getContext(), InformationActivity.class);
                startActivity(intent);
            }
        });

        // When unreadCount is 0 the count is hidden. Otherwise only the text is set, and
        // visibility stays as the layout defines it.
        if (unreadCount == 0) {
            countText.setVisibility(View.INVISIBLE);
        } else {
            countText.setText(String.valueOf(unreadCount));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        // request official notification info
        Request<JSONObject> request = new OfficialNotificationRequest(new Response.Listener<ShopTotalPage>() {
            @Override
            public void onResponse(ShopTotalPage response) {
                List<ActivityItem> items = response.getNotices();
                InfoReadStatus.saveOfficialInfoIds(getContext(), items);
                refreshBadge(items);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        request.setTag(HomeFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);

        // request personal notification info
        if (LoginStore.isLoggedIn(getContext())) {
            Request<JSONObject> request1 = new PersonalNotificationRequest(LoginStore.getLoginUser(getContext()).getUserId(),
                     new Response.Listener<ShopListPage>() {
                         @Override
                         public void onResponse(ShopListPage response) {
                             ArrayList<ActivityItem> items = response.getNotices();
                             InfoReadStatus.savePersonalInfoIds(getContext(), items);
                             refreshBadge(items);
                         }
                     }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
            request1.setTag(HomeFragment.class.getName());
            CafeSnapApplication.getRequestQueue().add(request1);
        }

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // The pager adapter takes the login state. The starting page is index 2 when logged in and
        // index 1 otherwise.
        pagerAdapter = new ContributionPagerAdapter(getChildFragmentManager(), LoginStore.isLoggedIn(getActivity()));
        viewPager.setAdapter(pagerAdapter);
        if (LoginStore.isLoggedIn(getActivity()))
            viewPager.setCurrentItem(2);
        else
            viewPager.setCurrentItem(1);
        selectedTab = viewPager.getCurrentItem();

        TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Reselecting the same index is ignored, so the tab switch event is tracked once
                // per change.
                if (selectedTab == tab.getPosition()) return;
                selectedTab = tab.getPosition();
                CafeSnapApplication.trackEvent("タブ切り替え", pagerAdapter.getPageTitle(selectedTab).toString());
                viewPager.setCurrentItem(selectedTab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Of the fragments getPagerFragment() returns for the current page, only the three list types are
                // scrolled to the top. Every type gets the app bar restore.
                Fragment fragment = pagerAdapter.getPagerFragment(viewPager, viewPager.getCurrentItem());
                if (fragment instanceof LatestContributionsFragment) {
                    LatestContributionsFragment latestContributionsFragment = (LatestContributionsFragment) fragment;
                    latestContributionsFragment.scrollToTop();
                } else if (fragment instanceof StoreContributionsFragment) {
                    StoreContributionsFragment storeContributionsFragment = (StoreContributionsFragment) fragment;
                    storeContributionsFragment.scrollToTop();
                } else if (fragment instanceof LikeRankingFragment) {
                    LikeRankingFragment likeRankingFragment = (LikeRankingFragment) fragment;
                    likeRankingFragment.scrollToTop();
                }
                // AppBarをもとに戻す
                ((RootActivity)getActivity()).updateAppBarExpanded();
            }
        });


        // Restored after both requests are queued. Their responses recompute the count anyway.
        if (savedInstanceState != null) {
            unreadCount = savedInstanceState.getInt("key_unread_information_count", 0);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            startActivity(new Intent(getContext(), SearchActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Uses the same class-name tag that was given to setTag() on both notification requests.
        CafeSnapApplication.getRequestQueue().cancelAll(HomeFragment.class.getName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("key_unread_information_count", unreadCount);
    }

    @Override
    public void onResume() {
        super.onResume();

        // show review dialog if app has upgraded
        if (VersionManager.hasVersionUpgraded(getContext())) {
            ReviewRequestDialog dialog = ReviewRequestDialog.newInstance();
            dialog.show(getChildFragmentManager(), "dialog");
        }
        VersionManager.saveVersionCode(getContext(), AppInfo.getVersionCode(getContext()));

        // analytics
        AnalyticsLogger.trackScreen(R.string.screen_home, getActivity());
    }
}
