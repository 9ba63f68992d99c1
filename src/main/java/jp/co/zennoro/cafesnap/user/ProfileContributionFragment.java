/*
 * Shows a user's posts in a grid and fetches posts in three ways: a first page when the view is
 * created, further pages when the grid is scrolled to its last item, and a fresh first page on
 * swipe-to-refresh. The target user comes from the "other.user.id" intent extra, or else is the
 * logged-in user; with neither, nothing is requested. Each later page is requested with the id of
 * the last post received so far, which is kept in lastContributionId. All three request paths
 * share the loading flag and the class-name tag that onDestroyView cancels by.
 */
package jp.co.zennoro.cafesnap.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.profile.ProfileContributionListActivity;
import jp.co.zennoro.cafesnap.request.ContributionsRequest;
import jp.co.zennoro.cafesnap.api.ContributionListPage;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.adapter.ContributionGridAdapter;
import jp.co.zennoro.cafesnap.view.decoration.SpacingItemDecoration;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class ProfileContributionFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ContributionGridAdapter.OnItemClickListener {
    private RecyclerView contributionList;
    private SwipeRefreshLayout refreshLayout;
    private ContentLoadingProgressBar progressBar;
    private ContributionGridAdapter adapter;
    private String userId;
    /**
     * The paging cursor: it is set from the last post of the first page, of a refresh, or of any
     * later page that is not empty.
     */
    private String lastContributionId;
    /**
     * True from queueing until a callback clears it; onDestroyView also clears it, because Volley
     * delivers no callback for cancelled requests.
     */
    private boolean loading = false;

    private void loadContributions() {
        // The initial load runs once per fragment instance; when an adapter survives from an
        // earlier view, onViewCreated reattaches it instead.
        if (adapter != null || loading) {
            return;
        }
        userId = getTargetUserId();
        if (userId == null) {
            return;
        }

        // A null cursor asks for the first page.
        Request<JSONObject> request = new ContributionsRequest(userId, null,
                new Response.Listener<ContributionListPage>() {
                    @Override
                    public void onResponse(ContributionListPage response) {
                        final List<Contribution> contributions = response.getContributions();
                        // With posts, the adapter is attached only when the progress bar's
                        // fade-out ends, so the grid appears after the bar. With none, the bar is
                        // hidden and adapter stays null.
                        if (contributions.size() > 0) {
                            //progressBarアニメーション
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_progressbar_fadeout);
                            anim.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    lastContributionId = Integer.toString(contributions
                                            .get(contributions.size() - 1).getContributionId());
                                    adapter = new ContributionGridAdapter(getActivity(), contributions);
                                    adapter.setOnItemClickListener(ProfileContributionFragment.this);
                                    contributionList.setAdapter(adapter);
                                    loading = false;
                                    progressBar.hide();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            progressBar.startAnimation(anim);
                        }else{
                            loading = false;
                            progressBar.hide();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorDialog(error);
                loading = false;
                progressBar.hide();
            }
        });
        request.setTag(ProfileContributionFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        loading = true;
    }

    /**
     * The intent extra takes priority over the logged-in user, so the same fragment shows either
     * another user's posts or the viewer's own.
     */
    private String getTargetUserId() {
        LoginStore.LoginUser user = LoginStore.getLoginUser(getActivity());
        if (getActivity().getIntent().hasExtra("other.user.id")) {
            return getActivity().getIntent().getStringExtra("other.user.id");
        }else if (user != null) {
            return user.getUserId();
        }else {
            return null;
        }
    }

    private void showErrorDialog(VolleyError error) {
        ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(
                "投稿を取得できませんでした", error);
        errorDialog.showIn(getActivity().getSupportFragmentManager());
    }

    /**
     * Opens the list screen at the tapped post, passing the resolved userId and the post's id;
     * adapter is set here because taps come from an attached adapter.
     */
    @Override
    public void onItemClick(final int position) {
        Intent intent = new Intent(getActivity(), ProfileContributionListActivity.class);
        intent.putExtra("other.user.id", userId);
        intent.putExtra("contribution.id", adapter.getItem(position).getContributionId());
        startActivityForResult(intent, 1011);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_grid, container, false);
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.VISIBLE);
        contributionList = (RecyclerView) view.findViewById(R.id.list_profile_contributions);
        // The span count is read from an integer resource.
        GridLayoutManager lm = new GridLayoutManager(
                getActivity(), getResources().getInteger(R.integer.profile_contribution_grid_rows));
        contributionList.setLayoutManager(lm);
        contributionList.addItemDecoration(new SpacingItemDecoration(getActivity()));
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        // Without a target user the view is returned with the progress bar still visible, no
        // scroll listener and no request.
        userId = getTargetUserId();
        if (userId == null) {
            return view;
        }

        /**
         * スクロール監視
         */
        contributionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward scrolls never trigger paging.
                if(dy < 0) {
                    return;
                }
                // 下スクロール
                // スクロール可能な child の個数
                final int visibleItemCount = recyclerView.getChildCount();

                // Continues only when the first visible position plus the laid-out child count
                // reaches the item count, which happens when the last item is on screen. For
                // example, 30 items with the first visible at 18 and 12 children gives 30.
                if (recyclerView.getLayoutManager().getItemCount()
                        != ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition()
                        + visibleItemCount) {
                    return;
                }
                if (loading) {
                    return;
                }

                final ContributionGridAdapter pagingAdapter = adapter;
                // lastContributionId asks for the posts after the last one already shown.
                Request<JSONObject> request = new ContributionsRequest(userId, lastContributionId,
                        new Response.Listener<ContributionListPage>() {
                            @Override
                            public void onResponse(ContributionListPage response) {
                                // A refresh replaced the adapter meanwhile, so this page is stale.
                                if (adapter != pagingAdapter) {
                                    return;
                                }
                                List<Contribution> newItems = response.getContributions();
                                int oldSize = adapter.getItemCount();

                                // Items are appended even when the page is empty. oldSize, the
                                // count before the append, is the first inserted position, so 24
                                // shown plus 12 new inserts positions 24 to 35.
                                adapter.addAll(newItems);
                                // An empty page leaves loading true. Scrolling then sends no
                                // further request until an error, a refresh that returns posts, or
                                // onDestroyView clears the flag.
                                if (newItems.size() > 0) {
                                    lastContributionId = Integer.toString(newItems
                                            .get(newItems.size() - 1).getContributionId());
                                    loading = false;

                                    adapter.notifyItemRangeInserted( oldSize, newItems.size());
                                    //grid部分更新できるらしい
                                    CafeSnapApplication.trackEvent("ページング", null);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showErrorDialog(error);
                        loading = false;
                    }
                });
                request.setTag(ProfileContributionFragment.class.getName());
                CafeSnapApplication.getRequestQueue().add(request);
                loading = true;
            }
        });

        loadContributions();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending responses would touch this view, so they are dropped, and loading is reset
        // because their callbacks will not run.
        CafeSnapApplication.getRequestQueue().cancelAll(ProfileContributionFragment.class.getName());
        loading = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the fragment outlives its view, the kept adapter is reattached to the new
        // RecyclerView and the bar is hidden instead of reloading.
        if (adapter != null && contributionList != null) {
            progressBar.hide();
            contributionList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        CafeSnapApplication.trackEvent("ページ更新", "");
        // A refresh always requests the first page, whatever loading holds. It replaces the
        // adapter only when posts come back, so an empty result keeps the current grid.
        Request<JSONObject> request = new ContributionsRequest(userId, null,
                new Response.Listener<ContributionListPage>() {
                    @Override
                    public void onResponse(ContributionListPage response) {
                        // The spinner is stopped before the result is checked, so it also stops on
                        // empty results.
                        refreshLayout.setRefreshing(false);
                        final List<Contribution> contributions = response.getContributions();
                        if (contributions.size() > 0) {
                            lastContributionId = Integer.toString(contributions
                                    .get(contributions.size() - 1).getContributionId());
                            adapter = new ContributionGridAdapter(getActivity(), contributions);
                            adapter.setOnItemClickListener(ProfileContributionFragment.this);
                            contributionList.setAdapter(adapter);
                            loading = false;
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                showErrorDialog(error);
                loading = false;
            }
        });
        request.setTag(ProfileContributionFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
        loading = true;
    }
}
