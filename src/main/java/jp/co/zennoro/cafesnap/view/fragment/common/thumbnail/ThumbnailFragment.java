/*
 * Hosts a three-column grid of thumbnails with pull-to-refresh and load-more on scroll, and leaves
 * all data work to a ThumbnailFragmentListener. The owner sets the listener, fetches data on
 * onLoadMore or onRefresh, then calls showItems and stopRefreshing or showError. The adapter is
 * created once and survives view recreation, while the grid and refresh layout exist only between
 * onCreateView and onDestroyView.
 */
package jp.co.zennoro.cafesnap.view.fragment.common.thumbnail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.ImageRef;
import jp.co.zennoro.cafesnap.view.decoration.SpacingItemDecoration;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

/**
 * サムネイル一覧画面
 */
public class ThumbnailFragment<T extends ImageRef> extends Fragment
        implements ThumbnailAdapter.ThumbnailItemClickListener{

    private RecyclerView grid;
    private SwipeRefreshLayout refreshLayout;

    private ThumbnailAdapter<T> adapter;
    private ThumbnailFragmentListener listener;

    /**
     * Needs the view to exist; a refresh started by the user stays visible until this is called.
     */
    public void stopRefreshing() {
        this.refreshLayout.setRefreshing(false);
    }

    public interface ThumbnailFragmentListener {
        void onRefresh();
        void onLoadMore();
        void onViewDestroyed();
        void onItemSelected(int id);
    }

    public void setListener(ThumbnailFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards a thumbnail tap from the adapter as a selection id to the owner.
     */
    @Override
    public void onItemClick(int id) {
        this.listener.onItemSelected(id);
    }

    public ThumbnailFragment() {
        super();
    }

    public void showError(VolleyError error) {
        // requireFragmentManager throws if the fragment is not attached, so call this only while
        // attached.
        ErrorDialogFragment.newInstance("通信に失敗しました。", error).showIn(requireFragmentManager());
    }

    /**
     * Call after onCreateView has set grid. The list from the first call is the one the adapter
     * keeps; later calls only notify, so the owner must add to that same list.
     */
    public void showItems(List<T> items,
                          boolean isRefresh, int rootPos, int addCount) {
        if (this.adapter == null) {
            this.adapter = new ThumbnailAdapter<T>(getContext(), items);
            this.adapter.setListener(this);
        }
        // Attaches the adapter once per view, since the grid is new after each view recreation.
        if (this.grid.getAdapter() != this.adapter) {
            this.grid.setAdapter(this.adapter);
        }

        if (isRefresh) {
            this.adapter.notifyDataSetChanged();
        } else {
            // Reports only the new range; e.g. rootPos 30 and addCount 15 mark positions 30 to 44
            // as inserted.
            this.adapter.notifyItemRangeInserted(rootPos, addCount);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_thumbnail_image,container,false);

        this.grid = (RecyclerView)v.findViewById(R.id.recycler_view);
        // Three columns, with fixed size since item changes do not resize the grid itself.
        this.grid.setLayoutManager(new GridLayoutManager(getContext(), 3));
        this.grid.setHasFixedSize(true);
        // An adapter kept from an earlier view is reattached here so the grid keeps its data.
        if (this.adapter != null) {
            this.grid.setAdapter(this.adapter);
        }

        SpacingItemDecoration itemDecoration = new SpacingItemDecoration(getContext());
        this.grid.addItemDecoration(itemDecoration);

        this.grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // 上にスクロールしたときは処理しない
                if (dy < 0) {
                    return;
                }

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItem = ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                // Loads more only on exact equality. For example, 12 children plus 18 from
                // findFirstVisibleItemPosition must equal 30 from getItemCount; any other total
                // skips the load.
                if (totalItemCount != visibleItemCount + lastVisibleItem) {
                    return;
                }

                if (ThumbnailFragment.this.listener == null) {
                    return;
                }

                ThumbnailFragment.this.listener.onLoadMore();
            }
        });

        this.refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_layout);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                if (ThumbnailFragment.this.listener == null) {
                    // Without a listener nobody would call stopRefreshing, so the spinner is
                    // stopped right away.
                    ThumbnailFragment.this.refreshLayout.setRefreshing(false);
                    return;
                }
                ThumbnailFragment.this.listener.onRefresh();
            }
        });

        // The first page is requested when the view is created, so the listener must be set before
        // this point to get an initial load.
        if (this.listener != null) {
            this.listener.onLoadMore();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // Lets the owner drop work tied to the view before the fragment's view is torn down.
        if (this.listener != null) {
            this.listener.onViewDestroyed();
        }
        super.onDestroyView();
    }
}
