/*
 * Asks the user to review the app. Each of three buttons records an event through
 * CafeSnapApplication.trackEvent, then opens the store page, opens a mail draft with a fixed
 * subject, or does nothing. All three close the dialog. onCreateView inflates the layout and makes
 * this fragment each button's click handler. onCreateDialog supplies a titleless, full-size window
 * to hold that view.
 */
package jp.co.zennoro.cafesnap.view.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;

public class ReviewRequestDialog extends DialogFragment implements OnClickListener {

	public static ReviewRequestDialog newInstance() {
		ReviewRequestDialog dialog = new ReviewRequestDialog();
		return dialog;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_review:
			CafeSnapApplication.trackEvent("レビューを書く", null);
			// A market: URI opens only in an installed store app, which is why the start call
			// below sits in a try.
			Uri storeUri = Uri.parse("market://details?id=jp.co.zennoro.cafesnap");
			Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No app can open the store link; the dialog just closes.
			}
			// Placed after the try, so the dialog closes whether or not an app opened.
			dismiss();
			break;
		case R.id.btn_bug_report:
			CafeSnapApplication.trackEvent("不具合を報告する", null);
			Uri emailUri = Uri.parse("mailto:support@mail.example");
			// ACTION_SENDTO with a mailto: URI limits the possible targets to apps that handle
			// mail links.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, emailUri);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "【CafeSnap】お問い合わせ");
			try {
				startActivity(emailIntent);
			} catch (ActivityNotFoundException e) {
				// No mail app is installed; the dialog just closes.
			}
			dismiss();
			break;
		case R.id.btn_later:
			CafeSnapApplication.trackEvent("レビューを書かない", null);
			dismiss();
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_update);
		// MATCH_PARENT in both directions makes the dialog window fill the screen.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container but not attached. DialogFragment places the returned view
        // into the dialog built above.
        View view = inflater.inflate(R.layout.dialog_update, container, false);
	    Button btnReview = (Button) view.findViewById(R.id.btn_review);
	    btnReview.setOnClickListener(this);
	    Button btnBugReport = (Button) view.findViewById(R.id.btn_bug_report);
	    btnBugReport.setOnClickListener(this);
	    Button btnLatter = (Button) view.findViewById(R.id.btn_later);
	    btnLatter.setOnClickListener(this);
        return view;
    }
}
