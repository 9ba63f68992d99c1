/*
 * Opens a web page in a Chrome Custom Tab, using the recruit page URL from string resources when
 * no URL is given.
 */
package jp.co.zennoro.cafesnap.util;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import jp.co.zennoro.cafesnap.R;

public class RecruitNavigator {
    public static void openRecruitPage(Context context) {
        String url = context.getString(R.string.default_recruit_page_url);
        openPage(context, url);
    }

    public static void openPage(Context context, String pageUrl) {
        // Only an empty string falls back to the default; pageUrl must be non-null because isEmpty
        // is called on it.
        if (pageUrl.isEmpty())
            pageUrl = context.getString(R.string.default_recruit_page_url);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        final CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(context, Uri.parse(pageUrl));
    }
}
