/*
 * Callbacks for a cafe being added to or removed from favorites, and for a Volley request failure.
 */
package jp.co.zennoro.cafesnap.fragment;

import com.android.volley.VolleyError;

import java.io.Serializable;

import jp.co.zennoro.cafesnap.api.model.Cafe;

/**
 * お気に入りの操作を処理するリスナ
 */
public interface FavoriteListener extends Serializable {
    void onFavoriteAdded(Cafe model);

    void onFavoriteRemoved(Cafe model);

    void onFavoriteError(VolleyError error);
}
