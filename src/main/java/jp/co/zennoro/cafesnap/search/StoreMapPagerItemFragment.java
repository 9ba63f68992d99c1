/*
 * One page of the map result pager: it shows a store's name, first image, opening hours and
 * holiday, and opens the store detail screen when tapped. newInstance puts the CafeSummary into
 * the arguments bundle, onCreate reads it back into store, and onCreateView binds it, so the views
 * depend on onCreate having found those arguments.
 */
package jp.co.zennoro.cafesnap.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.api.model.CafeSummary;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;

public class StoreMapPagerItemFragment extends Fragment implements View.OnClickListener {


    private CafeSummary store;

    /**
     * Passing the store through arguments rather than a constructor lets the framework recreate
     * the fragment with the same store.
     */
    public static StoreMapPagerItemFragment newInstance(CafeSummary store) {
        StoreMapPagerItemFragment fragment = new StoreMapPagerItemFragment();

        Bundle args = new Bundle();
        args.putSerializable("storeRecord", store);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onClick(View view) {
        // Uses the same extras, "cafe.id" and "cafe.name", as the map's info-window click.
        Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
        intent.putExtra("cafe.id", store.getId());
        intent.putExtra("cafe.name", store.getName());

        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            store = (CafeSummary) getArguments().getSerializable("storeRecord");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_map_result_pager_item, container, false);
        view.setOnClickListener(this);

        ViewHolder holder = new ViewHolder();
        holder.nameText = (TextView)view.findViewById(R.id.txt_cafe_name);
        holder.image = (SquareNetworkImageView)view.findViewById(R.id.img_contribution);
        holder.openingHoursText = (TextView)view.findViewById(R.id.txt_openinghours);
        holder.holidayText = (TextView)view.findViewById(R.id.txt_holiday);

        holder.nameText.setText(store.getName());
        holder.image.setDefaultImageResId(R.drawable.no_image);
        // Requires at least one image entry. The literal text "null" marks a store without an
        // image and is passed on as a null URL instead of being loaded.
        if(store.getImages().get(0).equals("null")) {
            holder.image.setImageUrl(null, CafeSnapApplication.getImageLoader());
        } else {
            holder.image.setImageUrl(store.getImages().get(0), CafeSnapApplication.getImageLoader());
        }
        // A missing value leaves the layout's own text in place.
        if(store.getOpeningHours() != null) {
            holder.openingHoursText.setText(store.getOpeningHours());
        }
        if(store.getHoliday() != null) {
            holder.holidayText.setText(store.getHoliday());
        }

        return view;
    }

    /**
     * Used only inside onCreateView to group the views it looks up; it is not kept on the view.
     */
    private static class ViewHolder {
        private TextView nameText;
        private SquareNetworkImageView image;
        private TextView openingHoursText;
        private TextView holidayText;
    }

}
