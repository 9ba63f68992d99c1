/*
 * Shows the users passed in the "recommend.users" extra as a grid through LikeUserAdapter under a
 * fixed heading, and opens ProfileActivity for the tapped user. A screen view is logged on each
 * resume.
 */
package jp.co.zennoro.cafesnap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.List;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.api.model.UserInfo;
import jp.co.zennoro.cafesnap.api.model.UserSummary;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.view.adapter.LikeUserAdapter;

public class RecommendFavoriteVisitedActivity extends BasePermissionActivity implements AdapterView.OnItemClickListener {

    private GridView gridView;

    private LikeUserAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recommend_favorite_visited);

        gridView = (GridView) findViewById(R.id.grid_favorite_visited_list);
        gridView.setOnItemClickListener(this);

        // Raw List cast from the serializable extra; clicks cast items to UserSummary, so the list
        // must hold UserSummary objects or a ClassCastException follows.
        List recommendUsers = (List) getIntent().getSerializableExtra("recommend.users");
        adapter = new LikeUserAdapter(this, recommendUsers, "来店したユーザ一覧");

        gridView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        UserInfo item = (UserSummary) parent.getAdapter().getItem(position);

        String usrId = item.getUserId();
        String title = item.getNickname();

        Intent intent = new Intent(RecommendFavoriteVisitedActivity.this, ProfileActivity.class);
        // ProfileActivity receives the tapped user's ID and nickname under the other.user keys.
        intent.putExtra("other.user.id", usrId);
        intent.putExtra("other.user.name", title);
        startActivity(intent);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Runs on every resume, including each return from a profile, so every return logs the
        // screen again.
        AnalyticsLogger.trackScreen(R.string.screen_recommend_favorite_visited, this);
    }
}
