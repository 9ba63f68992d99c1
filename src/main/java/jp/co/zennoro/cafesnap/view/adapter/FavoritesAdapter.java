/*
 * Binds cafes to recycler rows showing name, area, picture, a tag grid and a favorite button, for
 * a list whose cafes share one favorite status given at construction. Each bound row carries its
 * Cafe as the tag of both the root view and the favorite button. The adapter listens to both and
 * reads the tag back to know which cafe was touched. When a button reports a status different from
 * the list's status, that cafe is removed with a removal notice. A row click goes to the tag click
 * listener with the cafe id and name.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.Cafe;
import jp.co.zennoro.cafesnap.api.model.CafeFavoriteStatus;
import jp.co.zennoro.cafesnap.view.FavoriteButton;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;
import jp.co.zennoro.cafesnap.view.StaticGridView;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoritesViewHolder> implements View.OnClickListener, FavoriteButton.OnFavoriteEventListener {
    private List<Cafe> stores = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    private TagClickListener tagClickListener;
    /**
     * The favorite status every row in this list is expected to have; it is pushed into each
     * favorite button and compared against in onFavoriteChanged.
     */
    private int status = 0;

    public FavoritesAdapter(Context context, List<Cafe> stores, int status) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // The list is kept by reference, so addStores and removals also change the caller's list.
        this.stores = stores;
        this.status = status;
    }

    /**
     * Appends without notifying the adapter; the caller must signal the change before new rows are
     * drawn.
     */
    public void addStores(List<Cafe> stores) {
        this.stores.addAll(stores);
    }

    public interface TagClickListener {
        public void onTagSelected(int cafeId, String tagName);
    }

    public void setTagClickListener(TagClickListener listener) {
        tagClickListener = listener;
    }

    @Override
    public void onBindViewHolder(FavoritesViewHolder holder, int position) {
        Cafe store = stores.get(position);
        holder.nameText .setText    (store.getName());
        holder.areaText .setText    (store.getAreaName());
        // onFavoriteChanged finds the cafe to remove through button.getTag(), so this tag must be
        // set on every bind.
        holder.favoriteButton.setTag    (store);
        holder.favoriteButton.setOnFavoriteEventListener(this);
        holder.favoriteButton.setCafeID    (store.getCafeId());
        holder.favoriteButton.setStatus    (status);
        // A fresh tag adapter is built on every bind, so a recycled row never keeps the previous
        // cafe's tags.
        StoreTagAdapter adapter = new StoreTagAdapter(context.getApplicationContext(), store.getTags());
        holder.tagGrid         .setAdapter    (adapter);
        holder.image.setDefaultImageResId(R.drawable.blank_image);
        holder.image.setImageUrl(store.getImage(), CafeSnapApplication.getImageLoader());

        holder.root.setOnClickListener(this);
        holder.root.setTag(store);
    }

    @Override
    public FavoritesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_favorites, parent, false);
        FavoritesViewHolder holder = new FavoritesViewHolder(view);
        return holder;
    }

    @Override
    public void onFavoriteChanged(CafeFavoriteStatus newFavoriteStatus, FavoriteButton button) {
        // A store whose status no longer matches this list is removed from it
        Cafe selected = (Cafe) button.getTag();
        if (newFavoriteStatus.getStatus() != status) {
            // The position is looked up when the event arrives rather than taken from bind time,
            // because earlier removals may have shifted rows; notifyItemRemoved with that index
            // animates just the one row out.
            int position = stores.indexOf(selected);
            stores.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener a row click is ignored; the root's tag, set in onBindViewHolder,
        // supplies the cafe.
        if (tagClickListener != null) {
            Cafe cafe = (Cafe) v.getTag();
            tagClickListener.onTagSelected(cafe.getCafeId(), cafe.getName());
        }
    }

    @Override
    public int getItemCount() {
        return stores.size();
    }

    static class FavoritesViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private TextView nameText;
        private TextView areaText;
        private FavoriteButton favoriteButton;
        private StaticGridView tagGrid;
        private SquareNetworkImageView image;

        public FavoritesViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            nameText = (TextView) itemView.findViewById(R.id.txt_favorites_store_name);
            areaText = (TextView) itemView.findViewById(R.id.txt_favorites_area_name);
            favoriteButton = (FavoriteButton) itemView.findViewById(R.id.img_favorites_star);
            // The star button is forced visible on every created row, whatever its layout sets.
            favoriteButton.setVisibility(View.VISIBLE);
            tagGrid = (StaticGridView) itemView.findViewById(R.id.grid_favorites_tags);
            image = (SquareNetworkImageView) itemView.findViewById(R.id.img_favorites_store_picture);
        }
    }
}
