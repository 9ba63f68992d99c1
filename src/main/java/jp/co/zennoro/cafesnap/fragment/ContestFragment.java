/*
 * Shows the contest web page in a JavaScript-enabled WebView and turns taps on certain links into
 * native screens. A "/p/<digits>" link opens a single contribution and a "/c/<digits>" link opens
 * a store detail, each passing the number as an Integer extra. Any other URL, or one that fails to
 * parse, stays in the WebView. goBack lets the host walk the WebView's history before handling
 * Back itself.
 */
package jp.co.zennoro.cafesnap.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.net.MalformedURLException;
import java.net.URL;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;

/**
 * コンテストのFragment
 */
public class ContestFragment extends Fragment {

    /**
     * Built once when the class is initialized, from the web base URL plus "/contest".
     */
    private static final String CONTEST_URL = ServerUrls.getWebBaseUrl() + "/contest";
    private WebView webView;

    /**
     * Returns true when the WebView had history to go back to, so the caller should not handle the
     * Back press; onCreateView must have run first, since webView is set there.
     */
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = layoutInflater.inflate(R.layout.fragment_contest, parent, false);

        webView = (WebView) root.findViewById(R.id.contest_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(CONTEST_URL);
        webView.setWebViewClient(new ContestWebViewClient());

        root.setFocusableInTouchMode(true);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_contest, getActivity());
    }

    private class ContestWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning false tells the WebView to load the URL itself, so a malformed URL falls
            // through to normal loading.
            URL parsedUrl = null;
            boolean consumed = false;
            try {
                parsedUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (parsedUrl == null) {
                return false;
            }
            String urlPath = parsedUrl.getPath();
            // For the path "/p/123", substring(3) gives "123", so the id is 123. Only a remainder of
            // 1 to 9 digits is consumed; any other path loads in the WebView.
            if (urlPath.matches("/p/\\d{1,9}")) {
                // Nine digits at most means the value is at most 999,999,999, below
                // Integer.MAX_VALUE, so valueOf cannot overflow.
                Integer id = Integer.valueOf(urlPath.substring(3));
                Intent postIntent = new Intent(getContext(), SingleContributionActivity.class);
                postIntent.putExtra("contribution.id", id);
                startActivity(postIntent);
                consumed = true;
            } else if (urlPath.matches("/c/\\d{1,9}")) {
                Integer id = Integer.valueOf(urlPath.substring(3));
                Intent cafeIntent = new Intent(getContext(), StoreDetailActivity.class);
                cafeIntent.putExtra("cafe.id", id);
                startActivity(cafeIntent);
                consumed = true;
            }
            return consumed;
        }


    }
}
