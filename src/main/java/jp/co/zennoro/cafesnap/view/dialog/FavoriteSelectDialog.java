/*
 * Shows a full-screen, titleless dialog with three buttons, each reporting a favorite type to a
 * FavoriteSelectListener: 2 for visited, 1 for wish, 0 for release. Each report carries the Cafe
 * stored under the "favoriteStore" argument key. The button whose type equals the current position
 * is disabled. That position comes from setPosition and is kept across re-creation through the
 * saved state. Any click dismisses the dialog.
 */
package jp.co.zennoro.cafesnap.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.Cafe;

/**
 * Lets the user mark a store as wished or visited, or release it from
 * the favorites.
 */
public class FavoriteSelectDialog extends DialogFragment implements
		OnClickListener {
	private Button wishButton;
	private Button visitedButton;
	private Button releaseButton;
	/**
	 * Uses the same 0/1/2 codes as onClick. Any other value leaves all three buttons enabled.
	 */
	private int position;
	private FavoriteSelectListener listener;

	public void setPosition(int position) {
		this.position = position;
	}

	public void setListener(FavoriteSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof FavoriteSelectListener) {
			setListener((FavoriteSelectListener) activity);
		}
	}

	@Override
	public void onClick(View view) {
        Cafe favoriteStore = null;
        // With no arguments, the listener receives a null Cafe.
        if (getArguments() != null) {
        	// Uses the untyped get, so whatever object sits under the key is cast to Cafe.
        	favoriteStore  = (Cafe) getArguments().get(
                    "favoriteStore");
        }
		switch (view.getId()) {
		case R.id.btn_visited:
			listener.onFavoriteSelected(2, favoriteStore);
			break;
		case R.id.btn_wish:
			listener.onFavoriteSelected(1, favoriteStore);
			break;
		case R.id.btn_release:
			listener.onFavoriteSelected(0, favoriteStore);
			break;
		}
		// Runs for every click, including ids outside the three cases.
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_select_favorite);
		// A color value of 0 is fully transparent, so only the layout's own drawing shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		wishButton = (Button) dialog.findViewById(R.id.btn_wish);
		wishButton.setOnClickListener(this);
		visitedButton = (Button) dialog.findViewById(R.id.btn_visited);
		visitedButton.setOnClickListener(this);
		releaseButton = (Button) dialog.findViewById(R.id.btn_release);
		releaseButton.setOnClickListener(this);
		// A saved value replaces the field, so the same button stays disabled after re-creation.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("currentPosition", 0);
		}
		switch (position) {
		case 0:
			releaseButton.setEnabled(false);
			break;
		case 1:
			wishButton.setEnabled(false);
			break;
		case 2:
			visitedButton.setEnabled(false);
			break;
		}
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key read back in onCreateDialog.
		outState.putInt("currentPosition", position);
	}
}
