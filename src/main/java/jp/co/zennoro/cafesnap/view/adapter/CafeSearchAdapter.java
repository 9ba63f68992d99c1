/*
 * Renders cafe search results as list rows, each with name, area, hours, holiday, favorite count,
 * a favorite toggle and up to three photos. getView inflates a row once, caches its child views in
 * a SearchViewHolder stored as the row's tag, and rebinds every field on reuse. The adapter
 * registers itself on each row's FavoriteButton; when the button reports a change,
 * onFavoriteChanged writes the new state into the CafeSummary held in the button's tag and
 * triggers a redraw.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.CafeFavoriteStatus;
import jp.co.zennoro.cafesnap.api.model.CafeSummary;
import jp.co.zennoro.cafesnap.view.FavoriteButton;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;

public class CafeSearchAdapter extends ArrayAdapter<CafeSummary>
        implements FavoriteButton.OnFavoriteEventListener {

    private Context context;
    private List<CafeSummary> cafes;

    public CafeSearchAdapter(Context context,
                             List<CafeSummary> items) {
        super(context, 0, items);

        this.context = context;
        this.cafes = items;
    }

    @Override
    public int getCount() {
        return cafes.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        SearchViewHolder viewHolder = null;

        CafeSummary cafe = cafes.get(position);

        // Inflation and findViewById run only for a new row; recycled rows reuse the holder from
        // the tag, so every field below must be set on each call or values from a previous cafe
        // remain.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_item_search_result, parent, false);

            viewHolder = new SearchViewHolder();

            viewHolder.cafeNameView = (TextView) rowView.findViewById(R.id.txt_cafe_name);
            viewHolder.favoriteButton = (FavoriteButton) rowView.findViewById(R.id.button_favorite);
            viewHolder.favoriteCountView = (TextView) rowView.findViewById(R.id.txt_favorite_count);

            viewHolder.areaView = (TextView) rowView.findViewById(R.id.txt_area_name);
            viewHolder.openingHoursView = (TextView) rowView.findViewById(R.id.txt_openinghours);
            viewHolder.holidayView = (TextView) rowView.findViewById(R.id.txt_holiday);

            viewHolder.photoViews = new ArrayList<SquareNetworkImageView>();
            viewHolder.photoViews.add((SquareNetworkImageView) rowView.findViewById(R.id.img_0));
            viewHolder.photoViews.add((SquareNetworkImageView) rowView.findViewById(R.id.img_1));
            viewHolder.photoViews.add((SquareNetworkImageView) rowView.findViewById(R.id.img_2));

            rowView.setTag(viewHolder);

        } else {
            viewHolder = (SearchViewHolder) rowView.getTag();
        }

        viewHolder.favoriteButton.setOnFavoriteEventListener(this);
        // The tag ties the button to this position's cafe so onFavoriteChanged knows which model
        // to update; it is reset on every bind because the row may have been recycled.
        viewHolder.favoriteButton.setTag(cafe);
        viewHolder.favoriteButton.setCafeID(cafe.getId());
        viewHolder.favoriteButton.setStatus(cafe.getFavoriteStatus());

        viewHolder.favoriteCountView.setText(String.valueOf(cafe.getFavoriteCount()));

        viewHolder.cafeNameView.setText(cafe.getName());
        viewHolder.areaView.setText(cafe.getAreaName());

        // Null hours or holiday are written as empty text rather than skipped, clearing what a
        // recycled row showed.
        if (cafe.getOpeningHours() != null) {
            viewHolder.openingHoursView.setText(cafe.getOpeningHours());
        } else {
            viewHolder.openingHoursView.setText("");
        }
        if (cafe.getHoliday() != null) {
            viewHolder.holidayView.setText(cafe.getHoliday());
        } else {
            viewHolder.holidayView.setText("");
        }

        List<String> images = cafe.getImages();
        // Three slots are always bound, matching the three views in the holder; for a cafe with
        // one image, slot 0 gets that URL while slots 1 and 2 get a null URL with no_image set as
        // their default.
        for (int i = 0; i < 3; i++) {
            SquareNetworkImageView siv = viewHolder.photoViews.get(i);
            siv.setDefaultImageResId(R.drawable.no_image);
            String image = null;
            if (i < images.size()) {
                image = images.get(i);
            }

            // A literal "null" string is treated the same as a missing entry.
            if (image != null && !image.equals("null")) {
                siv.setImageUrl(image, CafeSnapApplication.getImageLoader());
            } else {
                siv.setImageUrl(null, CafeSnapApplication.getImageLoader());
            }
        }

        return rowView;
    }

    @Override
    public void onFavoriteChanged(CafeFavoriteStatus status, FavoriteButton target) {
        // Updates the model, not just the button, so the status and count survive rebinding;
        // notifyDataSetChanged then redraws the rows, count text included.
        CafeSummary cafe = (CafeSummary) target.getTag();
        cafe.setFavoriteStatus(status.getStatus());
        cafe.setFavoriteCount(status.getFavoriteCount());

        notifyDataSetChanged();
    }

    private static class SearchViewHolder {
        private TextView cafeNameView;
        private FavoriteButton favoriteButton;
        private TextView favoriteCountView;
        private TextView areaView;
        private TextView openingHoursView;
        private TextView holidayView;
        private ArrayList<SquareNetworkImageView> photoViews;
    }
}
