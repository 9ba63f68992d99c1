/*
 * Shows the stores in the user's cafe history, page by page, and opens a store's detail screen
 * when one is tapped. onCreate creates a StoreHistoryLoader with this fragment as its
 * StoreHistoryView listener. onBecomeVisible and scrolls that reach the end of the list ask it for
 * the next page. Results come back through onItemsLoaded, onLoadError and hideEmptyView. The first
 * page creates the adapter, and later pages are appended with a range-insert notification. The
 * adapter outlives the view: onCreateView reattaches it when the view is recreated, and
 * onDestroyView cancels the loader's pending request.
 */
package jp.co.zennoro.cafesnap.fragment2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.api.model.FavoriteCafe;
import jp.co.zennoro.cafesnap.fragment.LazyLoadFragment;
import jp.co.zennoro.cafesnap.view.adapter.ResultCallback;
import jp.co.zennoro.cafesnap.view.adapter.StoreHistoryAdapter;
import jp.co.zennoro.cafesnap.view.decoration.DividerItemDecoration;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

public class StoreHistoryFragment extends LazyLoadFragment implements ResultCallback<FavoriteCafe>, StoreHistoryView {
    private StoreHistoryAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Created once in onCreate and not in onCreateView, so its paging position survives view
     * recreation.
     */
    private StoreHistoryLoader loader;
    /**
     * This class only ever hides this text, once any page has loaded.
     */
    private TextView emptyView;

    /**
     * The loader ignores the call while a page is in flight, when the user is not logged in, or
     * when every history id has been requested, so repeated triggers do not duplicate pages.
     */
    private void requestNextPage() {
        loader.loadNextPage();
    }

    public static StoreHistoryFragment newInstance() {
        // The arguments bundle is empty, and nothing in this class reads it.
        Bundle args = new Bundle();
        StoreHistoryFragment fragment = new StoreHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onItemsLoaded(ArrayList<FavoriteCafe> items) {
        // The first page creates the adapter and registers this fragment as its click listener,
        // which routes taps to onResult; later pages take the else branch.
        if (adapter == null) {
            adapter = new StoreHistoryAdapter(getContext(), items);
            adapter.setStoreClickListener(this);
            recyclerView.setAdapter(adapter);
        } else {
            // This is read before appendStores, so it is the position where the new items start,
            // e.g. 10 for a second page of 10.
            int itemsCount = adapter.getItemCount();
            adapter.appendStores(items);
            adapter.notifyItemRangeInserted(itemsCount, items.size());
        }

    }

    @Override
    public void onLoadError(VolleyError error) {
        // Only a dialog is shown; the items already in the list stay as they are.
        ErrorDialogFragment.newInstance("情報の取得に失敗しました。", error).showIn(getFragmentManager());
    }

    @Override
    protected void onBecomeVisible() {
        // Fires on every becoming-visible, and the loader's own guards turn extra calls into
        // no-ops.
        requestNextPage();
    }

    @Override
    public void onResult(FavoriteCafe store) {
        // StoreDetailActivity receives the cafe's id and name as the extras "cafe.id" and
        // "cafe.name".
        Intent intent = new Intent(getContext(), StoreDetailActivity.class);
        intent.putExtra("cafe.id", store.getCafeId());
        intent.putExtra("cafe.name", store.getCafeName());
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader reads the history ids once, in its constructor, so ids added to the history
        // later are not paged by this instance.
        loader = new StoreHistoryLoader(getContext());
        loader.setListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_store_history, container, false);

        emptyView = (TextView) view.findViewById(R.id.text_empty);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setHasFixedSize(true);
        // When the view is recreated after pages have loaded, the kept adapter is reattached and
        // the empty text hidden, so nothing is fetched again.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            emptyView.setVisibility(View.INVISIBLE);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls can trigger a load.
                if (dy < 0) {
                    return;
                }

                // load the next page once the end of the list is reached
                int visibleCount = recyclerView.getChildCount();
                int itemCount = recyclerView.getLayoutManager().getItemCount();
                // Despite its name, this holds the first visible position. Example: 10 items, 6
                // laid-out children and first visible position 4 give 6 + 4 == 10, so the last
                // item is on screen and the next page is requested.
                int lastVisibleItem =((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (itemCount == visibleCount + lastVisibleItem) {
                    requestNextPage();
                }
            }
        });

        return view;
    } // onCreateView()

    @Override
    public void onDestroyView() {
        // Cancels the loader's tagged request before the view is torn down, so its response is not
        // delivered to the old views.
        loader.cancel();
        super.onDestroyView();
    }

    @Override
    public void hideEmptyView() {
        // Guards against the loader reporting before onCreateView has assigned the view.
        if (emptyView == null) {
            return;
        }
        emptyView.setVisibility(View.INVISIBLE);
    }
}
