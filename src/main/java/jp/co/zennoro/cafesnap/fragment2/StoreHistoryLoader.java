/*
 * Pages through the cafe ids in the locally stored history, asking the server for pageSize ids at
 * a time for the logged-in user and handing each page to a StoreHistoryView. The constructor reads
 * the ids once. loadedCount marks how far the requests have got, and the loading flag allows only
 * one request in flight. Each response is reordered to match the requested id order, appended to
 * items and passed to the listener. Results reach a view only if setListener was called first, and
 * cancel drops any pending request that carries this class's tag.
 */
package jp.co.zennoro.cafesnap.fragment2;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.request.StoreHistoryRequest;
import jp.co.zennoro.cafesnap.api.ItemListPage;
import jp.co.zennoro.cafesnap.api.model.FavoriteCafe;
import jp.co.zennoro.cafesnap.util.HistoryManager;
import jp.co.zennoro.cafesnap.util.LoginStore;

public class StoreHistoryLoader {
    /**
     * Static, so it is shared by every loader instance.
     */
    private static int pageSize = 10;
    private ArrayList<FavoriteCafe> items = new ArrayList<>();
    private StoreHistoryView listener;
    private Context context;
    /**
     * Index into storeIds of the next id to request; it only advances on a successful response.
     */
    private int loadedCount = 0;
    private boolean loading = false;
    private ArrayList<Integer> storeIds;

    public StoreHistoryLoader(Context context) {
        this.context = context;
        storeIds = HistoryManager.getCafeHistoryIds(context);
    }

    public void loadNextPage() {
        // Three guards stop the call: a request in flight, no logged-in user, or every id already
        // requested.
        if (loading) {
            return;
        }

        if (!LoginStore.isLoggedIn(context)) {
            return;
        }

        if (loadedCount >= storeIds.size()) {
            return;
        }

        final int startIndex = loadedCount;
        // Clamped to the list size. Example: with 23 ids and loadedCount 20, 30 becomes 23, so the
        // page holds the 3 ids at positions 20 to 22.
        int endIndex = startIndex + pageSize;
        if (endIndex >= storeIds.size()) {
            endIndex = storeIds.size();
        }

        final List<Integer> pageIds = storeIds.subList(startIndex, endIndex);
        loading = true;
        final StoreHistoryRequest request = new StoreHistoryRequest(LoginStore.getLoginUser(context), pageIds, new Response.Listener<ItemListPage>() {
            @Override
            public void onResponse(ItemListPage page) {
                loading = false;
                ArrayList<FavoriteCafe> loadedItems = page.getItems();
                // keep the order of the history ids
                Collections.sort(loadedItems, new Comparator<FavoriteCafe>() {
                    @Override
                    public int compare(FavoriteCafe favoriteCafe, FavoriteCafe otherCafe) {
                        // Sorts by each cafe id's position in pageIds. Example: pageIds [7, 3, 9]
                        // and a response of [9, 7] become [7, 9].
                        return pageIds.indexOf(favoriteCafe.getCafeId()) < pageIds.indexOf(otherCafe.getCafeId()) ? -1 : 1;
                    }
                });
                items.addAll(loadedItems);
                if (listener != null) {
                    listener.onItemsLoaded(loadedItems);
                    // Called after every successful page, including one that returned no items.
                    listener.hideEmptyView();
                }
                // Counts requested ids, so a cafe the server no longer returns is skipped once.
                loadedCount = startIndex + pageIds.size();
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                // loadedCount is left unchanged, so the next loadNextPage requests the same ids
                // again.
                loading = false;
                if (listener == null) {
                    return;
                }

                listener.onLoadError(error);
            }
        });
        // The tag is the class name, so it is shared by every loader instance; cancel therefore
        // drops the pending request of any of them.
        request.setTag(StoreHistoryLoader.class.getName());

        CafeSnapApplication.getRequestQueue().add(request);
    }

    public void cancel() {
        CafeSnapApplication.getRequestQueue().cancelAll(StoreHistoryLoader.class.getName());
    }

    public void setListener(StoreHistoryView listener) {
        this.listener = listener;
    }
}
