/*
 * Parses a contribution list response into Contribution objects, keeping only each record's ID and
 * image. The constructor does all the work, so a missing or mistyped key throws JSONException and
 * no page object is produced.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.Contribution;

/**
 * 投稿画像一覧
 */
public class ContributionListPage {
    /**
     * Filled once in the constructor; the getter returns this same list.
     */
    private List<Contribution> contributions = new ArrayList<Contribution>();

    public ContributionListPage(JSONObject json) throws JSONException {
        // total は保持しないが、無ければ例外になる
        json.getInt("total");
        JSONArray records = json.getJSONArray("records");

        for (int i = 0; i < records.length(); i++) {
            JSONObject data = records.getJSONObject(i);
            Contribution details = new Contribution();
            // Records here carry the ID under "contributionID", while the nested entries in
            // UserDetailListPage use "id".
            details.setContributionId(data.getInt("contributionID"));
            details.setImage(data.getString("image"));
            contributions.add(details);
        }
    }

    public List<Contribution> getContributions() {
        return contributions;
    }
}
