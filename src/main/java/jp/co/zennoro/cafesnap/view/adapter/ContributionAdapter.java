/*
 * Binds a feed of Contribution posts to RecyclerView rows and handles taps in those rows through
 * one shared click handler. onBindViewHolder fills each row and stores on each clickable view the
 * data its tap needs: the Contribution, a user id, or keyed tags on the like button. onClick
 * branches on the view id and reads those tags back. A like tap sends a Volley request, and the
 * reply updates the Contribution model and, if the row still shows that post, the button and the
 * count. Request failures go to the ErrorCallback given to the constructor.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.CommentActivity;
import jp.co.zennoro.cafesnap.activity.LikeUsersActivity;
import jp.co.zennoro.cafesnap.activity.hashtag.HashTagFilteredGridContributionsActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.api.model.CafeComment;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.api.model.Contributor;
import jp.co.zennoro.cafesnap.fragment.ErrorCallback;
import jp.co.zennoro.cafesnap.request.ContributionLikeRequest;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.StringUtils;
import jp.co.zennoro.cafesnap.util.TimeFormatter;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.ContributionCommentTextView;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;
import jp.co.zennoro.cafesnap.view.dialog.ContributionMenuDialog;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import org.json.JSONException;
import org.json.JSONObject;

public class ContributionAdapter extends RecyclerView.Adapter<ContributionAdapter.ContributionViewHolder> implements View.OnClickListener, ContributionCommentTextView.OnCommentClickListener {

	private Context context;
	private List<Contribution> items = new ArrayList<>();
	private ErrorCallback listener;
	
	/**
	 * The list is kept by reference, so addItem and setItems change what the RecyclerView reads.
	 * The context must be an AppCompatActivity, because onClick casts it to one.
	 */
	public ContributionAdapter(Context context, List<Contribution> items, 
			ErrorCallback listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}
	
	/**
	 * Looks up each row's views once, at creation, so binding only sets data. The casts must match
	 * the view types in list_item_store_contribution.
	 */
	public class ContributionViewHolder extends RecyclerView.ViewHolder {
		
		private SquareNetworkImageView image;
		private TextView likeCount;
		private TextView timestamp;
		private CircleUserImageView userImage;
		private TextView userName;
		private ContributionCommentTextView comment;
		private ImageButton likeButton;
		private TextView cafeName;
		private ImageView otherActionButton;
		private TextView commentCount;
		private ImageView commentButton;
		private ImageView awardIcon;
		
		public ContributionViewHolder(View v) {
			super(v);
			image = (SquareNetworkImageView) v.findViewById(R.id.img_contribution);
			likeCount = (TextView) v.findViewById(R.id.txt_like_count);
			timestamp = (TextView) v.findViewById(R.id.txt_timestamp);
			userImage = (CircleUserImageView) v.findViewById(R.id.img_user_picture);
			userName = (TextView) v.findViewById(R.id.txt_user_name);
			comment = (ContributionCommentTextView) v.findViewById(R.id.txt_comment);
			likeButton = (ImageButton) v.findViewById(R.id.btn_like);
			cafeName = (TextView) v.findViewById(R.id.txt_cafe_name);
			otherActionButton = (ImageView) v.findViewById(R.id.btn_other_action);
			commentCount = (TextView) v.findViewById(R.id.txt_comment_count);
			commentButton = (ImageView) v.findViewById(R.id.img_comment);
			awardIcon = (ImageView) v.findViewById(R.id.img_award_title);
		}
	}
	
	/**
	 * Appends to the shared list without notifying the RecyclerView, so the new row appears only
	 * after the caller sends the matching notify call.
	 */
	public void addItem(Contribution item) {
		items.add(item);
	}
	
	/**
	 * Swaps in a new list object. As with addItem, nothing is redrawn until the caller notifies
	 * the adapter.
	 */
	public void setItems(List<Contribution> items) {
		this.items = items;
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	@Override
	public void onBindViewHolder(ContributionViewHolder holder, int position) {
		// Every field and listener is set on each bind, because holders are recycled and would
		// otherwise keep the previous post's values.
		final Contribution item = items.get(position);
		holder.image.setImageUrl(item.getImage(), 
				CafeSnapApplication.getImageLoader());
		
        // For a like count of 3 this shows いいね！3人. toggleLike writes the same format when a like
        // request returns.
        holder.likeCount.setText("いいね！" + item.getLikeCount() + "人");
        holder.timestamp.setText(TimeFormatter.formatRelativeTime(item.getMinutes(), item.getTime()));
        holder.userName.setText(item.getContributor().getNickname());


        // An empty or null comment clears the text, so a recycled row does not keep the previous
        // post's comment. Otherwise the comment view gets the whole Contribution, and
        // LinkMovementMethod makes the links inside it tappable.
        if (!TextUtils.isEmpty(item.getComment())) {
            holder.comment.setComment(item);
            holder.comment.setMovementMethod(LinkMovementMethod.getInstance());
            holder.comment.setOnCommentClickListener(this);
        } else {
            holder.comment.setText("");
        }
        
        holder.commentCount.setText(StringUtils.formatCommentCount(item.getCommentCount()));
        
        // A like status of 1 activates the button, and any other value leaves it off. toggleLike
        // reads this activation to decide which way to switch.
        if (item.getLikeStatus() == 1) {
        	holder.likeButton.setActivated(true);
        } else {
        	holder.likeButton.setActivated(false);
        }
        holder.cafeName.setText(item.getCafeName());
        
        holder.userImage.setImagePath(item.getContributor().getImage());
        holder.awardIcon.setVisibility(item.getContributor().hasAwardTitle() ? View.VISIBLE : View.GONE);

        // タグのキー: 100000001=投稿ID, 100000002=いいね！数のビュー, 100000003=投稿
        holder.likeButton.setOnClickListener(this);
        holder.likeButton.setTag(100000001, item.getContributionId());
        holder.likeButton.setTag(100000002, holder.likeCount);
        // The bound contribution is what toggleLike updates when the request returns.
        holder.likeButton.setTag(100000003, item);
        
        // The picture and name tags carry the contributor's user id, which openProfile casts back
        // to a String.
        holder.userImage.setTag(item.getContributor().getUserId());
        holder.userImage.setOnClickListener(this);
		
		holder.userName.setTag(item.getContributor().getUserId());
        holder.userName.setOnClickListener(this);
        
        // These views carry the whole Contribution, which onClick, openComments and the menu
        // dialog read back.
        holder.likeCount.setTag(item);
        holder.likeCount.setOnClickListener(this);
        
        holder.cafeName.setTag(item);
        holder.cafeName.setOnClickListener(this);
        
        holder.otherActionButton.setTag(item);
        holder.otherActionButton.setOnClickListener(this);
        
        holder.image.setTag(holder.likeButton);
        
        holder.commentCount.setTag(item);
        holder.commentCount.setOnClickListener(this);
        
        holder.commentButton.setTag(item);
        holder.commentButton.setOnClickListener(this);
        
	}
	@Override
	public ContributionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.list_item_store_contribution, parent, false);
        return new ContributionViewHolder(layout);
	}
	
	@Override
	public void onClick(View v) {
		// タイトルを取得（結果は使わない）
		((AppCompatActivity) context).getTitle().toString();
		// Dispatch is by view id, so each branch relies on the tag type that onBindViewHolder set
		// for that view.
		switch (v.getId()) {
				
			// 「いいね！」をタップ
			case R.id.btn_like:
				CafeSnapApplication.trackEvent("いいね！をタップ", null);
				toggleLike(v);
			    break;
			    
			// 「カフェ名」をタップ
			case R.id.txt_cafe_name:
				CafeSnapApplication.trackEvent("カフェ名をタップ", null);
				Contribution contributionForCafe = (Contribution) v.getTag();
				
				Intent intentForStore = new Intent(context, StoreDetailActivity.class);
				intentForStore.putExtra("cafe.id", contributionForCafe.getCafeId());
				intentForStore.putExtra("cafe.name", contributionForCafe.getCafeName());
				context.startActivity(intentForStore);
			    break;
			
			// ユーザ写真をタップ
			case R.id.img_user_picture:
				CafeSnapApplication.trackEvent("プロフィール写真をタップ", null);
				openProfile(v);
				break;
				
			// ユーザ名をタップ
			case R.id.txt_user_name:
				CafeSnapApplication.trackEvent("ユーザ名をタップ", null);
				openProfile(v);
			    break;
			    
			// 「コメント数」をタップ
			case R.id.txt_comment_count:
				CafeSnapApplication.trackEvent("コメント数をタップ", null);
				openComments(v);
			    break;
			// 「コメントアイコン」をタップ
			case R.id.img_comment:
				CafeSnapApplication.trackEvent("コメントアイコンをタップ", null);
				openComments(v);
			    break;
			    
			// 「いいね！数」をタップ
            case R.id.txt_like_count:
            	CafeSnapApplication.trackEvent("いいね数をタップ", null);
            	Contribution contributionForLikeCount = (Contribution) v.getTag();
        		// With no likes there is no user list to open, so the tap does nothing.
        		if (contributionForLikeCount.getLikeCount() == 0) {
        			return;
        		}
        		
        		Intent intentForLikeUsers = new Intent(context, LikeUsersActivity.class);
        		intentForLikeUsers.putExtra("contribution.id", contributionForLikeCount.getContributionId());
        		context.startActivity(intentForLikeUsers);
                break;
			// 「その他アクション」をタップ
			case R.id.btn_other_action:
				Contribution contribution = (Contribution) v.getTag();
				// The dialog gets a null first argument and the tapped post, and is shown through
				// the activity's support FragmentManager under the tag dialog.
				ContributionMenuDialog.newInstance(null, contribution).show(
						((AppCompatActivity) context).getSupportFragmentManager(), "dialog");
				break;
		}
	}
	
    @Override
    public void onCommentClick(String userId) {
    	// Called when the comment view reports a tapped user id. It opens that profile with the
    	// same extra that openProfile uses.
    	Intent intent = new Intent(context, ProfileActivity.class);
    	intent.putExtra("other.user.id", userId);
    	context.startActivity(intent);
    }
	
	@Override
	public void onHashtagClick(String hashtag) {
		Intent intent = new Intent(context, HashTagFilteredGridContributionsActivity.class);
		intent.putExtra("hash.tag.name", hashtag);
		context.startActivity(intent);
	}
	
	/** いいね！を切り替え */
    private void toggleLike(final View view) {
    	// Logged-out users get a toast and no request, and the button stays clickable.
    	if (!LoginStore.isLoggedIn(view.getContext())) {
    		Toast.makeText(view.getContext(), "ログインが必要です。", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
        // Clicks stay blocked until the response or error listener runs, so a second tap cannot
        // send an overlapping request for the same post.
        view.setClickable(false);
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_like_activation));
        // Reads back the keyed tags set in onBindViewHolder.
        final int contributionId = (Integer) view.getTag(100000001);
        final Contribution contribution = (Contribution) view.getTag(100000003);
        
        LoginStore.LoginUser user = LoginStore.getLoginUser(view.getContext());

        // The requested state is the opposite of the button's current activation: an off button
        // asks to like, and an on button asks to unlike.
        ContributionLikeRequest request = new ContributionLikeRequest(user, contributionId,
                !view.isActivated(), new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
				// status is the model's liked state before this reply. shown checks that the
				// button is still bound to this same Contribution. If the row was recycled for
				// another post in the meantime, only the model is updated and the other post's
				// views are left alone.
				boolean status = contribution.getLikeStatus() == 1;
				boolean shown = view.getTag(100000003) == contribution;
				if (shown) {
					view.setActivated(!status);
				}
                view.setClickable(true);
                try {
                    int likeCount = response.getInt("likeCount");
                    if (shown) {
                        TextView text = (TextView) view.getTag(100000002);
                        text.setText("いいね！" + likeCount + "人");
                    }
                    // The model is updated even when the row is no longer shown, so the next bind
                    // of this post shows the new count and state. If likeCount is missing from the
                    // reply, the JSONException skips both model updates.
                    contribution.setLikeCount(response.getInt("likeCount"));
                    contribution.setLikeStatus((status ? 0 : 1));
                } catch (JSONException e) {
                	Logger.logError(e.getMessage());
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
            	Logger.logError("ERROR: " + error.getMessage());
                // On failure the button is re-enabled with its activation unchanged, and the error
                // goes to the ErrorCallback.
                view.setClickable(true);
                listener.onError(error);
            }
        });

        CafeSnapApplication.getRequestQueue().add(request);
    }
    
    /** コメントビューを開く */
    private void openComments(View view) {
    	if (!LoginStore.isLoggedIn(view.getContext())) {
    		Toast.makeText(view.getContext(), "ログインが必要です。", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	Contribution contribution = (Contribution) view.getTag();
		
		Intent intent = new Intent(context, CommentActivity.class);
		intent.putExtra("contribution.id", contribution.getContributionId());
		// The post is handed to CommentActivity as a CafeComment with id 0, carrying its text, its
		// contributor and its time formatted as yyyy/MM/dd kk:mm.
		String time = DateFormat.format("yyyy/MM/dd kk:mm", contribution.getTime()).toString();
		Contributor contributor = contribution.getContributor();
		
		intent.putExtra("contribution.comment", 
				new CafeComment(0, contribution.getComment(), time, contributor));
		context.startActivity(intent);
    }
    
    private void openProfile(View view) {
    	// The tag must be the String user id that onBindViewHolder set on the picture or name
    	// view.
    	String otherUserId = (String) view.getTag();
		Intent intent = new Intent(context, ProfileActivity.class);
		intent.putExtra("other.user.id", otherUserId);
		context.startActivity(intent);
    }
}
