/*
 * Callbacks through which StoreHistoryLoader reports loaded pages and load errors, and asks the
 * view to hide its empty text.
 */
package jp.co.zennoro.cafesnap.fragment2;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.api.model.FavoriteCafe;

public interface StoreHistoryView {
    void onItemsLoaded(ArrayList<FavoriteCafe> items);
    void onLoadError(VolleyError error);
    void hideEmptyView();
}
