/*
 * Tells the user the search found no cafe. Its one button finishes the host activity instead of
 * only closing the dialog.
 */
package jp.co.zennoro.cafesnap.view.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class NoCafeFoundDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("該当するカフェは見つかりませんでした");
        builder.setMessage("条件を見直して再度検索してください。");
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // There is no negative button, so back or an outside tap closes only the dialog
                // and leaves the activity open.
                getActivity().finish();
            }
        });
        return builder.create();
    }
}
