/*
 * Shows a list of ImageRef items as square network images, one per holder, and reports the tapped
 * item's id to an optional listener. The adapter keeps the list it was given by reference, so the
 * caller adds to that list and then calls a notify method.
 */
package jp.co.zennoro.cafesnap.view.fragment.common.thumbnail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.ImageRef;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;

/**
 * RecyclerViewで使用される、サムネ画像Adapter
 *
 */
public class ThumbnailAdapter<T extends ImageRef> extends RecyclerView.Adapter<ThumbnailAdapter<T>.ThumbnailViewHolder> {

    private List<T> items;

    private LayoutInflater inflater;
    private Context context;

    public interface ThumbnailItemClickListener {
        void onItemClick(int id);
    }

    private ThumbnailItemClickListener itemClickListener;

    public ThumbnailAdapter(Context context, List<T> items){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        // Skips binding when the list is missing or the position is past its end, leaving the
        // holder as it was.
        if (this.items == null || position >= this.items.size()) return;

        ImageRef item = this.items.get(position);
        holder.image.setImageUrl(item.getImage(),
                CafeSnapApplication.getImageLoader());
        // The item id is stored as the tag so the shared click code can read it without keeping
        // the item.
        holder.image.setTag(Integer.valueOf(item.getId()));

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = (int)view.getTag();
                // Clicks before setListener is called, or after it is set to null, are dropped.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(id);
                }
            }
        });
        // 選択時にリップル効果
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            Drawable foreground = context.getResources().getDrawable(outValue.resourceId, context.getTheme());
            holder.image.setForeground(foreground);
        }
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThumbnailViewHolder(this.inflater
                .inflate(R.layout.item_square_image_recycler_view, parent, false));
    }

    public void setListener(ThumbnailItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Inner class, so each holder is tied to the adapter instance that created it.
     */
    class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        SquareNetworkImageView image;
        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            this.image =  (SquareNetworkImageView)itemView.findViewById(R.id.image);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
