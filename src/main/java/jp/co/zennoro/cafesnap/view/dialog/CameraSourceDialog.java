/*
 * Shows a titled list of two image sources and hands the tapped row's index to an
 * ImageSourceListener. The listener comes from the host activity on attach, or is set earlier
 * through setListener.
 */
package jp.co.zennoro.cafesnap.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class CameraSourceDialog extends DialogFragment {
    /**
     * Row order sets the index passed on: 0 for the first entry and 1 for the second.
     */
    private static final CharSequence[] options = { "カメラ", "アルバム" };
    private ImageSourceListener listener;
    
    public void setListener(ImageSourceListener listener) {
		this.listener = listener;
	}
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// If the host does not implement the interface, whatever setListener stored earlier is
    	// kept.
    	if (activity instanceof ImageSourceListener) {
    		setListener((ImageSourceListener) activity);
    	}
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("選択");
        builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The row index goes out unchanged, so callers branch on the order of options.
				listener.onSourceSelected(which);
			}
        });
        return builder.create();
    }
}
