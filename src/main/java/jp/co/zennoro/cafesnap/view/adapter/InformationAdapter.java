/*
 * Shows activity items in a notification list in one of two modes fixed at construction. Mode 2
 * shows official information with a fixed icon; any other mode shows user items with a profile
 * picture and either a contribution image or a follow button. onBindViewHolder stores each item as
 * a tag on the row layout and on the user picture, and the click listeners created once per holder
 * read those tags back. Opening a row marks it read and redraws it, which changes its title from
 * bold to normal. Follow button callbacks write the new status back into the shared list so later
 * binds show it.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.contribution.SingleContributionActivity;
import jp.co.zennoro.cafesnap.activity.information.InformationActivity;
import jp.co.zennoro.cafesnap.activity.information.OfficialInformationActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.api.model.ActivityItem;
import jp.co.zennoro.cafesnap.util.InfoReadStatus;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.FollowButton;
import jp.co.zennoro.cafesnap.view.FollowButton.OnFollowEventListener;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class InformationAdapter extends RecyclerView.Adapter<InformationAdapter.InformationViewHolder> {

    /**
     * Held by reference; the follow callback looks items up by position and the row click looks
     * them up by identity.
     */
    private List<ActivityItem> items = new ArrayList<ActivityItem>();

    private Context context;

    // 2 lists official information
    private int mode;

    public InformationAdapter(Context context, List<ActivityItem> items, int mode) {
        super();
        this.context = context;
        this.items = items;
        this.mode = mode;
    }

    @Override
    public void onBindViewHolder(InformationAdapter.InformationViewHolder holder, int position) {
        final ActivityItem item = items.get(position);

        holder.infoLayout.setTag(item);
        // Unread items get a bold title. Both branches set the typeface so a recycled holder never
        // keeps the previous row's weight.
        if (InfoReadStatus.isInfoRead(context, item.getId())) {
            holder.title.setTypeface(Typeface.DEFAULT);
        } else {
            holder.title.setTypeface(Typeface.DEFAULT_BOLD);
        }
        holder.title.setText(item.getTitle());
        holder.timestamp.setText(item.getTime());

        if (mode == 2) {
            holder.userPicture.setImageResource(R.drawable.cafesnap_icon);
        } else {
            holder.userPicture.setErrorImageResId(R.drawable.user_no_image_circle);
            holder.userPicture.setImagePath(item.getUserImage());

            // A non-null contribution id shows the contribution image. Otherwise the follow button
            // is bound with the item's status and row position, which onSuccess uses to find the
            // item again.
            if (item.getContributionId() != null) {
                holder.contentImage.setVisibility(View.VISIBLE);
                holder.followButton.setVisibility(View.GONE);
                holder.contentImage.setImageUrl(item.getImage(), CafeSnapApplication.getImageLoader());
            } else {
                holder.followButton.bind(LoginStore.getLoginUser(context), item.getStatus(),
                        item.getUserId(), position);
                holder.followButton.setVisibility(View.VISIBLE);
                holder.contentImage.setVisibility(View.GONE);
            }
        }

        holder.userPicture.setTag(item);
    }

    @Override
    public InformationAdapter.InformationViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_information, parent, false);
        return new InformationViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class InformationViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout infoLayout;

        private TextView title;

        private TextView timestamp;

        private CircleUserImageView userPicture;

        private SquareNetworkImageView contentImage;

        private FollowButton followButton;

        public InformationViewHolder(View v) {
            super(v);

            title = (TextView) v.findViewById(R.id.txt_title);
            timestamp = (TextView) v.findViewById(R.id.txt_timestamp);
            contentImage = (SquareNetworkImageView) v.findViewById(R.id.img_contribution);
            followButton = (FollowButton) v.findViewById(R.id.btn_follow);
            followButton.setOnFollowEventListener(new OnFollowEventListener() {

                @Override
                public void onSuccess(JSONObject response, FollowButton button) {
                    button.trackFollowAction("個人お知らせ一覧画面");

                    // The position given at bind time is used as an index into items. Status
                    // becomes 1 when the button is checked and 0 when it is not.
                    ActivityItem clickedItem = items.get(button.getPosition());
                    clickedItem.setStatus(button.isChecked() ? 1 : 0);
                }

                @Override
                public void onFailure(com.android.volley.VolleyError error) {
                    // The cast means the adapter must be built with an InformationActivity as its
                    // context, or showing the failure dialog throws.
                    ErrorDialogFragment.newInstance("通信に失敗しました", error).showIn(
                            ((InformationActivity) context).getSupportFragmentManager());
                }
            });

            userPicture = (CircleUserImageView) v.findViewById(R.id.img_user_picture);
            userPicture.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The tag is set in onBindViewHolder; a holder that has not been bound has no
                    // tag, and the tap is ignored.
                    ActivityItem item = (ActivityItem) view.getTag();
                    if (item == null) {
                        return;
                    }

                    if (mode != 2) {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("other.user.id", item.getUserId());
                        context.startActivity(intent);
                    }
                }
            });

            infoLayout = (FrameLayout) v.findViewById(R.id.layout_info);
            infoLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityItem item = (ActivityItem) view.getTag();
                    // The row is marked read first, then notified with a null payload so it
                    // rebinds with a normal title. indexOf finds the row only while the tagged
                    // item is still in the list.
                    InfoReadStatus.markInfoRead(context, item.getId());
                    notifyItemChanged(items.indexOf(item), null);

                    // Mode 2 passes the whole item as an extra. Otherwise a contribution opens the
                    // single contribution screen and returns, and only other items fall through to
                    // the profile, and only when they have a user id.
                    if (mode == 2) {
                        Intent intent = new Intent(context, OfficialInformationActivity.class);
                        intent.putExtra("information", item);
                        context.startActivity(intent);
                    } else {
                        if (item.getContributionId() != null) {
                            Intent intent =
                                    new Intent(context, SingleContributionActivity.class);
                            intent.putExtra("contribution.id", item.getContributionId());
                            context.startActivity(intent);
                            return;
                        }

                        if (!TextUtils.isEmpty(item.getUserId())) {
                            Intent i = new Intent(context, ProfileActivity.class);
                            i.putExtra("other.user.id", item.getUserId());
                            context.startActivity(i);
                        }
                    }
                }
            });
        }
    }
}
