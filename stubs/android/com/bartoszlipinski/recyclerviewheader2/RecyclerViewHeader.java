// Stand-in for RecyclerViewHeader2's RecyclerViewHeader: after attachTo(recyclerView) it shows as
// that vertical list's header, pushing the first item down and scrolling with the list.
package com.bartoszlipinski.recyclerviewheader2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The first item is offset by an item decoration; the header follows the first item as the list
 * scrolls and hides once it is off screen. A header with no parent yet is placed over the list: the
 * list is wrapped in a FrameLayout that takes its place and layout params.
 */
public class RecyclerViewHeader extends RelativeLayout {
    private RecyclerView recyclerView;
    private boolean recyclerWantsTouch;

    public RecyclerViewHeader(Context context) {
        super(context);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void attachTo(RecyclerView recycler) {
        if (recycler.getLayoutManager() == null) {
            throw new IllegalStateException(
                    "Be sure to attach RecyclerViewHeader after setting your RecyclerView's LayoutManager.");
        }
        if (recyclerView != null) {
            throw new IllegalStateException("RecyclerViewHeader is already attached to a RecyclerView.");
        }
        recyclerView = recycler;
        if (getParent() == null) {
            ViewGroup parent = (ViewGroup) recycler.getParent();
            if (parent == null) {
                throw new IllegalStateException("The RecyclerView must be in a layout before attachTo().");
            }
            int index = parent.indexOfChild(recycler);
            ViewGroup.LayoutParams params = recycler.getLayoutParams();
            parent.removeViewAt(index);
            FrameLayout frame = new FrameLayout(getContext());
            frame.addView(recycler, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            parent.addView(frame, index, params);
        }
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(0, parent.getChildAdapterPosition(view) == 0 ? getMeasuredHeight() : 0, 0, 0);
            }
        });
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                follow();
            }
        });
        recycler.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                follow();
            }
        });
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (b - t != ob - ot && recyclerView != null) {
                    // the header's height changed: the first item's offset must follow
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.invalidateItemDecorations();
                        }
                    });
                }
            }
        });
    }

    /** Puts the header just above the list's first item, or hides it when that item is off screen. */
    private void follow() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (recyclerView.getChildCount() == 0 || layoutManager == null) {
            setTranslationY(recyclerView.getTop() - getTop());
            setVisibility(VISIBLE);
            return;
        }
        View first = layoutManager.findViewByPosition(0);
        if (first == null) {
            setVisibility(INVISIBLE);
            return;
        }
        setVisibility(VISIBLE);
        setTranslationY(recyclerView.getTop() + layoutManager.getDecoratedTop(first) - getTop());
    }

    // A drag that starts on the header scrolls the list, as in the library.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (recyclerView != null) {
            MotionEvent copy = toRecycler(ev);
            recyclerWantsTouch = recyclerView.onInterceptTouchEvent(copy);
            copy.recycle();
        }
        return recyclerWantsTouch || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerWantsTouch) {
            MotionEvent copy = toRecycler(event);
            recyclerView.onTouchEvent(copy);
            copy.recycle();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private MotionEvent toRecycler(MotionEvent event) {
        MotionEvent copy = MotionEvent.obtain(event);
        copy.offsetLocation(getLeft() + getTranslationX() - recyclerView.getLeft(),
                getTop() + getTranslationY() - recyclerView.getTop());
        return copy;
    }
}
