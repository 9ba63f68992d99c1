/*
 * Supplies the fragments for the timeline tabs. The constructor fixes the tab titles: five when
 * store history exists, otherwise three. getItem maps each title to a new fragment, so a tab's
 * place depends only on its position in titles. Every destroyed page is also removed through its
 * fragment's own manager, and getItemPosition makes any data-set change rebuild all pages.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import jp.co.zennoro.cafesnap.fragment2.LatestContributionsFragment;
import jp.co.zennoro.cafesnap.fragment2.LikeRankingFragment;
import jp.co.zennoro.cafesnap.fragment2.NewsFragment;
import jp.co.zennoro.cafesnap.fragment2.StoreContributionsFragment;
import jp.co.zennoro.cafesnap.fragment2.StoreHistoryFragment;

/**
 タイムラインのタブ用adapter
 */
public final class ContributionPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Sets the tab count and order; getCount and getPageTitle read only this array.
	 */
	private String[] titles = new String[]{};

	public ContributionPagerAdapter(FragmentManager fm, boolean hasStoreHistory) {
		super(fm);
		if (hasStoreHistory) {
			titles = new String[] {"記事", "新着", "フォロー", "ランキング", "履歴"};
		} else {
			titles = new String[] {"記事", "新着", "ランキング"};
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// getCount() returns the tab count, so this holds for every valid position and every destroyed
		// page goes through these extra calls on the fragment's own manager.
		if (position <= getCount()) {
			FragmentManager manager = ((Fragment)object).getFragmentManager();
			FragmentTransaction trans = manager.beginTransaction();
			trans.remove((Fragment)object);
			trans.commit();
		}
	}

	// always recreate the pages when the data set changes
	@Override
	public int getItemPosition(Object object) {
		// -2 is PagerAdapter.POSITION_NONE.
		return -2;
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
		// Every title in both arrays has a case, so the null default is reached only for a title
		// outside them.
		switch (getPageTitle(position).toString()) {

			case "フォロー":
				return StoreContributionsFragment.newInstance();
			case "ランキング":
				return LikeRankingFragment.newInstance();
			case "新着":
				return LatestContributionsFragment.newInstance();
			case "履歴":
				return StoreHistoryFragment.newInstance();
			case "記事":
				return NewsFragment.newInstance();
			default:
				return null;
		}
	}

	public Fragment getPagerFragment(ViewPager container, int position){
        // Returns the fragment for that position, creating it through getItem when the manager
        // does not hold one yet.
        return (Fragment)instantiateItem(container, position);
	}

}
