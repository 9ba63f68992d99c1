/*
 * Sets up process-wide services at startup. It builds the Volley request queue and an image loader
 * over it, keeps the application context in a static field, and initializes Twitter and the
 * notification channel. The static getters rebuild the queue or loader lazily if they are still
 * null, using that stored context. That fallback therefore depends on onCreate having set
 * appContext first. trackEvent forwards analytics events with the same context.
 */
package jp.co.zennoro.cafesnap;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.multidex.MultiDex;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import jp.co.zennoro.cafesnap.network.ApacheHttpStack;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.DeviceTokenManager;

public final class CafeSnapApplication extends Application {

    /**
     * Image Loaderクラス
     */
    private static ImageLoader imageLoader;

    /**
     * HTTPリクエストキュー
     */
    private static RequestQueue requestQueue;

    /**
     * コンテキスト
     */
    private static Context appContext;

    public static class BitmapCache implements ImageLoader.ImageCache {
        private LruCache<String, Bitmap> cache;

        public BitmapCache() {
            // maxMemory is in bytes, so dividing by 1024 gives the heap limit in KB. The cache
            // gets one eighth of it. For example, a 256 MB heap gives 262144 KB, which yields a
            // 32768 KB cache limit.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
            cache = new LruCache<String, Bitmap>(cacheSize / 8) {
                @Override
                protected int sizeOf(final String key, final Bitmap bitmap) {
                    // The size is measured in KB so that it uses the same unit as the cache limit
                    // set above.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public Bitmap getBitmap(String url) {
            return this.cache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            this.cache.put(url, bitmap);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex.install runs in attachBaseContext, before onCreate, so that classes from
        // secondary dex files can be loaded during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // リクエストキューの生成
        requestQueue = Volley.newRequestQueue(getApplicationContext(), new ApacheHttpStack(getApplicationContext()));

        // ImageLoaderの初期化
        imageLoader = new ImageLoader(requestQueue, new BitmapCache());

        // コンテキストの設定
        CafeSnapApplication.appContext = getApplicationContext();

        // 初期化(一度だけ呼ばれるようにする)
        TwitterConfig.Builder twitterConfigBuilder = new TwitterConfig.Builder(this);
        TwitterConfig twitterConfig = twitterConfigBuilder
                .twitterAuthConfig(new TwitterAuthConfig(
                        getString(R.string.twitter_api_key),
                        getString(R.string.twitter_api_secret)))
                .build();
        // Twitter is initialized here, once per process, with the key and secret read from string
        // resources.
        Twitter.initialize(twitterConfig);
        DeviceTokenManager.createNotificationChannel(this);
    }

    /**
     * ImageLoaderインスタンス
     *
     * @return ImageLoader
     */
    public static ImageLoader getImageLoader() {
        // Fallback for when no loader exists yet. It builds the loader over the shared queue
        // through getRequestQueue.
        if (null == imageLoader) {
            imageLoader = new ImageLoader(getRequestQueue(),
                    new BitmapCache());
        }

        return imageLoader;
    }

    /**
     * リクエストキューの取得
     *
     * @return リクエストキュー
     */
    public static RequestQueue getRequestQueue() {
        // The lazy path uses the static appContext, so it only works after onCreate has stored
        // that context.
        if (null == requestQueue) {

            // リクエストキューの生成
            requestQueue = Volley.newRequestQueue(CafeSnapApplication.appContext, new ApacheHttpStack(CafeSnapApplication.appContext));
        }

        return requestQueue;
    }

    /**
     * イベントログを記録
     *
     * @param category カテゴリ
     * @param label    ラベル
     */
    public static void trackEvent(String category, String label) {
        AnalyticsLogger.logEvent(category, label, appContext);
    }
}
