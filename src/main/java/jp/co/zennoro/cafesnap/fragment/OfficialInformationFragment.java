/*
 * Shows one official notice fetched by ID. If arguments are present, onCreateView finds the views,
 * makes the body scrollable and selectable, sends a Volley request for the "information.id"
 * argument and sets the action bar title. The response fills the title, body, time and image, and
 * turns web URLs and two in-app link forms into links. Requests carry the class name as their tag
 * and are cancelled in onDestroy.
 */
package jp.co.zennoro.cafesnap.fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;

import com.squareup.picasso.Picasso;

import java.util.regex.Pattern;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.ShopWrapper;
import jp.co.zennoro.cafesnap.api.model.ActivityItem;
import jp.co.zennoro.cafesnap.request.OfficialNotificationByIdRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.view.FixedSelectableTextView;
import jp.co.zennoro.cafesnap.view.SquareImageView;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class OfficialInformationFragment extends Fragment {
    private TextView titleView, timeView;
    private FixedSelectableTextView bodyView;
    private SquareImageView imageView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_official_information, container, false);

        final Bundle args = this.getArguments();
        // Without arguments the bare layout is returned, with no request and no action bar title.
        if (null == args) {
            return v;
        }
        this.titleView = (TextView) v.findViewById(R.id.txt_information_title);
        this.bodyView = (FixedSelectableTextView) v.findViewById(R.id.txt_information_body);
        this.timeView = (TextView) v.findViewById(R.id.txt_information_time);
        this.imageView = (SquareImageView) v.findViewById(R.id.img_information);

        // The movement method lets the body scroll inside its own view, and being selectable lets
        // the user copy its text.
        this.bodyView.setMovementMethod(ScrollingMovementMethod.getInstance());
        this.bodyView.setTextIsSelectable(true);

        // 0 is both the default for a missing key and the value that skips the request, leaving
        // the layout's own contents.
        final int information_id = args.getInt("information.id", 0);
        if (information_id != 0) {
            final com.android.volley.Request<JSONObject> request = new OfficialNotificationByIdRequest(information_id,
                    new com.android.volley.Response.Listener<ShopWrapper>() {
                        @Override
                        public void onResponse(final ShopWrapper response) {
                            // Assumes the response carries a notice.
                            final ActivityItem notice = response.getNotice();
                            titleView.setText(notice.getTitle());
                            bodyView.setText(notice.getBody());
                            timeView.setText(notice.getTime());
                            // If the image fails to load, official_account_image is shown instead.
                            final com.squareup.picasso.RequestCreator creator = Picasso.get()
                                    .load(notice.getImage());
                            creator.error(R.drawable.official_account_image);
                            creator.into(imageView);

                            final String appLinkRegex = "cafesnap\\:\\/\\/(premium-column|contest)";
                            final Pattern appLinkPattern = Pattern.compile(appLinkRegex);
                            // Web URLs are linked first because the mask-based addLinks removes
                            // existing URL spans. The pattern pass after it only adds spans, so
                            // both kinds of link remain.
                            Linkify.addLinks(bodyView, Linkify.WEB_URLS);
                            // A null scheme makes each link's target the matched text itself.
                            Linkify.addLinks(bodyView, appLinkPattern, null);
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        // On error a message is shown; the views keep their layout contents.
                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            // Skips the dialog when the fragment is no longer attached to an
                            // activity.
                            if (getActivity() != null) {
                                ErrorDialogFragment.newInstance("お知らせを取得できませんでした。", error).showIn(getActivity().getSupportFragmentManager());
                            }
                        }
                    }
            );
            // Tagged so that onDestroy can cancel it.
            request.setTag(OfficialInformationFragment.class.getName());
            CafeSnapApplication.getRequestQueue().add(request);
        }

        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("公式お知らせ");

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still pending so its callbacks are not delivered after the fragment
        // is gone.
        CafeSnapApplication.getRequestQueue().cancelAll(OfficialInformationFragment.class.getName());

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_official_information, getActivity());
    }
}
