package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.LinkBanner;

/**
 * 最新記事一覧
 */
public class Article {
    private List<LinkBanner> articles = new ArrayList<>();

    /**
     * records is required, as in the other list replies. Each entry becomes a LinkBanner.
     */
    public Article(JSONObject json) throws JSONException {
        JSONArray jsonRecords = json.getJSONArray("records");
        for (int i = 0; i < jsonRecords.length(); i++) {
            articles.add(new LinkBanner(jsonRecords.getJSONObject(i)));
        }
    }

    public List<LinkBanner> getArticles() {
        return articles;
    }
}
