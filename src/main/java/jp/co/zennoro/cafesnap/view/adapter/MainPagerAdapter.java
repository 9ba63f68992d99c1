/*
 * Backs a two-tab pager whose first page is a SearchMapFragment and second a
 * SearchAreaListFragment, titled from tabTitles. instantiateItem collects each page that
 * implements OnConditionChangedListener so dispatchCondition can push a new SearchCondition to all
 * of them, and keeps page 1 as the OnRefreshListener that refreshList calls.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.request.model.SearchCondition;
import jp.co.zennoro.cafesnap.search.SearchAreaListFragment;
import jp.co.zennoro.cafesnap.search.SearchMapFragment;
import jp.co.zennoro.cafesnap.search.SearchResultTabFragment.OnConditionChangedListener;
import jp.co.zennoro.cafesnap.search.SearchResultTabFragment.OnRefreshListener;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private static String[] tabTitles = new String[]{"マップ", "リスト"};


    private List<OnConditionChangedListener> pages = new ArrayList<OnConditionChangedListener>();
    private OnRefreshListener listFragment;

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        // Page count comes from the titles array, so adding a tab means adding both a title and a
        // case in getItem.
        return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return tabTitles[position];
    }

    /**
     * Positions other than 0 and 1 return null.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment ret = null;
        switch (position) {
            case 0: {
                ret = new SearchMapFragment();
                break;
            }
            case 1: {
                ret = new SearchAreaListFragment();
                break;
            }
        }
        return ret;
    }

    /**
     * Every page, created by getItem or restored by the fragment manager, is recorded in pages so
     * dispatchCondition reaches it.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // The contains check keeps a page that is instantiated again from being registered twice
        // and receiving each condition twice.
        if (item instanceof OnConditionChangedListener && !pages.contains(item)) {
            pages.add((OnConditionChangedListener) item);
        }
        if (position == 1) {
            // The cast fails at runtime if the page at position 1 does not implement
            // OnRefreshListener.
            listFragment = (OnRefreshListener) item;
        }
        return item;
    }

    /**
     * Requires page 1 to have been instantiated first; until then listFragment is null.
     */
    public void refreshList() {
        this.listFragment.onRefresh();
    }

    public void dispatchCondition(SearchCondition searchCondition) {
        // Only pages already instantiated are reached; a page not yet created gets no call here.
        for (OnConditionChangedListener listener : pages) {
            listener.onConditionChanged(searchCondition);
        }
    }
}
