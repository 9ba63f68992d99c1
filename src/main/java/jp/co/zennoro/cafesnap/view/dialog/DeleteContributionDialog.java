/*
 * Asks for confirmation before deleting one contribution. On yes, it sends a
 * ContributionDeleteRequest through the app-wide Volley queue, using the stored login user and the
 * contribution's id. Success or failure goes to the ContributionListener read from the arguments.
 * Each request is tagged with the class name, so the overridden dismiss can cancel any that are
 * still pending. The handler and contribution come only from the bundle built by newInstance.
 */
package jp.co.zennoro.cafesnap.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.request.ContributionDeleteRequest;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.user.ContributionListener;
import jp.co.zennoro.cafesnap.util.LoginStore;

import org.json.JSONObject;

public class DeleteContributionDialog extends DialogFragment {
	/**
	 * This field and session are filled only when yes is tapped; until then they hold defaults.
	 */
	private int contributionId;
	private ContributionListener contributionHandler;
	private Contribution contribution;
	private LoginStore.LoginUser session;

	/**
	 * The keys used here must match the ones onCreateDialog reads. Both objects travel as
	 * Serializable.
	 */
	public static DeleteContributionDialog newInstance(
			ContributionListener handler, Contribution contribution) {
		DeleteContributionDialog dialog = new DeleteContributionDialog();
		Bundle args = new Bundle();
		args.putSerializable("profileContributionHandler.key", handler);
		args.putSerializable("contribution.key", contribution);
		dialog.setArguments(args);
		return dialog;
	}
	
	/**
	 * The class name given to cancelAll here must stay the same string that onCreateDialog passes to setTag.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		CafeSnapApplication.getRequestQueue().cancelAll(DeleteContributionDialog.class.getName());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		contributionHandler = (ContributionListener) getArguments().getSerializable("profileContributionHandler.key");
		contribution = (Contribution) getArguments().getSerializable("contribution.key");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("削除");
		builder.setMessage("削除しますか？");
		builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    // Session and id are read at tap time, not when the dialog is built, so the
			    // current login is used.
			    session = LoginStore.getLoginUser(getActivity().getApplicationContext());
			    contributionId = contribution.getContributionId();
			    Request<JSONObject> request =
					new ContributionDeleteRequest(session, contributionId, 
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								// If dismiss runs cancelAll before the response arrives, Volley
								// drops the request and neither callback fires.
								contributionHandler.onContributionDeleted(contribution);
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								contributionHandler.onError(error);
							}
						}
					);
					// This must match the name that dismiss passes to cancelAll.
					request.setTag(DeleteContributionDialog.class.getName());
					// The queued request lives on after the dialog window, which closes on the
					// button tap.
					CafeSnapApplication.getRequestQueue().add(request);
			}
		});
		// Explicitly calls the overridden dismiss, so the cancelAll call runs on this path.
		builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    dismiss();
			}
		});
		return builder.create();
	}
}
