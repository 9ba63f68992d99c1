/*
 * Supplies a fragment pager with one StoreMapPagerItemFragment per CafeSummary, reading from the
 * caller's list, which the adapter holds by reference and does not copy.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.api.model.CafeSummary;
import jp.co.zennoro.cafesnap.search.StoreMapPagerItemFragment;

public class CafeItemPagerAdapter extends FragmentStatePagerAdapter {
    private List<CafeSummary> items = new ArrayList<>();

    public CafeItemPagerAdapter(FragmentManager fm, List<CafeSummary> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager rebuild all fragments on each
        // notifyDataSetChanged, so edits to the shared list always show.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return StoreMapPagerItemFragment.newInstance(items.get(position));
    }
}
