/*
 * Shows the page from the "static.url" extra in a WebView titled with "page.title", with
 * JavaScript enabled and a user agent prefixed by the app name and version. An inner WebViewClient
 * shows a progress dialog for each page load, closes it when the load finishes, and shows a toast
 * on errors.
 */
package jp.co.zennoro.cafesnap.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.util.AppInfo;

/**
 * 指定されたURLをWebViewで表示するアクティビティ.
 */
public final class StaticWebViewActivity extends BasePermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        WebView webView = (WebView) findViewById(R.id.webview);

        // The prefix has the form name/version and goes in front of the WebView's default agent,
        // separated by a space.
        String origin = AppInfo.getAppName(getApplicationContext()) + "/" + AppInfo.getVersionName(getApplicationContext());
        String defaultUserAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(origin + " " + defaultUserAgent);
        webView.getSettings().setJavaScriptEnabled(true);

        String pageTitle = getIntent().getStringExtra("page.title");
        String url = getIntent().getStringExtra("static.url");

        setTitle(pageTitle);

        webView.loadUrl(url);
        webView.setWebViewClient(new ProgressWebViewClient());
    }

    private class ProgressWebViewClient extends WebViewClient {

        /**
         * Holds one dialog at a time: each page start dismisses the previous one before creating a
         * new one, as when a redirect starts a second load.
         */
        private ProgressDialog progressDialog = null;

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // The dialog is closed before the toast is shown, so the error message is not left
            // behind a spinner.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(view.getContext(), "ページの読み込みに失敗しました。", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(view.getContext());
            progressDialog.setTitle("Loading...");
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Relies on onPageStarted having created the dialog before this is called.
            progressDialog.dismiss();
        }
    }
}
