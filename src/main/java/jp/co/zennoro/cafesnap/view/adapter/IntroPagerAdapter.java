/*
 * Supplies one ExplanationFragment per intro page. The page count is the length of INTRO_IMAGES,
 * and each fragment gets its position.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import androidx.fragment.app.Fragment;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.fragment.ExplanationFragment;

public final class IntroPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
	
    /**
     * The length of this array sets the number of pages, so adding or removing an entry changes
     * the page count.
     */
    public final static int[] INTRO_IMAGES = new int[] {
        R.drawable.intro1,
        R.drawable.intro2,
        R.drawable.intro3,
        R.drawable.intro4,
        0,
    };
    
	public IntroPagerAdapter(androidx.fragment.app.FragmentManager fm) {
		super(fm);
	}
	
	@Override
	public int getCount() {
		return INTRO_IMAGES.length;
	}
	
	@Override
	public Fragment getItem(int position) {
		return ExplanationFragment.newInstance(position);
	}
}
