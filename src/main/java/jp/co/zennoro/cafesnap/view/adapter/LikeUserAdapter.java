/*
 * Lists the users who liked a post, each with an avatar, nickname, follow button and optional
 * award badge, reusing row views through a tag-held holder. The follow button reports back to this
 * adapter. On success it records the new follow status in the list so that reused rows show it,
 * and on failure it shows an error dialog.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.UserInfo;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.FollowButton;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 いいねユーザ用のアダプター
 */
public class LikeUserAdapter extends ArrayAdapter<UserInfo> implements FollowButton.OnFollowEventListener {

    /**
     * The same list passed to the superclass; getCount and getView read this field.
     */
    private List<UserInfo> users = new ArrayList<>();
    private Context context;
    private String currentUserId;

    public LikeUserAdapter(Context context, List<UserInfo> users, String currentUserId) {
        super(context, 0, users);
        this.context = context;
        this.users = users;
        this.currentUserId = currentUserId;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        UserInfo user = users.get(position);

        LikeUserHolder holder;

        // A new row is inflated and its holder cached once, and the follow listener is attached
        // here only, since later reuse keeps the same button.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_item_like_user, parent, false);

            holder = new LikeUserHolder();
            holder.avatar = (CircleUserImageView) convertView.findViewById(R.id.img_like_user);
            holder.nameText = (TextView) convertView.findViewById(R.id.txt_like_user_name);
            holder.followButton = (FollowButton) convertView.findViewById(R.id.btn_follow);
            holder.followButton.setOnFollowEventListener(this);
            holder.awardImage = (ImageView) convertView.findViewById(R.id.img_award_title);

            convertView.setTag(holder);
        } else {
            holder = (LikeUserHolder) convertView.getTag();
        }

        holder.avatar.setImagePath(user.getUserImage());
        holder.nameText.setText(user.getNickname());
        // The row position is given to the button so that onSuccess can find the matching user
        // later.
        holder.followButton.bind(LoginStore.getLoginUser(context), user.getStatus(), user.getUserId(), position);
        // Visibility is set in both directions because a reused row may still show the previous
        // user's badge.
        holder.awardImage.setVisibility(user.hasAwardTitle() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public void onSuccess(JSONObject response, FollowButton followButton) {
        followButton.trackFollowAction(currentUserId);
        // The status becomes 1 if the button is now checked, otherwise 0.
        users.get(followButton.getPosition()).setStatus(followButton.isChecked() ? 1 : 0);
    }

    @Override
    public void onFailure(com.android.volley.VolleyError error) {
        String message = "通信に失敗しました";
        // Requires the adapter's context to be an AppCompatActivity.
        ErrorDialogFragment.newInstance(message, error).showIn(((AppCompatActivity)getContext()).getSupportFragmentManager());
    }

    class LikeUserHolder {
        private CircleUserImageView avatar;
        private TextView nameText;
        private FollowButton followButton;
        private ImageView awardImage;
    }
}
