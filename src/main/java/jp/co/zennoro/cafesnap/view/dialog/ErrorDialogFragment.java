package jp.co.zennoro.cafesnap.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.api.ErrorResponse;

/**
 * Error dialog for a failed request: the title, the server's "message" when the response has one,
 * a retry button and a close button.
 */
public class ErrorDialogFragment extends DialogFragment {

    /**
     * Implemented by the host (activity, or target/parent fragment) that can repeat the request.
     */
    public interface RetryListener {
        void onRetry();
    }

    /**
     * The error itself is not kept; only its server message goes into the arguments.
     */
    public static ErrorDialogFragment newInstance(String title, VolleyError error) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", new ErrorResponse(error).getMessage());
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Errors arrive in request callbacks, possibly after the host saved its state, so the dialog is
     * added allowing state loss.
     */
    public void showIn(FragmentManager manager) {
        manager.beginTransaction().add(this, ErrorDialogFragment.class.getName()).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"));
        builder.setMessage(getArguments().getString("message"));
        builder.setPositiveButton("再試行", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RetryListener listener = getRetryListener();
                if (listener != null) {
                    listener.onRetry();
                }
            }
        });
        builder.setNegativeButton("閉じる", null);
        return builder.create();
    }

    private RetryListener getRetryListener() {
        if (getTargetFragment() instanceof RetryListener) {
            return (RetryListener) getTargetFragment();
        }
        if (getParentFragment() instanceof RetryListener) {
            return (RetryListener) getParentFragment();
        }
        if (getActivity() instanceof RetryListener) {
            return (RetryListener) getActivity();
        }
        return null;
    }
}
