/*
 * Supplies the three search tabs for a ViewPager: the titles array gives the tab count and labels,
 * and getItem creates a new fragment for each position, in the order shop search menu, user search
 * and hashtag search.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.co.zennoro.cafesnap.search.HashTagSearchFragment;
import jp.co.zennoro.cafesnap.search.SearchMenuFragment;
import jp.co.zennoro.cafesnap.search.UserSearchFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * The order of titles must match the switch cases in getItem, since both are indexed by the
     * same position.
     */
    public static final String[] titles = new String[]{"お店をさがす", "人をさがす", "タグをさがす"};

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new SearchMenuFragment();

            case 1:
                return new UserSearchFragment();

            case 2:
                return new HashTagSearchFragment();

            // Positions outside 0 to 2 give null; getCount keeps the pager from asking for them.
            default:
                return null;
        }
    }
}
