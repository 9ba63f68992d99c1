/*
 * Feeds a RecyclerView with a feed's contributions and, in portrait mode, splices null
 * placeholders in at positions 1 and 5 so that user-recommendation rows appear there, or empty
 * rows when there are no users to show. getItemViewType decides each row's kind. At position 5 it
 * also picks one non-empty user group at random and stores it in currentUsers and sectionType,
 * which onBindViewHolder then reads; RecyclerView asks for the type before it binds the row. The
 * view holders report taps back to this class. A like tap sends a network request whose reply
 * updates the button, the count text and the model, while other taps record a tracking event and
 * start another activity.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.CommentActivity;
import jp.co.zennoro.cafesnap.activity.LikeUsersActivity;
import jp.co.zennoro.cafesnap.activity.UserListActivity;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.hashtag.HashTagFilteredGridContributionsActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.api.SearchResponse;
import jp.co.zennoro.cafesnap.api.model.CafeComment;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.api.model.Contributor;
import jp.co.zennoro.cafesnap.api.model.UserProfile;
import jp.co.zennoro.cafesnap.request.ContributionLikeRequest;
import jp.co.zennoro.cafesnap.fragment.ErrorCallback;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.ContributionCommentTextView;
import jp.co.zennoro.cafesnap.view.adapter.holder.ContributionViewHolder;
import jp.co.zennoro.cafesnap.view.adapter.holder.EmptyViewHolder;
import jp.co.zennoro.cafesnap.view.adapter.holder.UserRecommendationViewHolder;
import jp.co.zennoro.cafesnap.view.dialog.ContributionMenuDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投稿のリスト用adapter
 */
