/*
 * Hosts the favorites pages in a ViewPager with a TabLayout, starts on the page given to
 * newInstance, and logs a screen view on each resume.
 */
package jp.co.zennoro.cafesnap.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.view.adapter.WishVisitPagerAdapter;

/**
 * お気に入りFragment (Tabsタイプ)
 */
public class FavoriteTabsFragment extends Fragment {

    public static FavoriteTabsFragment newInstance(int position) {
        FavoriteTabsFragment fragment = new FavoriteTabsFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Relies on arguments set by newInstance; without them getArguments() returns null.
        int position = getArguments().getInt("position");

        View root = inflater.inflate(R.layout.fragment_favorite, container, false);

        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        // The child fragment manager is used because the pages are fragments nested inside this
        // one, so they follow this fragment's lifecycle.
        pager.setAdapter(new WishVisitPagerAdapter(getChildFragmentManager()));
        // Must come after setAdapter; position 1, for example, opens on the second page.
        pager.setCurrentItem(position);

        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        // Links the tabs to the pager, so tab titles come from the adapter and selecting a tab or
        // swiping keeps both in step.
        tabLayout.setupWithViewPager(pager);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_favorite, getActivity());
    }
}
