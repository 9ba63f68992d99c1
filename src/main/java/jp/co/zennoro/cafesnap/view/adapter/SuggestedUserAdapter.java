/*
 * Binds suggested user profiles into rows with an avatar, a nickname and a follow button. Each
 * bind tags the row layout, the avatar and the nickname with the user id and makes this adapter
 * their click listener. onClick records an event and then opens the profile for the tagged id. The
 * follow button is bound with status 0 and a null position for every user.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.api.model.UserProfile;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.FollowButton;

public class SuggestedUserAdapter extends RecyclerView.Adapter<SuggestedUserAdapter.SuggestedUserViewHolder> implements OnClickListener {

    private List<UserProfile> users = new ArrayList<UserProfile>();

    private Context context;

    public SuggestedUserAdapter(Context context, List<UserProfile> users) {
        this.context = context;
        this.users = users;
    }

    /**
     * ユーザーのプロフィールを開く。
     *
     * @param view 行、ユーザー画像またはニックネームのView
     */
    private void openProfile(View view) {
        // The tag is the user id string set in onBindViewHolder, so only views tagged there should
        // reach this method.
        String userId = (String) view.getTag();
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("other.user.id", userId);
        context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(SuggestedUserViewHolder holder, int position) {
        UserProfile user = users.get(position);

        holder.layout.setOnClickListener(this);
        holder.layout.setTag(user.getUserId());

        holder.avatar.setImagePath(user.getUserImage());
        holder.avatar.setOnClickListener(this);
        holder.avatar.setTag(user.getUserId());

        holder.nickname.setText(user.getNickname());
        holder.nickname.setOnClickListener(this);
        holder.nickname.setTag(user.getUserId());

        // Every row is bound with status 0 and a null position, not with a per-user value.
        holder.followButton.bind(LoginStore.getLoginUser(context), 0, user.getUserId(), null);
    }

    @Override
    public SuggestedUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(context).inflate(R.layout.item_suggested_user, parent, false);
        return new SuggestedUserViewHolder(view);
    }

    @Override
    public void onClick(View view) {
        // The context must be an AppCompatActivity with a non-null title; otherwise this line
        // throws before any branch runs.
        String screenName = ((AppCompatActivity) context).getTitle().toString();

        switch (view.getId()) {
            // All three views open the same profile because they carry the same user id tag. The
            // event is recorded before the activity starts.
            case R.id.layout_suggested_users:
            case R.id.img_user:
            case R.id.txt_user_nickname:
                CafeSnapApplication.trackEvent("ユーザ一覧のアイテムをタップ", null);
                openProfile(view);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Holds only view references; listeners and tags are set on each bind.
     */
    public class SuggestedUserViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;

        private CircleUserImageView avatar;

        private TextView nickname;

        private FollowButton followButton;

        public SuggestedUserViewHolder(View v) {
            super(v);

            layout = (LinearLayout) v.findViewById(R.id.layout_suggested_users);

            avatar = (CircleUserImageView) v.findViewById(R.id.img_user);
            nickname = (TextView) v.findViewById(R.id.txt_user_nickname);
            followButton = (FollowButton) v.findViewById(R.id.btn_follow);
        }
    }
}
