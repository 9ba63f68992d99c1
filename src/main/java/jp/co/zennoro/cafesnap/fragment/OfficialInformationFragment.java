package jp.co.zennoro.cafesnap.fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import b.a.b.s;

import com.squareup.picasso.t;

import java.util.regex.Pattern;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.ShopWrapper;
import jp.co.zennoro.cafesnap.api.model.ActivityItem;
import jp.co.zennoro.cafesnap.request.OfficialNotificationByIdRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.view.FixedSelectableTextView;
import jp.co.zennoro.cafesnap.view.SquareImageView;

import org.json.JSONObject;

/**
 * Shows one official notice, fetched by the "information.id" argument.
 */
public class OfficialInformationFragment extends Fragment {
    private TextView titleView, timeView;
    private FixedSelectableTextView bodyView;
    private SquareImageView imageView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_official_information, container, false);

        final Bundle args = this.getArguments();
        // With no arguments, the bare layout is returned: no views are bound, no request is sent,
        // and no title is set.
        if (null == args) {
            return v;
        }
        this.titleView = (TextView) v.findViewById(R.id.txt_information_title);
        this.bodyView = (FixedSelectableTextView) v.findViewById(R.id.txt_information_body);
        this.timeView = (TextView) v.findViewById(R.id.txt_information_time);
        this.imageView = (SquareImageView) v.findViewById(R.id.img_information);

        this.bodyView.setMovementMethod(ScrollingMovementMethod.getInstance());
        this.bodyView.setTextIsSelectable(true);

        // 0 serves as both the default and the skip value. A missing or zero id sends no request,
        // but the title is still set below.
        final int information_id = args.getInt("information.id", 0);
        if (information_id != 0) {
            final b.a.b.l<JSONObject> request = new OfficialNotificationByIdRequest(information_id,
                    new b.a.b.n.b_2<ShopWrapper>() {
                        @Override
                        public void a(final ShopWrapper response) {
                            final ActivityItem i = response.getShop();
                            titleView.setText(i.getTitle());
                            bodyView.setText(i.getBody());
                            timeView.setText(i.getTime());
                            final com.squareup.picasso.x creator = t.h()
                                    .m(i.getImage());
                            creator.d(R.drawable.official_account_image);
                            creator.g(imageView);

                            final String linkToPattern = "cafesnap\\:\\/\\/(premium-column|contest)";
                            final Pattern linkTo404 = Pattern.compile(linkToPattern);
                            Linkify.addLinks(bodyView, Linkify.WEB_URLS);
                            Linkify.addLinks(bodyView, linkTo404, null);
                        }
                    },
                    new b.a.b.n.a_2() {
                        // Errors are ignored, so the views keep their layout contents.
                        @Override
                        public void a(final s error) {

                        }
                    }
            );
            request.Y(OfficialInformationFragment.class.getName());
            CafeSnapApplication.getRequestQueue().a(request);
        }

        ((androidx.appcompat.app.e_2) getActivity()).L().u("公式お知らせ");

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending requests that carry the tag set above.
        CafeSnapApplication.getRequestQueue().c(OfficialInformationFragment.class.getName());

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_official_information, getActivity());
    }
}