public class ContributionListAdapter2
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ContributionCommentTextView.OnCommentClickListener, ContributionViewHolder.ContributionListener,
		UserRecommendationViewHolder.UserRecommendationListener {

	/**
	 * The user group picked for position 5 by the latest getItemViewType call, and its section
	 * type (1, 2 or 3); onBindViewHolder reads both when binding that row.
	 */
	private List<UserProfile> currentUsers = new ArrayList<>();
	/**
	 * Contributions plus any null placeholders; getItemCount reports its size, so placeholders
	 * count as rows.
	 */
	private List<Contribution> contributions = new ArrayList<>();
    /**
     * Users for the position-1 row; the next three lists are the candidate groups for position 5,
     * with section types 1, 2 and 3 in that order.
     */
    private List<UserProfile> insertionUsers = new ArrayList<>();
    private List<UserProfile> rankedUsers = new ArrayList<>();
    private List<UserProfile> recentUsers = new ArrayList<>();
    private List<UserProfile> followingUsers = new ArrayList<>();
	private int sectionType;

	private Context context;
    private SearchResponse feed;
    private ErrorCallback errorHandler;
    /**
     * How many placeholders the constructor added, from 0 to 2, exposed through getInsertedCount.
     */
    private int insertedCount = 0;

    public ContributionListAdapter2(Context context, SearchResponse feed, ErrorCallback errorHandler) {
        this.context = context;
        this.feed = feed;
        Configuration configuration = context.getResources().getConfiguration();
        // With a null feed every list stays empty, so the adapter shows no rows.
        if (this.feed != null) {
            this.contributions = this.feed.getRecords();
            this.insertionUsers = this.feed.getWatchedUsers();
            this.rankedUsers = this.feed.getSuggestions();
            this.recentUsers = this.feed.getSameCafeVisitedUsers();
            this.followingUsers = this.feed.getAwardedUsers();
            // in portrait mode, reserve positions 1 and 5 for the insertion rows
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (contributions.size() >= 1) {
                    contributions.add(1, null);
                    insertedCount++;
                }
                // This check sees the size after the first insert. With 4 records the list becomes
                // [c0, null, c1, c2, c3] (size 5), so a second null is added at the end, giving 6
                // rows. With 3 records only one null is added, and with none nothing is.
                if (contributions.size() >= 5) {
                    contributions.add(5, null);
                    insertedCount++;
                }
            }
        }
        this.errorHandler = errorHandler;
		((AppCompatActivity) this.context).getTitle().toString();
    }

    // ==================== adapter related

    @Override
    public int getItemCount() {
        // A null list, for example from a feed without records, yields zero rows.
        if (contributions == null) return 0;
        return contributions.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        switch (i) {
		case 0:
			return onCreateContributionViewHolder(viewGroup);
        case 1:
            return onCreateFilledUserViewHolder(viewGroup);
        case 2:
            return onCreateEmptyViewHolder(viewGroup);
		default:
			// Any unknown view type falls back to a contribution row.
			return onCreateContributionViewHolder(viewGroup);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        // Position 1 binds insertionUsers with section 0, and position 5 binds whichever group
        // getItemViewType chose. Empty rows match no branch and are left unbound.
        if (viewHolder instanceof UserRecommendationViewHolder && i == 1 ) {
            ((UserRecommendationViewHolder)viewHolder).bind(LoginStore.getLoginUser(context), 0, insertionUsers);
        } else if (viewHolder instanceof UserRecommendationViewHolder && i == 5) {
			((UserRecommendationViewHolder)viewHolder).bind(LoginStore.getLoginUser(context), sectionType, currentUsers);
		} else if (viewHolder instanceof ContributionViewHolder) {
            ContributionViewHolder contributionViewHolder = (ContributionViewHolder)viewHolder;
            contributionViewHolder.bind(contributions.get(i), i);
            // In portrait, positions 0 and 4 sit directly above the insertion rows at 1 and 5, so
            // their separator is hidden.
            if (i == 0 || i == 4) {
                Configuration configuration = context.getResources().getConfiguration();
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    contributionViewHolder.hideSeparator();
                }
            }
        }
    }

    // view types: 0 = contribution, 1 = user insertion, 2 = empty insertion
    @Override
    public int getItemViewType(int position) {
        // The orientation is read on every call. In landscape every row is treated as a
        // contribution, whatever the list holds.
        Configuration configuration = context.getResources().getConfiguration();
        // for landscape mode
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 0;
        } else if (position == 1 && contributions.get(position) == null) {
            if (insertionUsers.size() != 0) {
                return 1;
            } else {
                return 2;
            }
        } else if (position == 5 && contributions.get(position) == null) {
            // Only non-empty groups become candidates, and each carries its type id at the same
            // index in sectionTypes.
            List<List<UserProfile>> sections = new ArrayList<>();
			List<Integer> sectionTypes = new ArrayList<>();
            if (rankedUsers.size() != 0) {
				sections.add(rankedUsers);
				sectionTypes.add(1);
			}
            if (recentUsers.size() != 0){
				sections.add(recentUsers);
				sectionTypes.add(2);
			}
			if (followingUsers.size() != 0) {
				sections.add(followingUsers);
				sectionTypes.add(3);
			}
			if (sections.size() == 0) {
                return 2;
            } else {
                // A fresh random pick is made each time this runs, so the group shown can change
                // when the row is asked for again. Example: if only rankedUsers and followingUsers
                // are non-empty, nextInt(2) gives 0, which selects type 1, or 1, which selects
                // type 3.
                Random r = new Random();
				int selection = r.nextInt(sections.size());
                currentUsers = sections.get(selection);
				sectionType = sectionTypes.get(selection);
                return 1;
            }
        } else {
            return 0;
        }
    }

    private RecyclerView.ViewHolder onCreateContributionViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_store_contribution, viewGroup, false);
        // This adapter acts as both the contribution listener and the comment listener for the
        // holder.
        ContributionViewHolder contributionViewHolder = new ContributionViewHolder(view, this, this);
        return (RecyclerView.ViewHolder)contributionViewHolder;
    }

    private RecyclerView.ViewHolder onCreateFilledUserViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_insertion_user, viewGroup, false);
        UserRecommendationViewHolder userRecommendationViewHolder = new UserRecommendationViewHolder(view, this);
        return (RecyclerView.ViewHolder)userRecommendationViewHolder;
    }

    private RecyclerView.ViewHolder onCreateEmptyViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_insertion_empty, viewGroup, false);
        EmptyViewHolder emptyViewHolder = new EmptyViewHolder(view);
        return emptyViewHolder;
    }

    // ==================== shot/unshot

    private void toggleLike(final View view) {
        // Taps are blocked until the response or error arrives, so a second tap cannot send an
        // overlapping request.
        view.setClickable(false);
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_like_activation));

        // The id, the row position and, further down, the count TextView are all read from tags
        // stored on the like button.
        final int contributionId = (int)view.getTag(100000001);
        final int position = (int)view.getTag(100000003);
        LoginStore.LoginUser loginUser = LoginStore.getLoginUser(view.getContext());
        // The request asks for the opposite of the button's current activation state.
        final boolean toBeActivated = !view.isActivated();
        ContributionLikeRequest request = new ContributionLikeRequest(
                loginUser, contributionId, toBeActivated, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The row may have been recycled for another post while the request was running.
                final boolean stillBound = Integer.valueOf(contributionId).equals(view.getTag(100000001));
                if (stillBound) {
                    view.setActivated(toBeActivated);
                }
                view.setClickable(true);

                try {
                    // The model is updated at the position captured when the button was tapped,
                    // even if the row has since been reused.
                    Contribution contribution = contributions.get(position);
                    TextView textView = (TextView) view.getTag(100000002);
                    if (stillBound) {
                        textView.setText("いいね！" + response.getInt("likeCount") + "人");
                    }
                    // Storing the count and status (1 liked, 0 not) in the model lets a later
                    // rebind show the new state.
                    contribution.setLikeCount(response.getInt("likeCount"));
                    contribution.setLikeStatus(toBeActivated ? 1 : 0);
                } catch (JSONException e) {
                    Logger.logError(e.getMessage());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                Logger.logError("ERROR: " + error.getMessage());
                // On failure the activation state is left as it was; the button becomes clickable
                // again and the error is passed to errorHandler.
                view.setClickable(true);
                errorHandler.onError(error);
            }
        });

        CafeSnapApplication.getRequestQueue().add(request);
    }

    // ==================== open other activities

    private void openComments(Contribution contribution) {

        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra("contribution.id", contribution.getContributionId());
        // The post's own text is passed as a CafeComment with id 0 and a time formatted as
        // "yyyy/MM/dd kk:mm", where kk is the hour from 1 to 24.
        String commentBody = contribution.getComment();
        String commentTime = DateFormat.format("yyyy/MM/dd kk:mm", contribution.getTime()).toString();
        Contributor contributor = contribution.getContributor();

        intent.putExtra("contribution.comment", new CafeComment(0, commentBody, commentTime, contributor));
        context.startActivity(intent);
    }

    private void openProfile(String userId) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("other.user.id", userId);
        context.startActivity(intent);
    }

    // ==================== listeners

    @Override
    public void onLikeClick(View view) {
        CafeSnapApplication.trackEvent("いいねボタンをタップ", null);
        toggleLike(view);
    }

    @Override
    public void onContributionClick(int contributionId) {
        CafeSnapApplication.trackEvent("投稿画像をタップ", null);
        Intent intent = new Intent(context, SingleContributionActivity.class);
        intent.putExtra("contribution.id", contributionId);
        context.startActivity(intent);
    }

    @Override
    public void onUserPictureClick(String userId) {
        CafeSnapApplication.trackEvent("ユーザ画像をタップ", null);
        openProfile(userId);
    }

    @Override
    public void onCommentIconClick(Contribution contribution) {
        CafeSnapApplication.trackEvent("コメントをタップ", null);
        openComments(contribution);
    }

    @Override
    public void onCommentCountClick(Contribution contribution) {
        CafeSnapApplication.trackEvent("コメント数をタップ", null);
        openComments(contribution);
    }

    @Override
    public void onCommentClick(String userId) {

        CafeSnapApplication.trackEvent("ユーザ名をタップ", null);
        openProfile(userId);
    }

    @Override
    public void onCafeNameClick(int cafeId, String cafeName) {
        CafeSnapApplication.trackEvent("カフェ名をタップ", null);
        Intent intent = new Intent(context, StoreDetailActivity.class);
        intent.putExtra("cafe.id", cafeId);
        intent.putExtra("cafe.name", cafeName);
        context.startActivity(intent);
    }

    @Override
    public void onHashtagClick(String hashTag) {

        Intent intent = new Intent(context, HashTagFilteredGridContributionsActivity.class);
        intent.putExtra("hash.tag.name", hashTag);
        context.startActivity(intent);
    }

    @Override
    public void onLikeCountClick(int contributionId, int count) {
        CafeSnapApplication.trackEvent("いいね数をタップ", null);
        // The tap is still tracked, but with zero likes no list screen opens.
        if (count == 0) return;

        Intent intent = new Intent(context, LikeUsersActivity.class);
        intent.putExtra("contribution.id", contributionId);
        context.startActivity(intent);
    }

    @Override
    public void onFollowChanged() {
        CafeSnapApplication.trackEvent("フォローボタンタップ", null);
    }

	@Override
	public void onUserClicked(String userId) {
		CafeSnapApplication.trackEvent("差し込みのユーザをタップ", null);

		openProfile(userId);
	}

    /**
     * Appends the item without notifying the RecyclerView, so the caller has to trigger the
     * refresh.
     */
    public void addContribution(Contribution contribution) {
        contributions.add(contribution);
    }

	@Override
	public void onOtherActionClick(Contribution contribution) {
		// Like the constructor, this requires the context to be an AppCompatActivity.
		ContributionMenuDialog.newInstance(null, contribution).show(((AppCompatActivity)context).getSupportFragmentManager(), "dialog");
	}

	public int getInsertedCount() {
		return insertedCount;
	}

	@Override
	public void onMoreClicked(String title, List<UserProfile> users) {
		CafeSnapApplication.trackEvent("差し込み要素Footerボタンをクリック", null);

		Intent intent = new Intent(context, UserListActivity.class);
		intent.putExtra("user.list.title", title);
		// The cast requires users to be an ArrayList, or it throws ClassCastException.
		intent.putExtra("user.list", (ArrayList<UserProfile>)users);
		context.startActivity(intent);
	}
}
