/*
 * Fills a grid with user-ranking cells, each showing a rank badge, a circular user picture and a
 * nickname. getView inflates a cell only when no recycled view is given. It then looks up the
 * three child views again on every call and fills them from the ranking at that position. The
 * holder object only carries these lookups within a single call. getItem and getItemId return null
 * and 0, so callers work from the list passed to the constructor.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.UserRanking;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;

public class GridRankingAdapter extends BaseAdapter {
    /**
     * Held by reference; getCount follows its current size.
     */
    private ArrayList<UserRanking> items;
    private Context context;

    public GridRankingAdapter(Context context, ArrayList<UserRanking> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridRankingHolder holder = new GridRankingHolder();

        // Only a cell's first use inflates the layout; a recycled cell already has its children.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_item_store_contribution_ranking, parent, false);
            holder = new GridRankingHolder();
        }

        // The children are found on each call instead of being stored in the view's tag, so every
        // bind repeats the lookups.
        holder.badge = (ImageView) convertView.findViewById(R.id.img_badge_picture);
        holder.userIcon = (CircleUserImageView) convertView.findViewById(R.id.img_user_picture);
        holder.nickname = (TextView) convertView.findViewById(R.id.txt_user_nickname);

        // Only ranks 1, 2 and 3 set a badge image; any other rank clears it here.
        switch(items.get(position).getRank()) {
            case 1:
                holder.badge.setImageResource(R.drawable.rank_badge1);
                break;
            case 2:
                holder.badge.setImageResource(R.drawable.rank_badge2);
                break;
            case 3:
                holder.badge.setImageResource(R.drawable.rank_badge3);
                break;
            default:
                holder.badge.setImageDrawable(null);
                break;
        }

        // Picture and nickname are set for every rank; for rank 5, for example, the cell shows
        // both with an empty badge.
        holder.userIcon.setImagePath(items.get(position).getUserImage());
        holder.nickname.setText(items.get(position).getNickname());

        return convertView;
    }

    private static class GridRankingHolder {
        private ImageView badge;
        private CircleUserImageView userIcon;
        private TextView nickname;
    }
}
