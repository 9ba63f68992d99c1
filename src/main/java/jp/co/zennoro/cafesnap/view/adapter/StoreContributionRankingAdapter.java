/*
 * Shows a store's contribution ranking in a recycler list, each row with rank, user picture,
 * contribution count, nickname and a follow button. The top three ranks use a badge image and
 * other ranks use a rank text. Visibility is reset on every bind so recycled rows don't keep the
 * previous rank's layout. Each bound row stores its UserRanking as the item view tag. Tapping a
 * row reads that tag back and opens the profile screen for that user, passing the user id as an
 * intent extra.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.api.model.UserRanking;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.FollowButton;

public class StoreContributionRankingAdapter extends RecyclerView.Adapter<StoreContributionRankingAdapter.RankingViewHolder> {
    private Context context;
    /**
     * The initial empty list is replaced by the constructor's list, which is held by reference.
     */
    private ArrayList<UserRanking> items = new ArrayList<>();

    public StoreContributionRankingAdapter(Context context, ArrayList<UserRanking> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(RankingViewHolder holder, int position) {
        UserRanking ranking = items.get(position);
        // Both views are made visible before the switch so a row recycled from another kind of
        // rank starts from a known state; the switch then hides one of them.
        holder.rankBadge.setVisibility(View.VISIBLE);
        holder.rankText.setVisibility(View.VISIBLE);

        // Top three ranks show a badge image, the rest show the rank as text
        switch (ranking.getRank()) {
            case 1:
                holder.rankBadge.setImageResource(R.drawable.rank_badge1);
                holder.rankText.setVisibility(View.GONE);
                break;
            case 2:
                holder.rankBadge.setImageResource(R.drawable.rank_badge2);
                holder.rankText.setVisibility(View.GONE);
                break;
            case 3:
                holder.rankBadge.setImageResource(R.drawable.rank_badge3);
                holder.rankText.setVisibility(View.GONE);
                break;
            default:
                // For rank 12, for example, the text shows "12" followed by the rank suffix and
                // the badge is hidden.
                holder.rankText.setText(String.valueOf(ranking.getRank()) + "位");
                holder.rankBadge.setVisibility(View.GONE);
        }

        holder.userIcon.setImagePath(ranking.getUserImage());
        holder.contributionText.setText(String.valueOf(ranking.getContributionCount()));
        holder.nicknameText.setText(ranking.getNickname());
        // The follow button is given the logged-in user from LoginStore, the ranked user's follow
        // status, their id and the row position.
        holder.followButton.bind(LoginStore.getLoginUser(context), ranking.getFollowStatus(), ranking.getUserId(), position);
        // The click handler set up in the view holder depends on this tag to know which user's
        // profile to open.
        holder.itemView.setTag(ranking);
    }

    @Override
    public RankingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_store_contribution_ranking, parent, false);
        RankingViewHolder holder = new RankingViewHolder(view);

        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class RankingViewHolder extends RecyclerView.ViewHolder {
        private ImageView rankBadge;
        private TextView rankText;
        private CircleUserImageView userIcon;
        private TextView contributionText;
        private FollowButton followButton;
        private TextView nicknameText;
        public RankingViewHolder(View itemView) {
            super(itemView);
            // The listener is attached once per holder rather than on each bind; as an inner class
            // it uses the adapter's context to start the activity.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserRanking ranking = (UserRanking) v.getTag();
                    // A row that has never been bound has no tag, so the click does nothing.
                    if (ranking == null) {
                        return;
                    }

                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("other.user.id", ranking.getUserId());
                    context.startActivity(intent);
                }
            });

            rankBadge = (ImageView) itemView.findViewById(R.id.img_badge_picture);
            rankText = (TextView) itemView.findViewById(R.id.txt_rank);
            userIcon = (CircleUserImageView) itemView.findViewById(R.id.img_user_picture);
            contributionText = (TextView) itemView.findViewById(R.id.txt_contribution_count);
            followButton = (FollowButton) itemView.findViewById(R.id.btn_follow);
            nicknameText = (TextView) itemView.findViewById(R.id.txt_nickname);
        }
    }
}
