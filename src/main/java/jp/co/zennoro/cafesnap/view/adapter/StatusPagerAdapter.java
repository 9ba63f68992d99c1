/*
 * Supplies two pages, each a RequestedCafeListFragment whose "status" argument equals the page
 * index: 0 for the first title and 1 for the second. getCount, TITLES and the switch in getItem
 * must stay in step. A position other than 0 or 1 makes getItem return null and makes getPageTitle
 * index past the array.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.zennoro.cafesnap.fragment.RequestedCafeListFragment;

public class StatusPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    /**
     * Indexed directly by position, so its order matches the status values 0 and 1 set in getItem.
     */
    private static final String[] TITLES = { "登録済", "申請中" };

    public StatusPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // A new Bundle on each call, so every fragment gets its own arguments.
        Bundle args = new Bundle();
        switch (position) {
            case 0:
                fragment = new RequestedCafeListFragment();
                args.putInt("status", 0);
                fragment.setArguments(args);
                return fragment;
            case 1:
                fragment = new RequestedCafeListFragment();
                args.putInt("status", 1);
                fragment.setArguments(args);
                return fragment;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

}
