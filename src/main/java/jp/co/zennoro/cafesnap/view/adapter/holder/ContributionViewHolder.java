/*
 * Binds one Contribution to a feed row: it fills image, like count, relative time, user, comment,
 * cafe name, award icon and like state, then registers itself as click listener on each tappable
 * view. Most views carry the Contribution as their tag, so onClick reads it back and hands the
 * right fields to ContributionListener. The like button carries three keyed tags instead and is
 * passed to the listener as a view. Because holders are recycled, bind must run for every item so
 * tags and listeners point at the current one.
 */
package jp.co.zennoro.cafesnap.view.adapter.holder;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.util.StringUtils;
import jp.co.zennoro.cafesnap.util.TimeFormatter;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.ContributionCommentTextView;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;

/**
 * 投稿用ViewHolder
 */
public class ContributionViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {

    private SquareNetworkImageView image;
    private TextView likeCountText;
    private TextView timestampText;
    private CircleUserImageView userPicture;
    private TextView userNameText;
    private ContributionCommentTextView commentText;
    private ImageButton likeButton;
    private TextView cafeNameText;
    private TextView commentCountText;
    private ImageView commentIcon;
    private ImageView otherActionButton;
    private ImageView awardIcon;
    private LinearLayout separator;

    private ContributionListener listener;
    private ContributionCommentTextView.OnCommentClickListener commentListener;

    /**
     * Looks up every child view once; the layout must contain all of these ids, and both listeners
     * are kept for every later bind.
     */
    public ContributionViewHolder(View itemView,
                                  ContributionListener listener,
                                  ContributionCommentTextView.OnCommentClickListener commentListener
                                  ) {
        super(itemView);

        this.listener = listener;
        this.commentListener = commentListener;
        this.image = (SquareNetworkImageView)itemView.findViewById(R.id.img_contribution);
        this.likeCountText = (TextView)itemView.findViewById(R.id.txt_like_count);
        this.timestampText = (TextView)itemView.findViewById(R.id.txt_timestamp);
        this.userPicture = (CircleUserImageView)itemView.findViewById(R.id.img_user_picture);
        this.userNameText = (TextView)itemView.findViewById(R.id.txt_user_name);
        this.commentText = (ContributionCommentTextView)itemView.findViewById(R.id.txt_comment);
        this.likeButton = (ImageButton)itemView.findViewById(R.id.btn_like);
        this.cafeNameText = (TextView)itemView.findViewById(R.id.txt_cafe_name);
        this.otherActionButton = (ImageView)itemView.findViewById(R.id.btn_other_action);
        this.commentCountText = (TextView)itemView.findViewById(R.id.txt_comment_count);
        this.commentIcon = (ImageView)itemView.findViewById(R.id.img_comment);
        this.awardIcon = (ImageView)itemView.findViewById(R.id.img_award_title);
        this.separator = (LinearLayout)itemView.findViewById(R.id.layout_separator);
    }

    /**
     * Callbacks the owning screen implements; each is reached only through onClick below, except
     * onLikeClick, which gets the raw view.
     */
    public interface ContributionListener {

        void onLikeCountClick(int contributionId, int likeCount);
        void onCommentClick(String userId);
        void onUserPictureClick(String userId);
        void onContributionClick(int contributionId);
        void onLikeClick(View view);
        void onCafeNameClick(int cafeId, String name);
        void onOtherActionClick(Contribution contribution);
        void onCommentIconClick(Contribution contribution);
        void onCommentCountClick(Contribution contribution);
    }

