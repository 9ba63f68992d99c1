package jp.co.zennoro.cafesnap.fragment2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.ContributionList;
import jp.co.zennoro.cafesnap.fragment.LazyLoadFragment;
import jp.co.zennoro.cafesnap.request.ContributionRankingRequest;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.LikeRankingHeaderView;
import jp.co.zennoro.cafesnap.view.adapter.RankingAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;
import jp.co.zennoro.cafesnap.view.decoration.DividerItemDecoration;

import org.json.JSONObject;

/**
 * Ranking tab. The ranking is requested only when the tab first becomes visible, through
 * onBecomeVisible, not when the view is created.
 */
public class LikeRankingFragment extends LazyLoadFragment {

    public static LikeRankingFragment newInstance() {
        LikeRankingFragment fragment = new LikeRankingFragment();
        return fragment;
    }

    private ContentLoadingProgressBar progressBar;
    private RecyclerView recyclerView;
    private RankingAdapter adapter;
    private Request<JSONObject> rankingRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_like_ranking, container, false);
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progressbar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_contributions);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setHasFixedSize(true);

        LikeRankingHeaderView headerView = new LikeRankingHeaderView(getContext());
        headerView.attachTo(recyclerView);
        if (adapter != null) {
            progressBar.hide();
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (rankingRequest != null) {
            rankingRequest.cancel();
            rankingRequest = null;
        }
        super.onDestroyView();
    }

    private void showError(String message, VolleyError error) {
        Logger.logError("ERROR: " + error.getMessage());
        ErrorDialogFragment.newInstance(message, error).showIn(getFragmentManager());
    }

    @Override
    protected void onBecomeVisible() {
        // A non-null adapter means a response already arrived, so later visibility changes reuse
        // it. The error callback leaves adapter null, so the request is sent again the next time
        // the tab becomes visible.
        if (adapter != null) return;

        Request<JSONObject> request = new ContributionRankingRequest(new Response.Listener<ContributionList>() {
            @Override
            public void onResponse(ContributionList response) {
                // Both callbacks call hide() on progressBar first, whatever the outcome.
                progressBar.hide();
                adapter = new RankingAdapter(getActivity(), response.getRecords());
                recyclerView.setAdapter(adapter);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.hide();
                showError("投稿が取得できませんでした", error);
            }
        });
        request.setTag(LikeRankingFragment.class.getName());
        if (rankingRequest != null) rankingRequest.cancel();
        rankingRequest = request;
        CafeSnapApplication.getRequestQueue().add(request);
    }

    public void scrollToTop() {
        // Nothing to scroll before the first response, or when getItemCount() returns 0.
        if (adapter == null  || adapter.getItemCount() == 0) return;
        recyclerView.scrollToPosition(0);
    }
}
