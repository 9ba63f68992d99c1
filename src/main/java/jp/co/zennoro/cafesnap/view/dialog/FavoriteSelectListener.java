/*
 * Receives the chosen favorite type, 0, 1 or 2, and the cafe it applies to.
 */
package jp.co.zennoro.cafesnap.view.dialog;

import java.util.EventListener;

import jp.co.zennoro.cafesnap.api.model.Cafe;

public interface FavoriteSelectListener extends EventListener {
	public void onFavoriteSelected(int favoriteType, Cafe favoriteStore);
}
