/*
 * Builds a menu for one contribution, read with its handler from the fragment arguments. If the
 * poster is logged in and a handler was given, the menu offers share, edit, a third action passed
 * to the handler, and cancel. Anyone else gets share, report and cancel. Sharing sends plain-text
 * intents, with text chosen per app, to every app that accepts one. Reporting opens a web form in
 * StaticWebViewActivity. onCreateDialog reads both values from the bundle, so the dialog depends
 * on the arguments that newInstance sets.
 */
package jp.co.zennoro.cafesnap.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.activity.StaticWebViewActivity;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.user.ContributionListener;
import jp.co.zennoro.cafesnap.util.LoginStore;

public class ContributionMenuDialog extends DialogFragment {
	/**
	 * Read once when the class loads. Share links are this base followed by "/p/" and the
	 * contribution id.
	 */
	private static final String baseUrl = ServerUrls.getWebBaseUrl();
	private ContributionListener contributionHandler;
	private Contribution contribution;

	/**
	 * Both values are stored as Serializable, so handler and contribution are restored from the
	 * bundle when the fragment is re-created.
	 */
	public static ContributionMenuDialog newInstance(
			ContributionListener handler, Contribution contribution) {
		ContributionMenuDialog dialog = new ContributionMenuDialog();
		Bundle args = new Bundle();
		args.putSerializable("profileContributionHandler.key", handler);
		args.putSerializable("contribution.key", contribution);
		dialog.setArguments(args);
		return dialog;
	}

    /**
     * The contribution id is appended straight onto the form address from the string resource,
     * with no separator. For example, id 42 gives the resource text followed by "42".
     */
    private void sendReport(Contribution item) {
        Resources resources = getContext().getResources();
        String staticUrl = resources.getString(R.string.report_form_url);
        String url = staticUrl + item.getContributionId();
        Intent intent = new Intent(getContext(), StaticWebViewActivity.class);
        intent.putExtra("page.title", "通報");
        intent.putExtra("static.url", url);
        startActivity(intent);
    }

	/**
	 * Asks the package manager which activities take a text/plain ACTION_SEND. It builds one
	 * explicit intent per activity and shows them all in one chooser.
	 */
	private void shareContribution(Contribution item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String comment = item.getComment();
        int contributionId = item.getContributionId();
        final String contributionUrl = baseUrl + "/p/" + contributionId;

        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, 0);

        // Returning here means nothing happens when no app matches, and it keeps remove(0) below
        // from running on an empty list.
        if (resInfoList.isEmpty()) {
           return;
        }

        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        for (ResolveInfo resInfo : resInfoList) {
            // Each copy gets its own EXTRA_TEXT and target class, so the shared template is never
            // changed.
            Intent targetedShareIntent = (Intent) intent.clone();
            // For this single package, compared in lower case, only the URL is sent. Every other
            // app gets the comment, a newline, then the URL.
            if (resInfo.activityInfo.packageName.toLowerCase().equals("com.facebook.katana")) {
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, contributionUrl);
            } else {
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, comment + "\n" + contributionUrl);
            }
            targetedShareIntent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
            targetedShareIntents.add(targetedShareIntent);
        }

        // The first targeted intent becomes the chooser's main intent and the rest go in
        // EXTRA_INITIAL_INTENTS, so each matched app appears once. With three matches, one goes to
        // createChooser and two go in the array.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "選択");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        startActivity(chooserIntent);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fields are filled here so the click listeners, which run later, can use them.
		contributionHandler = (ContributionListener) getArguments().getSerializable("profileContributionHandler.key");
		contribution = (Contribution) getArguments().getSerializable("contribution.key");
		String contributorId = contribution.getContributor().getUserId();
		// Owner status needs both a login and an exact match between the poster's user id and the
		// stored login user's id.
		boolean isOwner = LoginStore.isLoggedIn(getContext())
				&& TextUtils.equals(contributorId, LoginStore.getLoginUser(getActivity().getApplicationContext()).getUserId());
		// Without a handler, even the poster gets the non-owner menu, because the owner menu's
		// rows call the handler.
		boolean hasHandler = contributionHandler != null;
		CharSequence[] items = null;
		DialogInterface.OnClickListener listener = null;
        if (isOwner && hasHandler) {
            items = new CharSequence[]{"シェア", "編集", "削除", "キャンセル"};
            listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cases match the indices of the four-item array above, so reordering the
                    // array means reordering these cases.
                    switch (which) {
                        case 0:
                            shareContribution(contribution);
                            break;
                        case 1:
                            contributionHandler.onContributionEdited(contribution);
                            break;
                        case 2:
                            contributionHandler.onContributionLiked(contribution);
                            break;
                        case 3:
                            // Only the cancel row dismisses explicitly. The other rows rely on
                            // AlertDialog closing itself after an item tap.
                            dismiss();
                            break;
                    }

                }
            };
        } else {
            items = new CharSequence[]{"シェア", "通報", "キャンセル"};
            listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The indices follow the three-item array: 0 share, 1 report, 2 cancel.
                    switch (which) {
                        case 0:
                            shareContribution(contribution);
                            break;
                        case 1:
                            sendReport(contribution);
                            break;
                        case 2:
                            dismiss();
                            break;
                    }

                }
            };
        }
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("メニュー");
		builder.setItems(items, listener);
		return builder.create();
	}
}
