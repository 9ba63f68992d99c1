/*
 * Provides a two-page pager of favorites fragments, each created with its page index (0 or 1) and
 * titled from the fixed titles array. Returning POSITION_NONE for every page makes the pager
 * rebuild all pages whenever it is told the data changed.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import jp.co.zennoro.cafesnap.fragment.FavoritesFragment;

public final class WishVisitPagerAdapter extends FragmentStatePagerAdapter {
    private String[] titles = {"行きたい", "行った"};
    public WishVisitPagerAdapter(FragmentManager fm) {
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
        // The page index is the only data passed to the new fragment.
        return FavoritesFragment.newInstance(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
