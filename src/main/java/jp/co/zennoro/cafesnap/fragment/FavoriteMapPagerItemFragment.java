/*
 * One page of the favorite map's pager, showing a single cafe. newInstance stores the Cafe as a
 * Serializable argument, onCreate reads it back into store, and onCreateView fills the name,
 * image, opening hours and holiday views from it. Tapping anywhere on the page opens the cafe's
 * detail screen.
 */
package jp.co.zennoro.cafesnap.fragment;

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
import jp.co.zennoro.cafesnap.api.model.Cafe;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;

public class FavoriteMapPagerItemFragment extends Fragment implements View.OnClickListener {

	/**
	 * Holds the four views found in onCreateView; one is created on each call and not kept
	 * afterwards.
	 */
	private static class ViewHolder {
		private TextView name;
		private SquareNetworkImageView image;
		private TextView openingHours;
		private TextView holiday;
	}

	/**
	 * Arguments are restored when the system recreates the fragment, so onCreate can recover the
	 * cafe even after re-creation.
	 */
	public static FavoriteMapPagerItemFragment newInstance(Cafe store) {
		final FavoriteMapPagerItemFragment fragment = new FavoriteMapPagerItemFragment();
		Bundle args = new Bundle();
		args.putSerializable("storeRecord", store);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Null when no arguments were set. onCreateView and onClick read it without a null check, so
	 * pages must be made through newInstance.
	 */
	private Cafe store;

	public Cafe getStore() {
		return store;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
		// These extras match the ones FavoriteMapFragment.onInfoWindowClick sends to the same
		// activity.
		intent.putExtra("cafe.id", store.getCafeId());
		intent.putExtra("cafe.name", store.getName());
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null) {
			store = (Cafe) getArguments().getSerializable("storeRecord");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_favorite_map_pager_item, container, false);
		rootView.setOnClickListener(this);
        final ViewHolder holder = new ViewHolder();
        holder.name = (TextView) rootView.findViewById(R.id.txt_cafe_name);
        holder.image = (SquareNetworkImageView) rootView.findViewById(R.id.img_contribution);
        holder.openingHours = (TextView) rootView.findViewById(R.id.txt_openinghours);
        holder.holiday = (TextView) rootView.findViewById(R.id.txt_holiday);

        holder.name.setText(store.getName());
        holder.image.setImageUrl(store.getImage(), CafeSnapApplication.getImageLoader());
		// A null opening-hours or holiday value leaves that view's layout text in place.
		if (store.getOpeningHours() != null) {
			holder.openingHours.setText(store.getOpeningHours());
		}
		if (store.getHoliday() != null) {
			holder.holiday.setText(store.getHoliday());
		}
        return rootView;
	}

}
