/*
 * Backs a view pager with one fragment per cafe, created from the cafe at that position.
 * getItemPosition looks up each page's cafe in the shared list. After the list changes and the
 * pager is told, pages for kept cafes move to their new index and the others are rebuilt.
 * destroyItem also removes the page's fragment from its fragment manager once the base class has
 * handled it.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.api.model.Cafe;
import jp.co.zennoro.cafesnap.fragment.FavoriteMapPagerItemFragment;

public class StoreListPagerAdapter extends FragmentStatePagerAdapter{
    private List<Cafe> stores = new ArrayList<>();

    public StoreListPagerAdapter(FragmentManager fm, List<Cafe> stores) {
        super(fm);
        this.stores = stores;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The base class handles the page first; the extra transaction then removes the fragment
        // from its own manager.
        super.destroyItem(container, position, object);
        Fragment removeFragment = (Fragment) object;
        FragmentManager manager = removeFragment.getFragmentManager();
        // A fragment no longer attached to a manager has nothing to remove from, so the method
        // stops there.
        if (manager == null) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(removeFragment);
        transaction.commit();
    }

    @Override
    public int getCount() {
        return stores.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages whose store is no longer in the list are recreated
        Cafe item = ((FavoriteMapPagerItemFragment) object).getStore();
        int index = stores.indexOf(item);
        if (index == -1) {
            return POSITION_NONE;
        } else {
            return index;
        }
    }

    @Override
    public Fragment getItem(int position) {
        return FavoriteMapPagerItemFragment.newInstance(stores.get(position));
    }

}
