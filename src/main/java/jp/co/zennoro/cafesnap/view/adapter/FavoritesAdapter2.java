/*
 * Shows a list of Cafe objects as RecyclerView rows with name, area, a grid of tags and a network
 * photo, and can show a star button on each row. The adapter is the click listener for every row
 * and every star: onClick reads the Cafe tagged on the clicked view and checks the view id. A star
 * click hands the cafe to the FavoriteListener; any other click opens StoreDetailActivity with the
 * cafe's id and name. addItems and removeItem change the list without notifying the RecyclerView,
 * so callers must refresh it themselves.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.api.model.Cafe;
import jp.co.zennoro.cafesnap.fragment.FavoriteListener;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;
import jp.co.zennoro.cafesnap.view.StaticGridView;

public class FavoritesAdapter2 extends RecyclerView.Adapter<FavoritesAdapter2.FavoritesViewHolder> implements View.OnClickListener {
    private boolean showStar;
    private LayoutInflater inflater;
    private List<Cafe> items;
    private Context context;
    private FavoriteListener favoriteListener;

    /**
     * The caller's list is kept itself, not copied, so addItems and removeItem also change the
     * list the caller holds.
     */
    public FavoritesAdapter2(Context context, List<Cafe> items, boolean showStar) {
        this.items = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.showStar = showStar;
    }

    public void addItems(List<Cafe> newItems) {
        this.items.addAll(newItems);
    }

    /**
     * Returns -1 when the cafe is not in the list; matching follows Cafe.equals.
     */
    public int findPosition(Cafe item) {
        return items.indexOf(item);
    }

    @Override
    public FavoritesAdapter2.FavoritesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // showStar is passed to the holder so it decides once, at creation, whether to look up and
        // show the star button.
        return new FavoritesAdapter2.FavoritesViewHolder(inflater.inflate(R.layout.list_item_favorites,
                parent, false), showStar);
    }

    @Override
    public void onBindViewHolder(final FavoritesAdapter2.FavoritesViewHolder holder, int position) {
        // On a null list, an out-of-range position or a null cafe, the row is left with whatever a
        // recycled holder last showed.
        if (items == null || items.size() <= position || items.get(position) == null)
            return;
        final Cafe cafe = items.get(position);

        holder.nameView.setText(cafe.getName());
        holder.areaView.setText(cafe.getAreaName());

        // When showStar is false the holder's starButton is null, so it must only be touched
        // inside this check.
        if (showStar) {
            holder.starButton.setTag(cafe);
            holder.starButton.setOnClickListener(this);
        }

        // A new StoreTagAdapter is built on every bind, so the tag grid always matches the current
        // cafe.
        StoreTagAdapter adapter = new StoreTagAdapter(context.getApplicationContext(),
                cafe.getTags());
        holder.tagGrid.setAdapter(adapter);

        // 写真セット
        holder.pictureView.setDefaultImageResId(R.drawable.blank_image);
        // The blank placeholder is set before the URL so a recycled row does not show the previous
        // cafe's photo while the new one loads.
        holder.pictureView.setImageUrl(cafe.getImage(), CafeSnapApplication.getImageLoader());

        // onClick depends on this tag to know which cafe was tapped.
        holder.rootView.setTag(cafe);
        holder.rootView.setOnClickListener(this);
    }


    class FavoritesViewHolder extends RecyclerView.ViewHolder {

        public FavoritesViewHolder(View itemView, boolean showStar) {
            super(itemView);

            this.rootView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.txt_favorites_store_name);
            areaView = (TextView) itemView.findViewById(R.id.txt_favorites_area_name);
            // Without showStar the star is never looked up and starButton stays null.
            if (showStar) {
                starButton = (ImageButton) itemView.findViewById(R.id.img_favorites_star);
                starButton.setVisibility(View.VISIBLE);
            }
            tagGrid = (StaticGridView) itemView.findViewById(R.id.grid_favorites_tags);
            pictureView = (SquareNetworkImageView) itemView.findViewById(R.id.img_favorites_store_picture);
        }

        private View rootView;

        private TextView nameView;
        private TextView areaView;
        private ImageButton starButton;
        private StaticGridView tagGrid;
        private SquareNetworkImageView pictureView;
    }

    /**
     * Removes only the first cafe equal to the argument; the caller must notify the RecyclerView.
     */
    public void removeItem(Cafe item) {
        this.items.remove(item);
    }

    /**
     * With showStar on, this must be set before any star is tapped, because onClick calls the
     * listener without checking for null.
     */
    public void setFavoriteListener(FavoriteListener listener) {
        this.favoriteListener = listener;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Every view other than the star, in practice the row's root view, opens the detail
        // screen.
        if (id != R.id.img_favorites_star) {
            // start store detail activity
            Cafe cafe = (Cafe) view.getTag();
            Intent intent = new Intent(context, StoreDetailActivity.class);
            // StoreDetailActivity receives the cafe under the extras "cafe.id" and "cafe.name".
            intent.putExtra("cafe.id", cafe.getCafeId());
            intent.putExtra("cafe.name", cafe.getName());
            context.startActivity(intent);
        } else {
            // The star's tag was set to its row's cafe in onBindViewHolder.
            Cafe cafe = (Cafe) view.getTag();
            favoriteListener.onFavoriteAdded(cafe);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
