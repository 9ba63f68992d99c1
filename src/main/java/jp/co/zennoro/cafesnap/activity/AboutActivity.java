/*
 * Shows the about screen: a menu list read from a string array resource and a fixed version label.
 * Tapping an entry dispatches by list position to one of several targets: the usage guide, a share
 * chooser, three static web pages, or the library license screen. Each web page receives the
 * tapped row's text as its title, along with one of three URLs built from the web base URL. A
 * screen view is logged on every resume.
 */
package jp.co.zennoro.cafesnap.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.ServerUrls;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;

/**
 * 情報・規約ページ画面Activity
 */
public class AboutActivity extends BasePermissionActivity implements android.widget.AdapterView.OnItemClickListener {
    /**
     * These URLs are built once, when the class loads, so a change to the system property made
     * after that is not picked up.
     */
    private static final String RULES_URL = ServerUrls.getWebBaseUrl() + "/rules";
    private static final String PRIVACY_URL = ServerUrls.getWebBaseUrl() + "/privacy";
    private static final String LEGAL_URL = ServerUrls.getWebBaseUrl() + "/legal";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ListView aboutList = (ListView) findViewById(R.id.list_about);

        // リストアダプタの生成
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                R.layout.list_item_about,
                getResources().getStringArray(R.array.about_menus));

        aboutList.setAdapter(adapter);
        aboutList.setOnItemClickListener(this);

        TextView txtVersionName = (TextView) findViewById(R.id.txt_version_name);
        txtVersionName.setText("3.8.7");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's visible label is read here and passed on as the web page title.
        TextView txtListItem = view.findViewById(android.R.id.text1);
        // Positions must follow the order of the about_menus array. Any position above 5 falls
        // through and does nothing.
        switch (position) {
            case 0:
                // 使い方
                startActivity(new Intent(this, ExplanationActivity.class));
                break;
            case 1:
                // Catch Copy & URL
                shareApp();
                break;
            case 2:
                // 利用規約
                Intent webIntent = new Intent(this, StaticWebViewActivity.class);
                webIntent.putExtra("page.title", txtListItem.getText());
                webIntent.putExtra("static.url", RULES_URL);

                startActivity(webIntent);
                break;
            case 3:
                // プライバシーポリシー
                Intent privacyIntent = new Intent(this, StaticWebViewActivity.class);
                privacyIntent.putExtra("page.title", txtListItem.getText());
                privacyIntent.putExtra("static.url", PRIVACY_URL);

                startActivity(privacyIntent);
                break;
            case 4:
                // 特定商取引法
                Intent legalIntent = new Intent(this, StaticWebViewActivity.class);
                legalIntent.putExtra("page.title", txtListItem.getText());
                legalIntent.putExtra("static.url", LEGAL_URL);

                startActivity(legalIntent);
                break;
            case 5:
                // 使用ライブラリ
                startActivity(new Intent(this, LicenseInfoActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 「Catch Copy & URL」処理
     */
    private void shareApp() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // インテントの取得
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(sendIntent, 0);
        // If no activity handles a plain-text ACTION_SEND, the method returns without showing
        // anything.
        if (!resInfo.isEmpty()) {
            List<Intent> targetIntents = new ArrayList<>();
            for (ResolveInfo info : resInfo) {
                // Each target gets its own copy of the base intent, so the extras set for one app
                // do not leak into another.
                Intent targetIntent = (Intent) sendIntent.clone();
                // The package named here receives only the homepage URL. Every other app receives
                // the catch copy and the URL, separated by a newline.
                if (info.activityInfo.packageName.toLowerCase().equals("com.facebook.katana")) {
                    targetIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            getString(R.string.homepage_url));
                } else {
                    targetIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            getString(R.string.catch_copy) + "\n" + getString(R.string.homepage_url));
                }

                // Setting the class name pins each intent to exactly one resolved activity.
                targetIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                targetIntents.add(targetIntent);
            }
            // The first target becomes the chooser's main intent, and the remaining targets are
            // passed as EXTRA_INITIAL_INTENTS, so each resolved activity is listed once. remove(0)
            // cannot fail here because the list is known to be non-empty.
            Intent chooserIntent = Intent.createChooser(targetIntents.remove(0), "選択");
            chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    targetIntents.toArray(new Parcelable[0]));
            startActivity(chooserIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_about, this);
    }
}
