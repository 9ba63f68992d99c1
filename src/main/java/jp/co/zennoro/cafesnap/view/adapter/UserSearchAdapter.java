/*
 * Shows user search results, each row with the user's picture, nickname, area, award icon, a
 * follow button and up to three of the user's contribution photos. One onClick reads ids from view
 * tags: picture and nickname taps open that user's profile, and photo taps open the single
 * contribution. The follow button reports back through onSuccess or onFailure. onSuccess writes
 * the new follow state into the UserInfo at the button's position, so rebinding a row shows the
 * current state.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchActivity;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.api.model.UserInfo;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.FollowButton;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class UserSearchAdapter extends ArrayAdapter<UserInfo> implements View.OnClickListener, FollowButton.OnFollowEventListener {
	
	private List<UserInfo> items = new ArrayList<>();
	private Context context;
	private int imageWidth;
	private int imageHeight;
	private String userId;
	
	class UserSearchViewHolder {
		CircleUserImageView userImage;
		TextView nickname;
		TextView area;
		ImageView awardIcon;
		ArrayList<SquareNetworkImageView> gridImages;
		FollowButton followButton;
	}
	
	/**
	 * Each grid photo is a third of the display width, for example 360 pixels on a 1080-pixel-wide
	 * screen. The same value is used as the height, so the photos are square.
	 */
	public UserSearchAdapter(Context context, List<UserInfo> items, String userId) {
		super(context, 0, items);
		this.context = context;
		this.items = items;
        this.userId = userId;
        
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.imageWidth = size.x / 3;
        this.imageHeight = size.x / 3;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserSearchViewHolder holder;
		// The adapter registers itself as the follow listener only when a row is inflated.
		// Recycled rows keep that listener through their holder.
		if(convertView == null){
			// 新規作成時
            holder = new UserSearchViewHolder();
            
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_user_search_result, parent, false);

            holder.userImage = (CircleUserImageView)convertView.findViewById(R.id.img_user_picture);
            holder.nickname = (TextView)convertView.findViewById(R.id.txt_nickname);
            holder.awardIcon = (ImageView) convertView.findViewById(R.id.img_award_title);
            holder.area = (TextView)convertView.findViewById(R.id.txt_area);
            holder.followButton = (FollowButton) convertView.findViewById(R.id.btn_follow);
            holder.followButton.setOnFollowEventListener(this);

            // The three photo views are kept in slot order, matching the first three entries of
            // the user's contribution list.
            holder.gridImages = new ArrayList<>();
            holder.gridImages.add((SquareNetworkImageView)convertView.findViewById(R.id.img_grid_0_0));
            holder.gridImages.add((SquareNetworkImageView)convertView.findViewById(R.id.img_grid_0_1));
            holder.gridImages.add((SquareNetworkImageView)convertView.findViewById(R.id.img_grid_0_2));
            GridLayout gridContributions = (GridLayout)convertView.findViewById(R.id.grid_contributions);

            convertView.setTag(holder);

        } else {
			// 再利用時
            holder = (UserSearchViewHolder)convertView.getTag();
        }

		final UserInfo item = items.get(position);
		// Everything below runs on each call, so a recycled row gets all its values and listeners
		// reset for the new user.
		holder.userImage.setErrorImageResId(R.drawable.user_no_image_circle);
		holder.userImage.setImagePath(item.getUserImage());
		holder.userImage.setTag(item.getUserId());
		holder.userImage.setOnClickListener(this);
		
		holder.awardIcon.setVisibility(item.hasAwardTitle() ? View.VISIBLE : View.GONE);
		
		holder.nickname.setText(item.getNickname());
		holder.nickname.setTag(item.getUserId());
		holder.nickname.setOnClickListener(this);
		
		holder.area.setText(item.getArea());
		// The button stores the position so that onSuccess can find this row's UserInfo when the
		// follow request returns.
		holder.followButton.bind(LoginStore.getLoginUser(context), item.getStatus(), item.getUserId(), position);

        // The contribution list must not be null. A list shorter than three leaves the remaining
        // slots empty.
        ArrayList<Contribution> contributions = item.getContributions();
        
        SquareNetworkImageView image;
        Contribution myContribution;
        for (int i = 0; i < 3; i++) {
        	image = holder.gridImages.get(i);
        	image.setLayoutParams(new GridLayout.LayoutParams(
        			new ViewGroup.LayoutParams(imageWidth, imageHeight)));
        	if(i < contributions.size()) {
        		myContribution = contributions.get(i);
        	} else {
        		myContribution = null;
        	}
            // A slot without a contribution shows the no_image default and gets a null url, so a
            // recycled row drops its old photo. It also loses its click listener, so tapping it
            // does nothing.
            image.setDefaultImageResId(R.drawable.no_image);
        	if (myContribution != null) {
	            image.setImageUrl(myContribution.getImage(), CafeSnapApplication.getImageLoader());
	            image.setOnClickListener(this);
	            // The tag is the contribution id as an Integer, which onClick unboxes.
	            image.setTag(myContribution.getContributionId());
        	} else {
        		image.setImageUrl(null, CafeSnapApplication.getImageLoader());
        		image.setOnClickListener(null);
        	}
        }
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		// Each branch relies on the tag set in getView: a String user id for the picture and name,
		// and an int contribution id for the grid photos.
		switch(v.getId()) {
		
		// 各ユーザのプロフィールへ遷移
		case R.id.img_user_picture:
		case R.id.txt_nickname:
			String otherUserId = (String) v.getTag();
			Intent intentForProfile = new Intent(getContext(), ProfileActivity.class);
			intentForProfile.putExtra("other.user.id", otherUserId);
			getContext().startActivity(intentForProfile);
			break;
			
		// 投稿詳細へ遷移
		case R.id.img_grid_0_0:
		case R.id.img_grid_0_1:
		case R.id.img_grid_0_2:
			int contributionId = (int) v.getTag();
			Intent intentForContribution = new Intent(getContext(), SingleContributionActivity.class);
			intentForContribution.putExtra("contribution.id", contributionId);
			getContext().startActivity(intentForContribution);
			break;
		}
	}
	
	@Override
	public void onFailure(com.android.volley.VolleyError error) {
		// The context must be a SearchActivity, since the error dialog is shown through its
		// support FragmentManager.
		ErrorDialogFragment.newInstance("通信に失敗しました。", error).showIn(((SearchActivity) getContext()).getSupportFragmentManager());
	}
	@Override
	public void onSuccess(JSONObject response, FollowButton btn) {
		// アナリティクス計測
		btn.trackFollowAction(userId);
		
		// After success the button's checked state is stored as 1, or 0 when unchecked, so later
		// binds pass the current state back to bind.
		UserInfo item = items.get(btn.getPosition());
		item.setStatus(btn.isChecked() ? 1 : 0);
	}
}
