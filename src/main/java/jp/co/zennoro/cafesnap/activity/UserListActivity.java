/*
 * Lists the users passed in the "user.list" extra in a vertical RecyclerView with dividers through
 * SuggestedUserAdapter, titled with the "user.list.title" extra.
 */
package jp.co.zennoro.cafesnap.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.view.adapter.SuggestedUserAdapter;
import jp.co.zennoro.cafesnap.view.decoration.DividerItemDecoration;

/**
 * ユーザ一覧表示アクティビティ.
 */
public class UserListActivity extends BasePermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_list);

        // Raw ArrayList cast from the serializable extra; a missing extra gives null, which goes
        // straight to the adapter.
        ArrayList users = (ArrayList) getIntent().getSerializableExtra("user.list");
        String title = getIntent().getStringExtra("user.list.title");
        setTitle(title);

        SuggestedUserAdapter adapter = new SuggestedUserAdapter(this, users);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_user_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        // Declares that item changes never change the RecyclerView's own size, so it can skip
        // remeasuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Only calls super; there is no extra cleanup.
        super.onDestroy();
    }
}
