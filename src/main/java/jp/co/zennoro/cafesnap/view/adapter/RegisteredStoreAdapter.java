/*
 * Shows CafeDetail items as list rows with cafe name, area, date and the image of the user who
 * registered the cafe. Tapping that image opens ProfileActivity for the registering user. The
 * adapter is the click listener for every image and finds the store from the image view's tag. Row
 * views are reused through a holder kept in each view's tag.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.api.model.CafeDetail;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;

public class RegisteredStoreAdapter extends ArrayAdapter<CafeDetail>
        implements View.OnClickListener {

    Context context;

    /**
     * The list is handed to ArrayAdapter, which serves getItem and the count from it.
     */
    public RegisteredStoreAdapter(Context context, ArrayList<CafeDetail> registeredStores) {
        super(context, 0, registeredStores);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        CafeDetail registeredStore = getItem(position);

        RegisteredStoreViewHolder holder;

        // Views are inflated and looked up only for a new row; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions
            convertView = inflater.inflate(R.layout.list_item_registered_store, parent, false);
            holder = new RegisteredStoreViewHolder();
            holder.cafeNameView = (TextView) convertView.findViewById(R.id.txt_cafe_name);
            holder.areaNameView = (TextView) convertView.findViewById(R.id.txt_area_name);
            holder.dateView = (TextView) convertView.findViewById(R.id.txt_date);
            holder.userImageView = (CircleUserImageView) convertView.findViewById(R.id.img_user_picture);

            convertView.setTag(holder);
        } else {
            holder = (RegisteredStoreViewHolder) convertView.getTag();
        }

        holder.cafeNameView.setText(registeredStore.getCafeName());
        holder.areaNameView.setText(registeredStore.getAreaName());
        holder.dateView.setText(registeredStore.getDate());
        holder.userImageView.setImagePath(registeredStore.getRegisteredUserImage());

        // Listener and tag are set on every call so a recycled row's image opens the profile of
        // the store now shown.
        holder.userImageView.setOnClickListener(this);
        holder.userImageView.setTag(registeredStore);

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag was set to this row's CafeDetail in getView.
        CafeDetail cafeDetail = (CafeDetail) v.getTag();
        Intent intent = new Intent(context, ProfileActivity.class);
        // ProfileActivity receives the registering user's id under the extra "other.user.id".
        intent.putExtra("other.user.id", cafeDetail.getRegisteredUserId());
        context.startActivity(intent);
    }

    class RegisteredStoreViewHolder {
        TextView cafeNameView;
        TextView areaNameView;
        TextView dateView;
        CircleUserImageView userImageView;
    }
}
