/*
 * Supplies a list-backed adapter view with one circular user image per favorite-user entry, taking
 * each image path from the entry's user image. The list is held by reference, so the row count
 * follows its current size once the adapter is told to refresh.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import jp.co.zennoro.cafesnap.api.model.FavoriteUserInfo;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;

public class CircleUserImageAdapter extends BaseAdapter {
    private Context context;
    private List<FavoriteUserInfo> users;

    public CircleUserImageAdapter(Context context, List<FavoriteUserInfo> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object is returned, so callers reach entries only through the list passed to the
        // constructor.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CircleUserImageView userImageView = null;

        // A recycled view is reused and only its image path is replaced, so convertView is cast
        // and must be a CircleUserImageView made by this adapter.
        if (convertView == null) {
            userImageView = new CircleUserImageView(context);
        } else {
            userImageView = (CircleUserImageView) convertView;
        }

        userImageView.setImagePath(users.get(position).getUserImage());
        return userImageView;
    }
}
