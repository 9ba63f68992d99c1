/*
 * Binds a list of Contribution rows and handles every tap inside them, serving as the click
 * listener, the comment-link listener and the menu-dialog callback at once. getView inflates a row
 * once and attaches this adapter as listener to its children. On every bind it then stores the
 * row's data in view tags, which onClick reads to decide which screen to open or which request to
 * send. Liking sends a ContributionLikeRequest on the shared Volley queue and updates both the row
 * and the Contribution when the reply arrives. The context passed in must be an AppCompatActivity,
 * since several paths cast it to show dialogs or start an activity for a result.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.CommentActivity;
import jp.co.zennoro.cafesnap.activity.LikeUsersActivity;
import jp.co.zennoro.cafesnap.activity.contribution.EditContributionActivity;
import jp.co.zennoro.cafesnap.activity.hashtag.HashTagFilteredGridContributionsActivity;
import jp.co.zennoro.cafesnap.activity.login.LoginActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.api.model.CafeComment;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.api.model.Contributor;
import jp.co.zennoro.cafesnap.request.ContributionLikeRequest;
import jp.co.zennoro.cafesnap.fragment.ErrorCallback;
import jp.co.zennoro.cafesnap.user.ContributionListener;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.StringUtils;
import jp.co.zennoro.cafesnap.util.TimeFormatter;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.ContributionCommentTextView;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;
import jp.co.zennoro.cafesnap.view.dialog.ContributionMenuDialog;
import jp.co.zennoro.cafesnap.view.dialog.DeleteContributionDialog;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

public class ContributionListAdapter extends ArrayAdapter<Contribution>
        implements View.OnClickListener, Serializable, ContributionListener, ContributionCommentTextView.OnCommentClickListener {

    /**
     * Used to inflate rows, start activities and reach the fragment manager; several methods cast
     * it to Activity or AppCompatActivity.
     */
    private Context context;
    /**
     * May be null; onErrorResponse then falls back to a toast.
     */
    private ErrorCallback listener;

    public ContributionListAdapter(Context context, List<Contribution> items, ErrorCallback errorCallback) {
        super(context, 0, items);

        this.context = context;
        this.listener = errorCallback;
    }

    /**
     * Caches the child views of one inflated row in that row's own tag, so findViewById runs only
     * when a row is first created, not on every rebind.
     */
    private static class ContributionViewHolder {
        private SquareNetworkImageView image;
        private TextView likeCount;
        private TextView timestamp;
        private CircleUserImageView userPicture;
        private TextView userName;
        private ContributionCommentTextView comment;
        private ImageButton likeButton;
        private TextView commentCount;
        private ImageView commentImage;
        private TextView cafeName;
        private ImageView otherActionButton;
        private ImageView awardImage;
    }

    @Override
    public void onError(com.android.volley.VolleyError requestError) {
        // Requires the context to be an AppCompatActivity whose fragment manager can
        // show dialogs.
        ErrorDialogFragment.newInstance("投稿削除できませんでした", requestError)
                .showIn(((AppCompatActivity) context).getSupportFragmentManager());
    }

    @Override
    public void onContributionDeleted(Contribution contribution) {
        // ArrayAdapter.remove notifies the attached list, so the deleted row disappears without
        // further calls.
        remove(contribution);
    }

    @Override
    public void onContributionEdited(Contribution contribution) {
        // Passes the post's id, text and image to the edit screen, plus its index from
        // getPosition, which is -1 if the item is no longer held by the adapter.
        Intent intent = new Intent(context, EditContributionActivity.class);
        intent.putExtra("contribution.id", contribution.getContributionId());
        intent.putExtra("contribution.comment", contribution.getComment());
        intent.putExtra("contribution.image.uri", contribution.getImage());
        intent.putExtra("edit.contribution.index", getPosition(contribution));
        ((Activity)context).startActivityForResult(intent, 9999);
    }

    @Override
    public void onContributionLiked(Contribution contribution) {

        final DialogFragment runningDialog = DeleteContributionDialog.newInstance(this, contribution);
        // Not cancelable, so a back press or an outside tap cannot dismiss the dialog; only its
        // own buttons close it.
        runningDialog.setCancelable(false);
        runningDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onClick(View v) {
        ((AppCompatActivity) context).getTitle().toString();

        // What v.getTag() holds depends on the case, as set in getView: a Contribution for the
        // like count, comment icon, comment count, cafe name and menu button; the author's user id
        // String for the picture and the name; keyed tags for the like button.
        switch (v.getId()) {
            case R.id.txt_like_count:
                CafeSnapApplication.trackEvent("いいね数をタップ", null);
                final Contribution contribution = (Contribution) v.getTag();
                // With zero likes there are no users to list, so the tap is tracked but no screen
                // opens.
                if (contribution.getLikeCount() == 0) {
                    return;
                }

                final Intent intent = new Intent(context, LikeUsersActivity.class);
                intent.putExtra("contribution.id", contribution.getContributionId());
                context.startActivity(intent);

                break;
            case R.id.btn_like:
                CafeSnapApplication.trackEvent("いいね！をタップ", null);
                onLikeClicked(v);

                break;
            case R.id.img_user_picture:
                CafeSnapApplication.trackEvent("プロフィール写真をタップ", null);
                onUserViewClicked(v);
                break;
            case R.id.txt_user_name:
                CafeSnapApplication.trackEvent("ユーザ名をタップ", null);
                onUserViewClicked(v);
                break;
            case R.id.img_comment:
                CafeSnapApplication.trackEvent("コメントアイコンをタップ", null);
                onCommentClicked(v);
                break;
            case R.id.txt_comment_count:
                CafeSnapApplication.trackEvent("コメント数をタップ", null);
                onCommentClicked(v);
                break;
            case R.id.txt_cafe_name:
                CafeSnapApplication.trackEvent("カフェ名をタップ", null);
                final Contribution contributionForStoreDetail = (Contribution) v.getTag();

                final Intent storeIntent = new Intent(context, StoreDetailActivity.class);
                storeIntent.putExtra("cafe.id", contributionForStoreDetail.getCafeId());
                storeIntent.putExtra("cafe.name", contributionForStoreDetail.getCafeName());
                context.startActivity(storeIntent);

                break;
            case R.id.btn_other_action:
                // The dialog receives this adapter, which implements ContributionListener,
                // together with the row's Contribution.
                final DialogFragment dialog =
                        ContributionMenuDialog.newInstance(this, (Contribution) v.getTag());
                dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Toggles the like state of the tapped row's post on the server and, once the server replies,
     * shows the returned count.
     */
    private void onLikeClicked(View v) {
        // Blocks repeated taps while the request is in flight; the login exit, onResponse and
        // onErrorResponse each make the button clickable again.
        v.setClickable(false);
        v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_like_activation));

        final int contributionId = (int) v.getTag(100000001);
        final int pos = (int) v.getTag(100000003);

        if (!LoginStore.isLoggedIn(v.getContext())) {
            v.setClickable(true);
            Toast.makeText(v.getContext(), "ログインが必要です", Toast.LENGTH_SHORT).show();
            context.startActivity(new Intent(context, LoginActivity.class));
            return;
        }

        final LoginStore.LoginUser user = LoginStore.getLoginUser(v.getContext());
        // pos is the row position captured when the row was bound, so the item is read now.
        final Contribution contribution = getItem(pos);
        // The requested state is the opposite of the button's current one: an activated (liked)
        // button sends liked=false, that is, an unlike.
        final boolean liked = !v.isActivated();
        final ContributionLikeRequest like = new ContributionLikeRequest(user, contributionId, liked, new com.android.volley.Response.Listener<JSONObject>()
        {

            @Override
            public void onResponse(JSONObject response) {
                v.setClickable(true);
                // The row may have been recycled for another post while the request was running.
                final boolean stillBound = Integer.valueOf(contributionId).equals(v.getTag(100000001));
                if (stillBound) {
                    v.setActivated(liked);
                }
                try {
                    // Tag 100000002 holds the like-count TextView of the same row, so the text is
                    // updated without going back through the view holder.
                    final TextView likeCountTxt = (TextView) v.getTag(100000002);
                    if (stillBound) {
                        likeCountTxt.setText("いいね！" + response.getInt("likeCount") + "人");
                    }
                    // The Contribution captured at tap time is updated even when the row has been
                    // recycled, so the next bind of that post shows the server's count and state.
                    contribution.setLikeCount(response.getInt("likeCount"));
                    contribution.setLikeStatus(liked ? 1 : 0);
                }
                catch (JSONException e) {
                    Logger.logError(e.getMessage());
                }
            }
        }, new com.android.volley.Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                Logger.logError("ERROR: " + volleyError.getMessage());
                v.setClickable(true);
                // Errors go to the callback when one was given, otherwise to a toast.
                if (listener != null) {
                    listener.onError(volleyError);
                } else {
                    Toast.makeText(context, "通信に失敗しました", Toast.LENGTH_SHORT).show();
                }
            }
        });

        CafeSnapApplication.getRequestQueue().add(like);

    }

    /**
     * Comments need a logged-in user; otherwise the login screen opens instead.
     */
    private void onCommentClicked(View v) {
        if (!LoginStore.isLoggedIn(context)) {
            Toast.makeText(v.getContext(), "ログインが必要です", Toast.LENGTH_SHORT).show();
            context.startActivity(new Intent(context, LoginActivity.class));
            return;
        }
        final Contribution contribution = (Contribution) v.getTag();

        final Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra("contribution.id", contribution.getContributionId());
        // kk is the hour from 1 to 24, so a post at 00:30 on 2/1 formats as "…/02/01 24:30".
        final String timestamp =
                DateFormat.format("yyyy/MM/dd kk:mm", contribution.getTime()).toString();
        final Contributor contributor = contribution.getContributor();
        // The post itself is packed as a CafeComment with id 0, its text, the formatted time and
        // its author, and is sent as the "contribution.comment" extra.
        final CafeComment comment =
                new CafeComment(0, contribution.getComment(), timestamp, contributor);
        intent.putExtra("contribution.comment", comment);
        context.startActivity(intent);
    }

    private void onUserViewClicked(View v) {

        // The tag is the author's user id String, set on both the picture and the name in getView.
        final String userId = (String) v.getTag();
        final Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("other.user.id", userId);
        context.startActivity(intent);
    }

    @Override
    public void onHashtagClick(String hashName) {
        Intent intent = new Intent(context, HashTagFilteredGridContributionsActivity.class);
        intent.putExtra("hash.tag.name", hashName);

        context.startActivity(intent);
    }

    @Override
    public void onCommentClick(String profileId) {
        final Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("other.user.id", profileId);
        context.startActivity(intent);
    }

    public void replaceItem(Contribution item, int position) {
        // Removes the element now at position, then inserts item at the same index, so the size is
        // unchanged; each ArrayAdapter call refreshes the list.
        remove(getItem(position));
        insert(item, position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Contribution contribution = getItem(position);
        ContributionViewHolder viewHolder;
        // Listeners are attached only when a row is created: they point at this adapter and stay
        // valid when the row is recycled, while the per-item data is rewritten into tags below on
        // every bind.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView =
                    inflater.inflate(R.layout.list_item_store_contribution, parent, false);
            viewHolder = new ContributionViewHolder();
            viewHolder.image = (SquareNetworkImageView) convertView.findViewById(R.id.img_contribution);
            viewHolder.image.setOnClickListener(this);
            viewHolder.likeCount = (TextView) convertView.findViewById(R.id.txt_like_count);
            viewHolder.likeCount.setOnClickListener(this);
            viewHolder.timestamp = (TextView) convertView.findViewById(R.id.txt_timestamp);
            viewHolder.userPicture =
                    (CircleUserImageView) convertView.findViewById(R.id.img_user_picture);
            viewHolder.userPicture.setOnClickListener(this);
            viewHolder.userName = (TextView) convertView.findViewById(R.id.txt_user_name);
            viewHolder.userName.setOnClickListener(this);
            viewHolder.comment = (ContributionCommentTextView) convertView.findViewById(R.id.txt_comment);
            viewHolder.comment.setOnCommentClickListener(this);
            viewHolder.likeButton = (ImageButton) convertView.findViewById(R.id.btn_like);
            viewHolder.likeButton.setOnClickListener(this);
            viewHolder.commentCount = (TextView) convertView.findViewById(R.id.txt_comment_count);
            viewHolder.commentCount.setOnClickListener(this);
            viewHolder.commentImage = (ImageView) convertView.findViewById(R.id.img_comment);
            viewHolder.commentImage.setOnClickListener(this);
            viewHolder.cafeName = (TextView) convertView.findViewById(R.id.txt_cafe_name);
            viewHolder.cafeName.setOnClickListener(this);
            viewHolder.otherActionButton = (ImageView) convertView.findViewById(R.id.btn_other_action);
            viewHolder.otherActionButton.setOnClickListener(this);
            viewHolder.awardImage = (ImageView) convertView.findViewById(R.id.img_award_title);
            convertView.setTag(viewHolder);

        }
        else {
            viewHolder = (ContributionViewHolder) convertView.getTag();
        }

        viewHolder.image.setImageUrl(contribution.getImage(), CafeSnapApplication.getImageLoader());
        viewHolder.likeCount
                .setText("いいね！" + contribution.getLikeCount() + "人");
        viewHolder.timestamp.setText(TimeFormatter.formatRelativeTime(contribution.getMinutes(), contribution.getTime()));
        viewHolder.userName.setText(contribution.getContributor().getNickname());
        // A recycled row keeps the previous post's text, so an empty comment must be cleared
        // explicitly; LinkMovementMethod makes the links set by setComment tappable.
        if (!TextUtils.isEmpty((contribution.getComment()))) {
            viewHolder.comment.setComment(contribution);
            viewHolder.comment.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            viewHolder.comment.setText("");
        }

        viewHolder.commentCount.setText(StringUtils.formatCommentCount(contribution.getCommentCount()));
        // Both branches set the state, because a recycled button keeps the activation of the post
        // it showed before.
        if (contribution.getLikeStatus() == 1) {
            viewHolder.likeButton.setActivated(true);
        }
        else {
            viewHolder.likeButton.setActivated(false);
        }

        viewHolder.cafeName.setText(contribution.getCafeName());
        viewHolder.userPicture.setImagePath(contribution.getContributor().getImage());
        viewHolder.awardImage.setVisibility(contribution.getContributor().hasAwardTitle()?View.VISIBLE:View.GONE);
        // Keyed tags on likeButton: contribution id, like count view, list position
        viewHolder.likeButton.setTag(100000001, contribution.getContributionId());
        viewHolder.likeButton.setTag(100000002, viewHolder.likeCount);
        // onLikeClicked reads this position back to fetch the Contribution; it is rewritten on
        // every bind, so it matches the post the row currently shows.
        viewHolder.likeButton.setTag(100000003, position);

        viewHolder.userPicture.setTag(contribution.getContributor().getUserId());
        viewHolder.userName.setTag(contribution.getContributor().getUserId());
        viewHolder.commentCount.setTag(contribution);
        viewHolder.commentImage.setTag(contribution);
        viewHolder.likeCount.setTag(contribution);
        viewHolder.cafeName.setTag(contribution);
        viewHolder.otherActionButton.setTag(contribution);
        // The image's tag holds the row's like button, not a Contribution.
        viewHolder.image.setTag(viewHolder.likeButton);

        return convertView;
    }
}
