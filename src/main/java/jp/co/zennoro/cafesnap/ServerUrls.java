package jp.co.zennoro.cafesnap;

public class ServerUrls {
    public static String getApiBaseUrl() {
        return "https://api.photoshare.example/v2";
    }

    /**
     * No trailing slash, so callers append paths that start with "/".
     */
    public static String getWebBaseUrl() {
        return "https://photoshare.example";
    }
}
