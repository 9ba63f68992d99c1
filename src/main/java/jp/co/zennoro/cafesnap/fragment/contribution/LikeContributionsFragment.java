/*
 * Shows the contributions the logged-in user has liked in a ListView, fetched through
 * LikedContributionsRequest. onCreateView sends the first request with no cursor, then onScroll
 * fetches further pages using the like id of the last loaded item as the cursor. The total, lastId
 * and loading fields connect these calls: total ends the paging, lastId carries the cursor, and
 * loading stops overlapping requests. onActivityResult writes edited comment and hash tags back
 * into a row, and onClick animates the like button's activated state.
 */
package jp.co.zennoro.cafesnap.fragment.contribution;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.ContributionPage;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.request.LikedContributionsRequest;
import jp.co.zennoro.cafesnap.fragment.ErrorCallback;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.adapter.ContributionListAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * いいね！している投稿一覧を表示するフラグメント .
 */
public class LikeContributionsFragment extends Fragment implements AbsListView.OnScrollListener, ErrorCallback, View.OnClickListener {
    /**
     * adapter stays null until the first response arrives, and onScroll checks for that before
     * paging.
     */
    private ContributionListAdapter adapter;
    private ImageButton likeButton;
    private int total;
    /**
     * Cursor for the next page, holding the like id of the last loaded contribution rather than
     * its contribution id.
     */
    private int lastId;
    private boolean loading;

    private ListView listView;
    private LinearLayout emptyView;

    @Override
    public void onError(VolleyError error) {
        // Error callback given to ContributionListAdapter, showing a communication-failure dialog
        // in the host activity.
        ErrorDialogFragment.newInstance("通信に失敗しました", error).showIn(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK results are applied; the row index defaults to 0 when the intent
            // lacks it.
            int position = data.getIntExtra("edit.contribution.index", 0);
            Contribution contribution = adapter.getItem(position);
            contribution.setComment(data.getStringExtra("edit.contribution.message"));
            contribution.setHashTags((List) data.getSerializableExtra("edit.contribution.hash.tags"));
            // The edited comment and hash tags are set on the existing item, and then the item is
            // put back at the same position.
            adapter.replaceItem(contribution, position);
        }
    }

    @Override
    public void onClick(final View view) {

        //TODO LikeContributionsFragmentでのいいね処理実装
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_like_activation);
        // The like state only changes in the view; no request is sent from this handler.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Clicks are blocked while the animation runs and re-enabled when it ends, so each
                // tap flips the activated state once.
                view.setClickable(false);
                view.setActivated(!view.isActivated());
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(anim);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_like_contributions, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setOnScrollListener(this);
        likeButton = (ImageButton) view.findViewById(R.id.btn_like);
        likeButton.setOnClickListener(this);
        emptyView = (LinearLayout) view.findViewById(R.id.layout_empty);
        // The null cursor asks for the first page; later pages pass lastId as a string.
        Request<JSONObject> request = new LikedContributionsRequest(LoginStore.getLoginUser(getContext()).getUserId(),
                null,
                new Response.Listener<ContributionPage>() {
                    @Override
                    public void onResponse(ContributionPage contributionPage) {
                        List<Contribution> contributions = contributionPage.getContributions();
                        total = contributionPage.getTotal();
                        // lastId is only read from the last item when the total is non-zero; with
                        // zero total the empty layout is attached as the list's empty view.
                        if (total != 0) {
                            lastId = contributions.get(contributions.size() - 1).getLikeId(); //注意 likeId
                        } else {
                            listView.setEmptyView(emptyView);
                        }
                        adapter = new ContributionListAdapter(getContext(), contributions, LikeContributionsFragment.this);
                        listView.setAdapter(adapter);
                        loading = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorDialogFragment.newInstance("投稿を取得できませんでした", error).showIn(getActivity().getSupportFragmentManager());
                        loading = false;
                    }
                });
        // Requests are tagged with the class name rather than the instance, so onDetach cancels
        // every pending request carrying that tag.
        request.setTag(LikeContributionsFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        loading = true;
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels pending list requests once the fragment leaves its activity, so their callbacks
        // do not reach getActivity afterwards.
        CafeSnapApplication.getRequestQueue().cancelAll(LikeContributionsFragment.class.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_like_contributions, getActivity());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Returns unless fewer than 5 rows remain below the visible ones. For example, with 30
        // items and 6 visible rows, starting at row 15 returns (30 ≥ 26), while starting at row 20
        // goes on (30 < 31).
        if (totalItemCount >= firstVisibleItem + visibleItemCount + 5) {
            return;
        }
        boolean isDataEnabled = adapter != null;
        if (isDataEnabled) {
            // Paging stops when the adapter holds the server's total, or while a request is still
            // pending.
            if (adapter.getCount() == total) {
                return;
            }
            if (loading) {
                return;
            }
            Request<JSONObject> request = new LikedContributionsRequest(LoginStore.getLoginUser(getContext()).getUserId(),
                    Integer.toString(lastId),
                    new Response.Listener<ContributionPage>() {
                        @Override
                        public void onResponse(ContributionPage contributionPage) {
                            List<Contribution> contributions = contributionPage.getContributions();
                            // New rows are appended to the current adapter and the list is
                            // redrawn, and lastId moves to the newest last item.
                            adapter.addAll(contributions);
                            adapter.notifyDataSetChanged();
                            if (!contributions.isEmpty()) {
                                lastId = contributions.get(contributions.size() - 1).getLikeId();
                            } else {
                                // No more pages, so paging stops at the loaded count.
                                total = adapter.getCount();
                            }
                            loading = false;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ErrorDialogFragment.newInstance("投稿を取得できませんでした", error).showIn(getActivity().getSupportFragmentManager());
                            loading = false;
                        }
                    });
            request.setTag(LikeContributionsFragment.class.getName());
            CafeSnapApplication.getRequestQueue().add(request);
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // ignore
    }
}
