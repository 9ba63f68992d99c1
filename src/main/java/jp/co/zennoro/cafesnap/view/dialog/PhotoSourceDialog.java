/*
 * Shows a titled list with a take-a-photo row and an album row, and hands the tapped index to an
 * ImageSourceListener. The listener comes from the host activity on attach or from an earlier
 * setListener call.
 */
package jp.co.zennoro.cafesnap.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class PhotoSourceDialog extends DialogFragment {
    /**
     * Index 0 is the first row and 1 the second, and listeners branch on these values.
     */
    private static final CharSequence[] options = { "写真を撮る", "アルバム" };
    private ImageSourceListener listener;
    
    public void setListener(ImageSourceListener listener) {
		this.listener = listener;
	}
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// If the host does not implement the interface, any listener set earlier is kept.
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
				listener.onSourceSelected(which);
			}
        });
        return builder.create();
    }
}
