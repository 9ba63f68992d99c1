package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import jp.co.zennoro.cafesnap.stubapi.ApiServer;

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
}
