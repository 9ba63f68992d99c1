/*
 * Covers the drawer's remaining pages and the about screen: the contest web page and how its links
 * are routed, and the about list's guide, share, static pages and licence page. It also covers the
 * contact mail, the shop link, the review dialog shown after an upgrade, and recruiting banners
 * that open in custom tabs. Screens are followed by taking each started intent and building the
 * target activity from it. WebView behaviour is checked through the last URL it loaded and by
 * calling its WebViewClient directly. The review tests fake an upgrade by raising the package's
 * version code and storing an older last-run version.
 */
package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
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
        // 400 ms of main-looper time covers the 300 ms delay with some margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static Intent next(Activity activity) {
        // Each call removes the intent it returns, so the next call moves on to the following
        // start. It returns null when nothing else was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = next(from);
        // Fails unless the next started screen has the expected class, and only then builds and
        // sets it up.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String read(InputStream in) throws Exception {
        try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // stream as one token. An empty stream throws instead of returning an empty string.
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static String loaded(Activity activity, int webView) {
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
    }

    private static void assertCustomTab(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        // A custom-tab intent is a VIEW intent that carries the session extra. Only the presence
        // of the extra is checked, not its value.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void drawerContestShowsTheContestPageWhoseLinksOpenPostsAndCafes() throws Exception {
        RootActivity root = launch();
        drawer(root, R.id.drawer_contest);
        assertEquals("写真コンテスト", root.getSupportActionBar().getTitle().toString());
        WebView web = root.findViewById(R.id.contest_webview);
        assertEquals(API.webBaseUrl() + "/contest", loaded(root, R.id.contest_webview));

        // The host's part: the WebView shows the page and the user taps its first post link.
        Matcher post = Pattern.compile("href=\"(/p/(\\d+))\"").matcher(read(new URL(API.webBaseUrl() + "/contest").openStream()));
        assertTrue(post.find());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A return of true means the app handled the URL itself. Here a /p/<id> link must start
        // the single-post screen.
        assertTrue(client.shouldOverrideUrlLoading(web, API.webBaseUrl() + post.group(1)));
        Intent single = next(root);
        assertEquals(SingleContributionActivity.class.getName(), single.getComponent().getClassName());
        // The extra is read as a Serializable and compared with an Integer, so it must have been
        // put as an int.
        assertEquals(Integer.valueOf(post.group(2)), single.getSerializableExtra("contribution.id"));
        assertTrue(client.shouldOverrideUrlLoading(web, API.webBaseUrl() + "/c/2"));
        assertEquals(2, next(root).getIntExtra("cafe.id", 0));
        // Any other path stays in the WebView, including /contest/p/3, where /p/ is not at the
        // start of the path.
        assertFalse(client.shouldOverrideUrlLoading(web, API.webBaseUrl() + "/rules"));
        assertFalse(client.shouldOverrideUrlLoading(web, API.webBaseUrl() + "/contest/p/3"));
    }

    @Test
    public void contestLinkInAnOfficialNoticeOpensContestActivity() {
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), OfficialInformationActivity.class).putExtra("information.id", 3);
        OfficialInformationActivity notice = Robolectric.buildActivity(OfficialInformationActivity.class, byId).setup().get();
        TextView body = notice.findViewById(R.id.txt_information_body);
        // The notice body loads asynchronously, so its first link is taken only once the body has
        // text.
        waitFor(() -> body.length() > 0);
        ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class)[0].onClick(body);
        Intent link = next(notice);
        assertEquals("cafesnap://contest", link.getDataString());
        // Resolves the custom-scheme link to the activity that declares it. A null result would
        // throw here, so the scheme must be declared.
        ComponentName target = notice.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)
                .activityInfo.getComponentName();

        ContestActivity contest = Robolectric.buildActivity(ContestActivity.class, link.setComponent(target)).setup().get();
        assertEquals(API.webBaseUrl() + "/contest", loaded(contest, R.id.contest_webview));
        // Pressing Back on the contest screen must finish the activity.
        contest.onBackPressed();
        assertTrue(contest.isFinishing());
    }

    @Test
    public void aboutListOpensGuideShareStaticPagesThatReportLoadErrorsAndLicenses() throws Exception {
        RootActivity root = launch();
        drawer(root, R.id.drawer_about);
        AboutActivity about = open(root, AboutActivity.class);
        assertEquals("3.8.7", ((TextView) about.findViewById(R.id.txt_version_name)).getText().toString());
        ListView list = about.findViewById(R.id.list_about);
        // A height spec of 0 is UNSPECIFIED, so the list measures without a limit. Laying it out
        // 4000 px tall then makes all six rows children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, 4000);
        assertEquals("[使い方, このアプリをシェアする, 利用規約, プライバシーポリシー, 特定商取引法に基づく表記, 使用ライブラリ]",
                texts(list).toString());

        // 使い方: five pages; 次へ moves on and reaching the last, blank one closes the guide.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ExplanationActivity guide = open(about, ExplanationActivity.class);
        // Four taps of 次へ move from page 1 to page 5, the last page, and reaching it must finish
        // the guide.
        for (int i = 0; i < 4; i++) {
            guide.findViewById(R.id.btn_next).performClick();
        }
        assertTrue(guide.isFinishing());

        // Share: the host has one share target (a mail app).
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Share");
        // One activity registered for SEND with text/plain gives the share something to resolve
        // to. The app must start a chooser around the send intent.
        shadowOf(about.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(about.getPackageManager()).addIntentFilterForActivity(mail, send);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent chooser = next(about);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text sits on the inner intent carried in the chooser's EXTRA_INTENT.
        assertEquals("カフェの写真をシェアしよう！CafeSnap\nhttps://photoshare.example",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Rows 2, 3 and 4 map in order to these three paths.
        String[] paths = {"/rules", "/privacy", "/legal"};
        for (int i = 0; i < 3; i++) {
            list.performItemClick(list.getChildAt(2 + i), 2 + i, 2 + i);
            StaticWebViewActivity web = open(about, StaticWebViewActivity.class);
            // The web screen's title must equal the text of the row that was tapped.
            assertEquals(texts(list).get(2 + i), web.getTitle().toString());
            assertEquals(API.webBaseUrl() + paths[i], loaded(web, R.id.webview));
            WebView view = web.findViewById(R.id.webview);
            // Calling the client with a host-lookup error must raise the load-failure toast on
            // each of the three pages.
            shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", paths[i]);
            assertEquals("ページの読み込みに失敗しました。", ShadowToast.getTextOfLatestToast());
        }

        list.performItemClick(list.getChildAt(5), 5, 5);
        LicenseInfoActivity licenses = open(about, LicenseInfoActivity.class);
        // The licence page loads from the app's bundled assets, not from the web base URL.
        assertEquals("file:///android_asset/licenses.html", loaded(licenses, R.id.webview_licenses));
        assertTrue(read(licenses.getAssets().open("licenses.html")).contains("Volley"));
    }

    private static void assertSupportMail(Intent mail) {
        // Contact is a SENDTO mailto intent with a fixed subject, shared by the drawer and the
        // review dialog.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        assertEquals("【CafeSnap】お問い合わせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void drawerContactOpensAMailToSupport() {
        RootActivity root = launch();
        drawer(root, R.id.drawer_contact);
        assertSupportMail(next(root));
    }

    @Test
    public void drawerShopOpensTheShopInABrowser() {
        RootActivity root = launch();
        drawer(root, R.id.drawer_shop);
        // Intent has no value equality, so both intents are compared in their toUri(0) form.
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/")).toUri(0), next(root).toUri(0));
    }

    /** The host's part: version 387 is installed over the one last run. */
    private static void upgradeFrom(int lastRunVersion) {
        Application app = RuntimeEnvironment.getApplication();
        // Raises the installed version code on Robolectric's package info and stores the last-run
        // code. commit() writes synchronously, so the next Home screen reads the older value and
        // sees an upgrade.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 387;
        app.getSharedPreferences("version", 0).edit().putInt("version.code", lastRunVersion).commit();
    }

    private static Dialog reviewDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void reviewRequestAfterAnUpgradeOffersStoreReviewMailAndLater() {
        upgradeFrom(386);
        RootActivity root = launch();
        // The review button must open the store listing for the app's package and close the
        // dialog.
        reviewDialog().findViewById(R.id.btn_review).performClick();
        assertEquals("market://details?id=jp.co.zennoro.cafesnap", next(root).getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Each round stores the older version again, so switching to Home raises the dialog once
        // more.
        upgradeFrom(386);
        drawer(root, R.id.drawer_home);
        reviewDialog().findViewById(R.id.btn_bug_report).performClick();
        assertSupportMail(next(root));

        upgradeFrom(386);
        drawer(root, R.id.drawer_home);
        Dialog dialog = reviewDialog();
        dialog.findViewById(R.id.btn_later).performClick();
        assertFalse(dialog.isShowing());
        // The later button only closes the dialog and starts nothing.
        assertNull(next(root));

        // Once the new version has run, Home asks no more.
        drawer(root, R.id.drawer_home);
        // assertSame shows that no new dialog was created on this switch to Home.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // On a device with no store app the review button just closes the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        upgradeFrom(386);
        drawer(root, R.id.drawer_home);
        dialog = reviewDialog();
        dialog.findViewById(R.id.btn_review).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void recruitingBannersOpenTheRecruitPageInACustomTab() {
        RootActivity root = launch();
        ((NavigationView) root.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(R.id.recruiting_banner).performClick();
        assertCustomTab("https://photoshare.example/recruit", next(root));

        drawer(root, R.id.drawer_search);
        SearchActivity search = open(root, SearchActivity.class);
        // Idling lets the search screen bind its banner before the click.
        shadowOf(Looper.getMainLooper()).idle();
        search.findViewById(R.id.recruiting_banner).performClick();
        assertCustomTab("https://photoshare.example/recruit", next(search));

        // Cafe 2 recruits on its own page, cafe 3 on the default one.
        String[] pages = {"https://soranoiro.example/recruit", "https://photoshare.example/recruit"};
        // pages[cafeId - 2] maps cafe 2 to index 0 and cafe 3 to index 1.
        for (int cafeId = 2; cafeId <= 3; cafeId++) {
            Intent intent = new Intent(root, StoreDetailActivity.class).putExtra("cafe.id", cafeId);
            StoreDetailActivity store = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
            // The banner exists only once the cafe details have loaded, so the test waits for the
            // view before reading it.
            waitFor(() -> store.findViewById(R.id.recruiting_banner) != null);
            View banner = store.findViewById(R.id.recruiting_banner);
            assertEquals(View.VISIBLE, banner.getVisibility());
            banner.performClick();
            assertCustomTab(pages[cafeId - 2], next(store));
        }
    }
}
