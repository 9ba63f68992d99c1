/*
 * Shows the license page bundled in the app's assets in a WebView and reports the screen to
 * AnalyticsLogger on each resume.
 */
package jp.co.zennoro.cafesnap.activity;

import android.os.Bundle;
import android.webkit.WebView;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;

public class LicenseInfoActivity extends BasePermissionActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_info);

        final WebView webView = (WebView) findViewById(R.id.webview_licenses);
        webView.loadUrl("file:///android_asset/licenses.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_license_info, this);
    }

}
