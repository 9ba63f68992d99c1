package jp.co.zennoro.cafesnap.view.dialog;

import java.util.EventListener;

/**
 * Receives the item chosen in a photo or camera source dialog.
 */
public interface ImageSourceListener extends EventListener {
	/**
	 * which is the option index: 0 for the first entry, 1 for album.
	 */
	public void onSourceSelected(int which);
}
