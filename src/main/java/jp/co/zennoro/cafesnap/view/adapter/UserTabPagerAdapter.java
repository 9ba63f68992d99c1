/*
 * Pages of an information screen whose count depends on a constructor flag: one page, or two with
 * an extra title first. getItem chooses the fragment by matching the page title text, so the
 * fragment at each position follows the order of the titles array.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.zennoro.cafesnap.information.AnnouncementFragment;
import jp.co.zennoro.cafesnap.information.InformationFragment;

public class UserTabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private String[] titles = {"公式"};

    public UserTabPagerAdapter(FragmentManager fm, boolean includeUserInfo) {
        super(fm);

        // With the flag set, position 0 gives AnnouncementFragment and position 1 gives
        // InformationFragment; without it, position 0 gives InformationFragment.
        if (includeUserInfo) {
            titles = new String[] {"あなた", "公式"};
        }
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
        CharSequence title = getPageTitle(position);

        // Matching is on the exact title string, so a title with no matching case makes getItem
        // return null.
        switch (title.toString()) {
            case "公式":
                return new InformationFragment();
            case "あなた":
                return new AnnouncementFragment();
            default:
                return null;
        }
    }
}
