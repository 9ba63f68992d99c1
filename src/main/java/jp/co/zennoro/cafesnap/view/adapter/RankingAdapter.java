/*
 * Binds contribution rankings into cells that show an image, a like count, a nickname and a rank.
 * Ranks 1 to 3 use a badge image and hide the rank background and number; other ranks show the
 * number over a background. Binding stores the ranking on the cell root, and the click listener
 * made with each holder reads it back to open the single contribution screen for that contribution
 * id.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.api.model.ContributionRanking;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;

public class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.RankingViewHolder> {
    /**
     * Held by reference from the constructor; binding and getItemCount read it directly.
     */
    ArrayList<ContributionRanking> items = new ArrayList<ContributionRanking>();

    Context context;

    public RankingAdapter(Context context, ArrayList<ContributionRanking> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(RankingAdapter.RankingViewHolder holder, int position) {
        ContributionRanking item = items.get(position);

        holder.image.setImageUrl(item.getContributionImage(), CafeSnapApplication.getImageLoader());

        // Rank 4 hides the icon and shows the background with the text "4". Any rank of 3 or
        // lower, including 0 or negative values, takes the icon path, but only 1, 2 and 3 set an
        // icon drawable below.
        if (item.getRank() <= 3) {
            holder.rankIcon.setVisibility(View.VISIBLE);
            holder.rankBackground.setVisibility(View.GONE);
            holder.rankText.setVisibility(View.GONE);
        } else {
            holder.rankIcon.setVisibility(View.GONE);
            holder.rankBackground.setVisibility(View.VISIBLE);
            holder.rankText.setVisibility(View.VISIBLE);
        }

        // Ranks 1 to 3 pick a badge drawable; any other rank sets the number text, which is
        // visible only for ranks above 3.
        switch (item.getRank()) {
        case 1:
            holder.rankIcon.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.rank_badge1));
            break;
        case 2:
            holder.rankIcon.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.rank_badge2));
            break;
        case 3:
            holder.rankIcon.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.rank_badge3));
            break;
        default:
            holder.rankText.setText(String.valueOf(item.getRank()));
            break;
        }

        holder.likeCount.setText(String.valueOf(item.getLikeCount()));
        holder.nickname.setText(item.getNickname());

        // Set on every bind, so a tap on a recycled cell opens the contribution it now shows.
        holder.itemView.setTag(item);
    }

    @Override
    public RankingAdapter.RankingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_like_ranking, parent, false);
        return new RankingViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class RankingViewHolder extends RecyclerView.ViewHolder {
        private SquareNetworkImageView image;

        private TextView likeCount;

        private TextView nickname;

        private ImageView rankIcon;

        private ImageView rankBackground;

        private TextView rankText;

        public RankingViewHolder(View v) {
            super(v);

            // Attached once per holder. It reads the item from the tag when tapped rather than
            // capturing one, and a null tag, before the first bind, is ignored.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContributionRanking item = (ContributionRanking) view.getTag();
                    if (item == null) {
                        return;
                    }
                    Intent intent = new Intent(context, SingleContributionActivity.class);
                    intent.putExtra("contribution.id", item.getContributionId());
                    context.startActivity(intent);
                }
            });

            image = (SquareNetworkImageView) v.findViewById(R.id.img_contribution);
            likeCount = (TextView) v.findViewById(R.id.txt_like_count);
            nickname = (TextView) v.findViewById(R.id.txt_nickname);

            rankIcon = (ImageView) v.findViewById(R.id.img_rank_number);
            rankBackground = (ImageView) v.findViewById(R.id.img_rank_background);
            rankText = (TextView) v.findViewById(R.id.txt_rank);
        }
    }
}
