/*
 * Lists cafes from a store history in a recycler view, each row showing picture, cafe name, area
 * and a favorite button. Binding puts the FavoriteCafe on both the favorite button and the row as
 * tags. A favorite change writes the new status back into that cafe object, so binding the row
 * again later shows the updated status. A row click hands the cafe to the click listener.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.FavoriteCafe;
import jp.co.zennoro.cafesnap.api.model.CafeFavoriteStatus;
import jp.co.zennoro.cafesnap.view.FavoriteButton;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;
import jp.co.zennoro.cafesnap.view.adapter.entities.ListSubtitleView;
import jp.co.zennoro.cafesnap.view.adapter.entities.ListTitleView;

public class StoreHistoryAdapter  extends RecyclerView.Adapter<StoreHistoryAdapter.StoreHistoryViewHolder> {
    private Context context;
    private ArrayList<FavoriteCafe> items;
    /**
     * Static, so it is shared by all instances of this adapter; the static view holder reads it
     * directly, and each setStoreClickListener call replaces it for every instance.
     */
    private static ResultCallback<FavoriteCafe> clickListener;

    public StoreHistoryAdapter(Context context, ArrayList<FavoriteCafe> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Appends to the held list without notifying the adapter; the caller must signal the change.
     */
    public void appendStores(ArrayList<FavoriteCafe> stores) {
        items.addAll(stores);
    }

    @Override
    public void onBindViewHolder(StoreHistoryViewHolder holder, int position) {
        FavoriteCafe store = items.get(position);
        holder.image.setImageUrl(store.getImage(), CafeSnapApplication.getImageLoader());
        holder.storeName.setText(store.getCafeName());
        holder.areaName.setText(store.getAreaName());
        holder.favoriteButton.setCafeID(store.getCafeId());
        holder.favoriteButton.setStatus(store.getFavoriteStatus());
        // A new listener is made per bind; it reads the cafe from the button's tag when the event
        // fires, and that tag is set below in this same bind.
        holder.favoriteButton.setOnFavoriteEventListener(new FavoriteButton.OnFavoriteEventListener() {
            @Override
            public void onFavoriteChanged(CafeFavoriteStatus newFavoriteStatus, FavoriteButton button) {
                FavoriteCafe cafe = (FavoriteCafe) button.getTag();
                // Updating the model keeps the status right when this row scrolls away and is
                // bound again.
                cafe.setFavoriteStatus(newFavoriteStatus.getStatus());
            }
        });
        holder.favoriteButton.setTag(store);
        holder.itemView.setTag(store);
    }

    @Override
    public StoreHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_store_history, parent, false);
        return new StoreHistoryViewHolder(view);
    }

    public void setStoreClickListener(ResultCallback<FavoriteCafe> listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class StoreHistoryViewHolder extends RecyclerView.ViewHolder {
        public SquareNetworkImageView image;
        public ListTitleView storeName;
        public ListSubtitleView areaName;
        public FavoriteButton favoriteButton;

        public StoreHistoryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoriteCafe cafe = (FavoriteCafe) v.getTag();
                    // With no listener set, a row click does nothing.
                    if (clickListener == null) {
                        return;
                    }

                    clickListener.onResult(cafe);
                }
            });
            image = (SquareNetworkImageView) itemView.findViewById(R.id.image);
            storeName = (ListTitleView) itemView.findViewById(R.id.store_name);
            areaName = (ListSubtitleView) itemView.findViewById(R.id.area_name);
            favoriteButton = (FavoriteButton) itemView.findViewById(R.id.favorite_button);
        }
    }
}
