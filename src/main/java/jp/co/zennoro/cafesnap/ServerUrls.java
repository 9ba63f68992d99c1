/*
 * Supplies the API and web base URLs. Each one can be overridden through a JVM system property and
 * otherwise falls back to a built-in default.
 */
package jp.co.zennoro.cafesnap;

public class ServerUrls {
    public static String getApiBaseUrl() {
        return System.getProperty("cafesnap.api.url", "https://api.photoshare.example/v2");
    }

    public static String getWebBaseUrl() {
        return System.getProperty("cafesnap.web.url", "https://photoshare.example");
    }
}
