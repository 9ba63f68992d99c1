package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.material.navigation.NavigationView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.zennoro.cafesnap.activity.AboutActivity;
import jp.co.zennoro.cafesnap.activity.ContestActivity;
import jp.co.zennoro.cafesnap.activity.ExplanationActivity;
import jp.co.zennoro.cafesnap.activity.LicenseInfoActivity;
import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.StaticWebViewActivity;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.information.OfficialInformationActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J47 photo contest, J48 about, J49 contact, J50 shop, J51 review request, J52 recruiting page. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobTest extends AppTestBase {

    /** Picks a drawer item and lets the 300 ms fragment switch run. */
    private static void drawer(RootActivity root, int item) {
        ((NavigationView) root.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String page(String path) throws Exception {
        try (InputStream in = new URL(API.webBaseUrl() + path).openStream()) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    private static void assertCustomTab(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void drawerContestShowsTheContestPageWhoseLinksOpenPostsAndCafes() throws Exception {
        RootActivity root = launch();
        drawer(root, R.id.drawer_contest);
        assertEquals("写真コンテスト", root.getSupportActionBar().getTitle().toString());
        WebView web = root.findViewById(R.id.contest_webview);
        assertEquals(API.webBaseUrl() + "/contest", shadowOf(web).getLastLoadedUrl());

        // The host's part: the page the WebView shows, and a tap on its first post and cafe links.
        Matcher post = Pattern.compile("href=\"(/p/(\\d+))\"").matcher(page("/contest"));
        Matcher cafe = Pattern.compile("href=\"(/c/(\\d+))\"").matcher(page("/contest"));
        assertTrue(post.find() && cafe.find());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, API.webBaseUrl() + post.group(1)));
        Intent single = next(root);
        assertEquals(SingleContributionActivity.class.getName(), single.getComponent().getClassName());
        assertEquals(Integer.valueOf(post.group(2)), single.getSerializableExtra("contribution.id"));
        assertTrue(client.shouldOverrideUrlLoading(web, API.webBaseUrl() + cafe.group(1)));
        Intent store = next(root);
        assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(Integer.parseInt(cafe.group(2)), store.getIntExtra("cafe.id", 0));
        assertFalse(client.shouldOverrideUrlLoading(web, API.webBaseUrl() + "/rules"));
    }

    @Test
    public void contestLinkInAnOfficialNoticeOpensContestActivity() {
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), OfficialInformationActivity.class).putExtra("information.id", 3);
        OfficialInformationActivity notice = Robolectric.buildActivity(OfficialInformationActivity.class, byId).setup().get();
        TextView body = notice.findViewById(R.id.txt_information_body);
        waitFor(() -> body.length() > 0);
        ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class)[0].onClick(body);
        Intent link = next(notice);
        assertEquals("cafesnap://contest", link.getDataString());
        ComponentName target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.getComponentName();
        assertEquals(ContestActivity.class.getName(), target.getClassName());

        ContestActivity contest = Robolectric.buildActivity(ContestActivity.class, link.setComponent(target)).setup().get();
        WebView web = contest.findViewById(R.id.contest_webview);
        assertEquals(API.webBaseUrl() + "/contest", shadowOf(web).getLastLoadedUrl());
        contest.onBackPressed();
        assertTrue(contest.isFinishing());
    }

    @Test
    public void aboutListOpensGuideShareStaticPagesAndLicenses() throws Exception {
        RootActivity root = launch();
        drawer(root, R.id.drawer_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(root)).setup().get();
        assertEquals("3.8.7", ((TextView) about.findViewById(R.id.txt_version_name)).getText().toString());
        ListView list = about.findViewById(R.id.list_about);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        assertEquals("[使い方, このアプリをシェアする, 利用規約, プライバシーポリシー, 特定商取引法に基づく表記, 使用ライブラリ]",
                texts(list).toString());

        // 使い方: five pages; 次へ moves on and reaching the last, blank one closes the guide.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ExplanationActivity guide = Robolectric.buildActivity(ExplanationActivity.class, next(about)).setup().get();
        for (int i = 0; i < 3; i++) {
            guide.findViewById(R.id.btn_next).performClick();
        }
        assertFalse(guide.isFinishing());
        guide.findViewById(R.id.btn_next).performClick();
        assertTrue(guide.isFinishing());

        // Share: the host has two share targets; Facebook gets the URL only.
        PackageManager pm = about.getPackageManager();
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        for (ComponentName c : new ComponentName[] {new ComponentName("com.facebook.katana", "com.facebook.Share"),
                new ComponentName("com.example.mail", "com.example.mail.Compose")}) {
            shadowOf(pm).addActivityIfNotPresent(c);
            shadowOf(pm).addIntentFilterForActivity(c, send);
        }
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent chooser = next(about);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] rest = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, rest.length);
        for (Intent target : new Intent[] {first, (Intent) rest[0]}) {
            assertEquals(target.getComponent().getPackageName().equals("com.facebook.katana")
                    ? "https://photoshare.example" : "カフェの写真をシェアしよう！CafeSnap\nhttps://photoshare.example",
                    target.getStringExtra(Intent.EXTRA_TEXT));
        }

        String[] paths = {"/rules", "/privacy", "/legal"};
        String[] titles = {"利用規約", "プライバシーポリシー", "特定商取引法に基づく表記"};
        for (int i = 0; i < 3; i++) {
            list.performItemClick(list.getChildAt(2 + i), 2 + i, 2 + i);
            StaticWebViewActivity web = Robolectric.buildActivity(StaticWebViewActivity.class, next(about)).setup().get();
            assertEquals(titles[i], web.getTitle().toString());
            assertEquals(API.webBaseUrl() + paths[i], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        }

        list.performItemClick(list.getChildAt(5), 5, 5);
        LicenseInfoActivity licenses = Robolectric.buildActivity(LicenseInfoActivity.class, next(about)).setup().get();
        assertEquals("file:///android_asset/licenses.html",
                shadowOf((WebView) licenses.findViewById(R.id.webview_licenses)).getLastLoadedUrl());
        try (InputStream in = licenses.getAssets().open("licenses.html")) {
            assertTrue(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().contains("Volley"));
        }
    }

    @Test
    public void staticPageThatFailsToLoadSaysSo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StaticWebViewActivity.class)
                .putExtra("page.title", "利用規約").putExtra("static.url", API.webBaseUrl() + "/rules");
        StaticWebViewActivity activity = Robolectric.buildActivity(StaticWebViewActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", API.webBaseUrl() + "/rules");
        assertEquals("ページの読み込みに失敗しました。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerContactOpensAMailToSupport() {
        RootActivity root = launch();
        drawer(root, R.id.drawer_contact);
        Intent mail = next(root);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        assertEquals("【CafeSnap】お問い合わせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void drawerShopOpensTheShopInABrowser() {
        RootActivity root = launch();
        drawer(root, R.id.drawer_shop);
        Intent shop = next(root);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example/", shop.getDataString());
    }

    /** The host installs a newer version over the one last run. */
    private static void upgradeFrom(int lastRunVersion) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 387;
        SharedPreferences version = RuntimeEnvironment.getApplication().getSharedPreferences("version", 0);
        version.edit().putInt("version.code", lastRunVersion).commit();
    }

    private static Dialog reviewDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void reviewRequestAfterAnUpgradeOffersStoreReviewMailAndLater() {
        upgradeFrom(386);
        RootActivity root = launch();
        reviewDialog().findViewById(R.id.btn_review).performClick();
        assertEquals("market://details?id=jp.co.zennoro.cafesnap", next(root).getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        upgradeFrom(386);
        drawer(root, R.id.drawer_home);
        reviewDialog().findViewById(R.id.btn_bug_report).performClick();
        Intent mail = next(root);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());

        upgradeFrom(386);
        drawer(root, R.id.drawer_home);
        Dialog dialog = reviewDialog();
        dialog.findViewById(R.id.btn_later).performClick();
        assertFalse(dialog.isShowing());
        assertNull(next(root));
    }

    @Test
    public void noReviewRequestWithoutAnUpgrade() {
        upgradeFrom(387);
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void recruitingBannersOpenTheRecruitPageInACustomTab() {
        RootActivity root = launch();
        View header = ((NavigationView) root.findViewById(R.id.navigation_view)).getHeaderView(0);
        header.findViewById(R.id.recruiting_banner).performClick();
        assertCustomTab("https://photoshare.example/recruit", next(root));

        drawer(root, R.id.drawer_search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next(root)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        search.findViewById(R.id.recruiting_banner).performClick();
        assertCustomTab("https://photoshare.example/recruit", next(search));

        // Cafe 2 recruits on its own page, cafe 3 on the default one; cafe 1 shows no banner.
        String[] pages = {null, "https://soranoiro.example/recruit", "https://photoshare.example/recruit"};
        for (int cafeId = 1; cafeId <= 3; cafeId++) {
            Intent intent = new Intent(root, StoreDetailActivity.class).putExtra("cafe.id", cafeId);
            StoreDetailActivity store = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
            waitFor(() -> store.findViewById(R.id.recruiting_banner) != null);
            View banner = store.findViewById(R.id.recruiting_banner);
            if (pages[cafeId - 1] == null) {
                assertEquals(View.GONE, banner.getVisibility());
            } else {
                assertEquals(View.VISIBLE, banner.getVisibility());
                banner.performClick();
                assertCustomTab(pages[cafeId - 1], next(store));
            }
        }
    }
}
