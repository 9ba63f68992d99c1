/*
 * Shows UserInfo rows with avatar, nickname, name and a FollowButton, and acts both as the row
 * click listener and as every follow button's event listener. A row tap opens ProfileActivity for
 * that user. A successful follow action records tracking against the profile user id. It then
 * writes the button's new checked state back into the UserInfo at the button's stored position, so
 * rebinding that row shows the updated status. A failed request shows an error dialog in the
 * adapter's activity.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.android.volley.VolleyError;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.api.model.UserInfo;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.FollowButton;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class FollowerAdapter extends RecyclerView.Adapter<FollowerAdapter.FollowerViewHolder>
        implements FollowButton.OnFollowEventListener, View.OnClickListener {

    private List<UserInfo> items;
    private String profileUserId;
    private Context context;
    private LayoutInflater inflater;

    /**
     * The caller's list is kept itself, not copied, so addItems changes the caller's list too.
     */
    public FollowerAdapter(Context context, List<UserInfo> items, String profileUserId) {
        this.items = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);

        this.context = context;
        this.items = items;
        this.profileUserId = profileUserId;
    }

    /**
     * Shown in the activity the adapter was created with (the follow/follower list screen).
     */
    @Override
    public void onFailure(VolleyError error) {
        // The cast means the adapter's Context must be an AppCompatActivity; any other Context
        // throws ClassCastException here.
        ErrorDialogFragment
                .newInstance("通信に失敗しました", error)
                .showIn(((AppCompatActivity) context).getSupportFragmentManager());
    }

    /**
     * Appends without notifying the RecyclerView; the caller must refresh it.
     */
    public void addItems(List<UserInfo> newItems) {
        this.items.addAll(newItems);
    }

    class FollowerViewHolder extends RecyclerView.ViewHolder {

        public FollowerViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;

            avatarView = (CircleUserImageView) itemView.findViewById(R.id.img_user_picture);
            nicknameView = (TextView) itemView.findViewById(R.id.txt_nickname);
            nameView = (TextView) itemView.findViewById(R.id.txt_name);
            followButton = (FollowButton) itemView.findViewById(R.id.btn_follow);
        }

        View rootView;
        CircleUserImageView avatarView;
        TextView nicknameView;
        TextView nameView;
        FollowButton followButton;
    }

    @Override
    public FollowerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FollowerAdapter.FollowerViewHolder(inflater.inflate(R.layout.item_follow_follower_user,
                parent, false));
    }

    @Override
    public void onBindViewHolder(final FollowerViewHolder holder, int position) {
        // On a null list, out-of-range position or null user, the recycled row keeps its previous
        // content.
        if (items == null || items.size() <= position || items.get(position) == null)
            return;

        UserInfo item = items.get(position);

        // set nickname
        holder.nicknameView.setText(item.getNickname());

        // set avatar
        if (!TextUtils.isEmpty(item.getUserImage())) {
            // With an image path the no-image circle is registered as the error image; with none
            // it is shown directly.
            holder.avatarView.setErrorImageResId(R.drawable.user_no_image_circle);
            holder.avatarView.setImagePath(item.getUserImage());
        } else {
            holder.avatarView.setImageResource(R.drawable.user_no_image_circle);
        }

        // set name
        if (!TextUtils.isEmpty(item.getName())) {
            holder.nameView.setText(item.getName());
        } else {
            // Cleared explicitly so a recycled row does not keep the previous user's name.
            holder.nameView.setText("");
        }

        // init follow button
        holder.followButton.bind(LoginStore.getLoginUser(context), item.getStatus(),
                item.getUserId(), position);

        // Set on every bind so recycled buttons report to this adapter.
        holder.followButton.setOnFollowEventListener(this);

        holder.rootView.setTag(item);
        holder.rootView.setOnClickListener(this);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onSuccess(JSONObject data, FollowButton followButton) {
        // Tracking is recorded against the user whose profile the list belongs to, not the row's
        // user.
        followButton.trackFollowAction(profileUserId);

        // Uses the position captured at bind time; e.g. a button left checked after the action
        // stores status 1 in that user, unchecked stores 0.
        UserInfo item = items.get(followButton.getPosition());
        int status = followButton.isChecked() ? 1 : 0;
        item.setStatus(status);
    }

    @Override
    public void onClick(View v) {
        // start profile activity
        UserInfo user = (UserInfo) v.getTag();

        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("other.user.id", user.getUserId());

        context.startActivity(intent);
    }
}