    public void bind(Contribution item, int position) {
        this.image.setImageUrl(item.getImage(),
                CafeSnapApplication.getImageLoader());
        // Shows the count wrapped in fixed Japanese text, e.g. a like count of 5 displays as
        // いいね！5人.
        this.likeCountText.setText("いいね！" + Integer.toString(item.getLikeCount()) + "人");
        this.timestampText.setText(TimeFormatter.formatRelativeTime(item.getMinutes(), item.getTime()));

        this.userNameText.setText(item.getContributor().getName());

        // A null or empty comment clears the text, so a recycled row never shows the previous
        // item's comment.
        if (!TextUtils.isEmpty(item.getComment())) {
            this.commentText.setComment(item);
            // The comment view gets the whole item, and the link movement method lets its
            // clickable spans receive taps.
            this.commentText.setMovementMethod(LinkMovementMethod.getInstance());
            this.commentText.setOnCommentClickListener(this.commentListener);
        } else {
            this.commentText.setText("");
        }

        this.commentCountText.setText(StringUtils.formatCommentCount(item.getCommentCount()));

        // Only a like status of 1 shows the button as activated; 0 or any other value shows it as
        // not liked.
        switch (item.getLikeStatus()) {
            case 1:
                this.likeButton.setActivated(true);
                break;
            default:
                this.likeButton.setActivated(false);
                break;
        }

        this.cafeNameText.setText(item.getCafeName());
        this.userPicture.setImagePath(item.getContributor().getImage());
        this.awardIcon.setVisibility(item.getContributor().hasAwardTitle() ? View.VISIBLE : View.GONE);

        // いいねボタンのタグ（投稿ID、件数表示、位置）
        this.likeButton.setOnClickListener(this);
        // The like button uses keyed tags rather than the plain tag, so the listener reads the id,
        // the count TextView and the position at bind time from these keys.
        this.likeButton.setTag(
                100000001, item.getContributionId());
        this.likeButton.setTag(
                100000002, this.likeCountText);
        this.likeButton.setTag(
                100000003, position);

        // Every other tappable view carries the item itself as its plain tag; onClick casts it
        // back to Contribution.
        this.userPicture.setTag(item);
        this.userPicture.setOnClickListener(this);

        this.userNameText.setTag(item);
        this.userNameText.setOnClickListener(this);

        this.likeCountText.setTag(item);
        this.likeCountText.setOnClickListener(this);

        this.cafeNameText.setTag(item);
        this.cafeNameText.setOnClickListener(this);

        this.otherActionButton.setTag(item);
        this.otherActionButton.setOnClickListener(this);

        this.image.setTag(item);
        this.image.setOnClickListener(this);

        this.commentCountText.setTag(item);
        this.commentCountText.setOnClickListener(this);

        this.commentIcon.setTag(item);
        this.commentIcon.setOnClickListener(this);
    }

    /**
     * Hides the bottom divider; bind does not restore it, so the caller decides per row.
     */
    public void hideSeparator() {
        this.separator.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        // For the like button this cast yields whatever plain tag it has, which its branch does
        // not use.
        final Contribution contribution = (Contribution)v.getTag();
        switch(v.getId()) {
            case R.id.btn_like:
                this.listener.onLikeClick(v);
                break;
            case R.id.btn_other_action:
                this.listener.onOtherActionClick(contribution);
                break;
            // A tap on the user name is routed to onCommentClick with the contributor's user id.
            case R.id.txt_user_name:
                this.listener.onCommentClick(contribution.getContributor().getUserId());
                break;
            case R.id.txt_like_count:
                this.listener.onLikeCountClick(contribution.getContributionId(), contribution.getLikeCount());
                break;
            case R.id.txt_cafe_name:
                this.listener.onCafeNameClick(contribution.getCafeId(), contribution.getCafeName());
                break;
            case R.id.img_user_picture:
                this.listener.onUserPictureClick(contribution.getContributor().getUserId());
                break;
            case R.id.img_contribution:
                this.listener.onContributionClick(contribution.getContributionId());
                break;
            case R.id.img_comment:
                this.listener.onCommentIconClick(contribution);
                break;
            case R.id.txt_comment_count:
                this.listener.onCommentCountClick(contribution);
                break;
        }
    }
}
