/*
 * Feeds a RecyclerView grid of contribution images. onCreateViewHolder inflates a cell holding one
 * SquareNetworkImageView; onBindViewHolder loads that item's image through the application's image
 * loader, makes the adapter the view's click listener and stores the position in the view's tag.
 * onClick reads the position back and passes it to the optional OnItemClickListener, which can map
 * it to a Contribution through getItem.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;

public class ContributionGridAdapter extends RecyclerView.Adapter<ContributionGridAdapter.ContributionViewHolder> implements View.OnClickListener {
    private LayoutInflater inflater;
    private List<Contribution> items = new ArrayList<Contribution>();
    private OnItemClickListener itemClickListener;

    public ContributionGridAdapter(Context context, List<Contribution> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Appends into the list given to the constructor, so the caller's list grows too; it sends no
     * change notification itself.
     */
    public void addAll(List<Contribution> items) {
        this.items.addAll(items);
    }

    public Contribution getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public void onBindViewHolder(ContributionViewHolder holder, int position) {
        // A position past the end or a null entry leaves the holder untouched, so it keeps
        // whatever image and tag it had before.
        if (this.items != null && this.items.size() > position &&
                this.items.get(position) != null) {
            Contribution cont = this.items.get(position);
            holder.imageView.setImageUrl(cont.getImage(), CafeSnapApplication.getImageLoader());
            holder.imageView.setOnClickListener(this);
            // view tag key holding the adapter position
            holder.imageView.setTag(100000002, position);
        }
    }

    @Override
    public ContributionViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

        View view = inflater.inflate(R.layout.item_profile_contribution_grid, viewGroup, false);
        ContributionViewHolder holder = new ContributionViewHolder(view);
        return holder;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    class ContributionViewHolder extends RecyclerView.ViewHolder {
        SquareNetworkImageView imageView;

        public ContributionViewHolder(View itemView) {
            super(itemView);
            this.imageView = (SquareNetworkImageView) itemView.findViewById(R.id.img_contribution);
        }
    }

    @Override
    public void onClick(View v) {
        // The position comes from the tag set at bind time; with no listener set the click is
        // dropped.
        int position = (Integer) v.getTag(100000002);
        if (this.itemClickListener != null) {
            this.itemClickListener.onItemClick(position);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Extending Serializable lets an implementation be stored in a Bundle or Intent extra.
     */
    public interface OnItemClickListener extends Serializable {
        public void onItemClick(int position);
    }
}
