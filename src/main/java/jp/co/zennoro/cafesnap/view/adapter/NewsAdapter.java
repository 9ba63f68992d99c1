/*
 * Shows LinkBanner items as RecyclerView rows with a title and cover image; tapping a row opens
 * StaticWebViewActivity on the banner's link with its title. The click listener is attached once
 * per holder when it is created and reads the banner from the item view's tag. onBindViewHolder
 * refreshes that tag on every bind, so a recycled row always opens the banner it currently shows.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.StaticWebViewActivity;
import jp.co.zennoro.cafesnap.api.model.LinkBanner;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    private List<LinkBanner> newsItems;
    private Context context;

    public NewsAdapter(Context context, List<LinkBanner> newsItems) {
        this.context = context;
        this.newsItems = newsItems;
    }

    @Override
    public NewsAdapter.NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.list_item_news, parent, false);
        return new NewsAdapter.NewsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NewsAdapter.NewsViewHolder holder, int position) {
        final LinkBanner newsItem = newsItems.get(position);

        holder.titleView.setText(newsItem.getTitle());
        // The blank placeholder is set first so a recycled row does not briefly show the previous
        // cover.
        holder.coverView.setDefaultImageResId(R.drawable.blank_image);
        holder.coverView.setImageUrl(newsItem.getImage(), CafeSnapApplication.getImageLoader());
        // The click listener set in the holder reads the banner from this tag.
        holder.itemView.setTag(newsItem);
    }

    @Override
    public int getItemCount() {
        return newsItems.size();
    }

    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public SquareNetworkImageView coverView;

        public NewsViewHolder(View itemView) {
            super(itemView);

            // The static holder has no adapter Context, so the listener takes it from the clicked
            // view.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkBanner item = (LinkBanner) v.getTag();

                    Intent intent = new Intent(v.getContext(), StaticWebViewActivity.class);
                    // StaticWebViewActivity receives the banner under the extras "page.title" and
                    // "static.url".
                    intent.putExtra("page.title", item.getTitle());
                    intent.putExtra("static.url", item.getLink());
                    v.getContext().startActivity(intent);
                }
            });

            titleView = (TextView) itemView.findViewById(R.id.txt_title);
            coverView = (SquareNetworkImageView) itemView.findViewById(R.id.img_cover);
        }
    }
}
