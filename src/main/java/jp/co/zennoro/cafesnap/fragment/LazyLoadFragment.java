/*
 * Calls onBecomeVisible when the fragment is both visible and hinted as visible to the user. It
 * checks on resume and on every hint change, so subclasses may get the call more than once.
 */
package jp.co.zennoro.cafesnap.fragment;

import androidx.fragment.app.Fragment;

public abstract class LazyLoadFragment extends Fragment {
    final boolean isShown() {
        return isVisible() && getUserVisibleHint();
    }

    protected abstract void onBecomeVisible();

    @Override
    public void onResume() {
        super.onResume();
        if (isShown()) {
            this.onBecomeVisible();
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isShown()) {
            this.onBecomeVisible();
        }
    }
}
