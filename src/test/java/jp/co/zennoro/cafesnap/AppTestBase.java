package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.StartupActivity;

import jp.co.zennoro.cafesnap.stubapi.ApiServer;
import jp.co.zennoro.cafesnap.util.LoginStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the API replacement once per test JVM and points the app at it before any request class
 * loads (ApiRequest reads its base URL once). Tests share its state, so each works on its own data.
 */
public abstract class AppTestBase {

    protected static final ApiServer API = ApiServer.start(0);

    static {
        System.setProperty("cafesnap.api.url", API.apiBaseUrl());
        System.setProperty("cafesnap.web.url", API.webBaseUrl());
    }

    /** The host's part: Robolectric does not install the manifest's content providers itself. */
    @Before
    public void installProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class, "jp.co.zennoro.cafesnap.com.squareup.picasso");
    }

    /**
     * The app's process ends with the test; its request queue would otherwise go on delivering
     * replies of this test into the next one.
     */
    @After
    public void stopRequestQueue() {
        CafeSnapApplication.getRequestQueue().cancelAll(request -> true);
        CafeSnapApplication.getRequestQueue().stop();
    }

    /** Runs the main looper, where Volley posts its replies, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Does the step (e.g. a scroll to a list's end) again and again while the main looper runs for that long. */
    protected static void keepDoing(Runnable step, long millis) {
        long until = System.currentTimeMillis() + millis;
        waitFor(() -> {
            step.run();
            return System.currentTimeMillis() > until;
        });
    }

    /**
     * Signs in as a seed user of the API replacement (ids 1-6, tokens "token-<id>") through the
     * app's own store, for jobs whose subject is not the sign-in itself.
     */
    protected static void loginAs(int userId, String nickname) {
        LoginStore.LoginUser user = new LoginStore.LoginUser();
        user.setUserId(String.valueOf(userId));
        user.setAccessToken("token-" + userId);
        user.setUserName(nickname);
        LoginStore.saveLoginUser(RuntimeEnvironment.getApplication(), user);
    }

    /**
     * A call straight to the API replacement, for the data a test starts from: a GET without form
     * fields, else a multipart POST (a "picture" field goes as a file).
     */
    protected static JSONObject api(String path, String... form) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append("--test\r\nContent-Disposition: form-data; name=\"").append(form[i])
                    .append(form[i].equals("picture") ? "\"; filename=\"a.jpg" : "").append("\"\r\n\r\n").append(form[i + 1]).append("\r\n");
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(API.apiBaseUrl() + path).openConnection();
            if (form.length > 0) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=test");
                c.getOutputStream().write((body + "--test--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in through the API as a user made for this test (a fresh LINE session), with no seed data. */
    protected static LoginStore.LoginUser signInNewUser(String key) {
        JSONObject reply = api("/auth/line", "access_token", key + System.nanoTime());
        LoginStore.LoginUser user = new LoginStore.LoginUser();
        user.setUserId(reply.optString("userID"));
        user.setAccessToken(reply.optString("token"));
        user.setUserName(key);
        LoginStore.saveLoginUser(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    /** Starts the app from its launcher activity, lets the logo fade end and follows it. */
    protected static RootActivity launch() {
        Robolectric.buildActivity(StartupActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RootActivity root = Robolectric.buildActivity(RootActivity.class, next).setup().get();
        root.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return root;
    }

    /** The texts of the shown TextViews under view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collectTexts(view, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
