/*
 * Invites the user to register the first cafe for an area that has none recommended. The positive
 * button sends a logged-in user to RegisterNewCafeActivity. Anyone else gets a short notice and is
 * taken to LoginActivity. The negative button only closes the dialog.
 */
package jp.co.zennoro.cafesnap.view.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import jp.co.zennoro.cafesnap.activity.login.LoginActivity;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterNewCafeActivity;
import jp.co.zennoro.cafesnap.util.LoginStore;

public class FirstCafeRegisterDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("まだオススメのカフェがありません");
        builder.setMessage("あなたが最初にこのエリアのカフェを登録してみませんか？");
        builder.setPositiveButton("登録する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes first on both paths below, so it never stays over the activity
                // that gets started.
                dismiss();
                // Registering a cafe needs a login, as at the other entries to the form.
                if (!LoginStore.isLoggedIn(getActivity())) {
                    Toast.makeText(getActivity(), "ログインが必要です", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    return;
                }
                Intent intent = new Intent(getActivity(), RegisterNewCafeActivity.class);
                startActivity(intent);
            }
        });
        // A null listener is enough, since AlertDialog closes itself on any button tap.
        builder.setNegativeButton("閉じる", null);
        return builder.create();
    }
}
