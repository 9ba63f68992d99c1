/*
 * Shows one official notice with its title, body, time and image. The notice either arrives
 * serialized in the Intent under "information" or, when that extra is absent, is fetched with an
 * OfficialNotificationByIdRequest for the id under "information.id". Both paths fill the same
 * views and then call addLinks, which must run after the body text is set. The request is tagged
 * with the class name so onDestroy can cancel it.
 */
package jp.co.zennoro.cafesnap.activity.information;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.regex.Pattern;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.request.OfficialNotificationByIdRequest;
import jp.co.zennoro.cafesnap.api.ShopWrapper;
import jp.co.zennoro.cafesnap.api.model.ActivityItem;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.view.FixedSelectableTextView;
import jp.co.zennoro.cafesnap.view.SquareImageView;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class OfficialInformationActivity extends BasePermissionActivity {
    private TextView titleView;
    private FixedSelectableTextView bodyView;
    private TextView timeView;
    private SquareImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_official_information);

        titleView = (TextView) findViewById(R.id.txt_information_title);
        bodyView = (FixedSelectableTextView) findViewById(R.id.txt_information_body);
        timeView = (TextView) findViewById(R.id.txt_information_time);
        imageView = (SquareImageView) findViewById(R.id.img_information);

        // Long bodies scroll inside the view, and the text can be selected.
        bodyView.setMovementMethod(ScrollingMovementMethod.getInstance());
        bodyView.setTextIsSelectable(true);

        if (getIntent().hasExtra("information")) {
            ActivityItem notice = (ActivityItem) getIntent().getSerializableExtra("information");
            titleView.setText(notice.getTitle());
            bodyView.setText(notice.getBody());
            timeView.setText(notice.getTime());
            // If the image fails to load, the official account drawable is shown instead.
            RequestCreator rt = Picasso.get().load(notice.getImage());
            rt.error(R.drawable.official_account_image);
            rt.into(imageView);
            addLinks();
        } else {
            // Without an id extra, id 0 is requested.
            int informationId = getIntent().getIntExtra("information.id", 0);
            Request<JSONObject> request = new OfficialNotificationByIdRequest(informationId,
                    new Response.Listener<ShopWrapper>() {
                        @Override
                        public void onResponse(ShopWrapper shopWrapper) {
                            ActivityItem notice = shopWrapper.getNotice();
                            titleView.setText(notice.getTitle());
                            bodyView.setText(notice.getBody());
                            timeView.setText(notice.getTime());
                            RequestCreator rt = Picasso.get().load(notice.getImage());
                            rt.error(R.drawable.official_account_image);
                            rt.into(imageView);
                            addLinks();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the views stay empty and only the error dialog appears.
                    ErrorDialogFragment.newInstance("お知らせを取得できませんでした。", error).showIn(getSupportFragmentManager());
                }
            });
            request.setTag(OfficialInformationActivity.class.getName());
            CafeSnapApplication.getRequestQueue().add(request);
        }
    }

    private void addLinks() {
        // cafesnap://
        Pattern pattern = Pattern.compile("cafesnap\\:\\/\\/(contest|new-cafe)");
        // The mask-based call clears existing URL spans before adding its own, so it must come
        // before the pattern call or the cafesnap links would be removed.
        Linkify.addLinks(bodyView, Linkify.WEB_URLS);
        // A null scheme makes each matched text its own link target.
        Linkify.addLinks(bodyView, pattern, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a fetch that is still pending so its listener does not fill the views of a
        // destroyed screen.
        CafeSnapApplication.getRequestQueue().cancelAll(OfficialInformationActivity.class.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_official_information, OfficialInformationActivity.this);
    }
}
