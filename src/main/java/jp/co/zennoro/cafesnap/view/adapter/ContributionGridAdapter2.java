/*
 * Binds a list of Notification records into home grid cells and routes taps from those cells.
 * onCreateViewHolder inflates a cell and makes this adapter its click listener. onBindViewHolder
 * fills in the thumbnail, title, subtitle, the contributor or official header and the comment, and
 * stores the item in view tags. onClick reads those tags back and chooses one of the listener
 * callbacks, the store detail screen, a profile screen or the official information screen. The
 * items list is shared by reference with the caller through the constructor and setItems.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.information.OfficialInformationActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.api.model.Notification;
import jp.co.zennoro.cafesnap.util.InfoReadStatus;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;

public class ContributionGridAdapter2 extends RecyclerView.Adapter<ContributionGridAdapter2.ContributionViewHolder> implements OnClickListener {

    /**
     * Receives thumbnail taps; it stays null until setListener is called, and while it is null
     * thumbnail taps are ignored.
     */
    private ContributionActionListener listener;

    /**
     * The caller's list itself, replaced by the constructor and setItems; getItemCount and every
     * position lookup read it directly.
     */
    private List<Notification> items = new ArrayList<Notification>();

    private Context context;

    /**
     * Raised only from thumbnail taps: onItemSelected gets the notification id when it is
     * positive, and onCafeSelected gets the contribution id otherwise.
     */
    public interface ContributionActionListener {
        public void onCafeSelected(int contributionId);

        public void onItemSelected(int notificationId);
    }

    public ContributionGridAdapter2(Context parentContext, List<Notification> items) {
        context = parentContext;
        this.items = items;
    }

    /**
     * The read mark is keyed by the decimal string of the id (42 becomes "42"), while the activity
     * extra carries the int. The mark is written before the activity starts.
     */
    private void openInformation(int notificationId) {
        InfoReadStatus.markInfoRead(context, Integer.toString(notificationId));
        Intent intent = new Intent(context, OfficialInformationActivity.class);
        intent.putExtra("information.id", notificationId);
        context.startActivity(intent);
    }

    /**
     * Only appends to the shared list and calls no notify method, so the RecyclerView shows the
     * new row only after the caller notifies it.
     */
    public void addItem(Notification item) {
        items.add(item);
    }

    @Override
    public void onBindViewHolder(ContributionViewHolder holder, int position) {
        Notification item = items.get(position);
        Notification previousItem = null;

        // previousItem stays null for position 0; for any other position it is the item directly
        // above.
        if (position > 0) {
            previousItem = items.get(position - 1);
        }

        // The placeholder is set before the URL so it is in place for this bind before loading
        // starts.
        holder.thumbnail.setDefaultImageResId(R.drawable.blank_image);
        holder.thumbnail.setImageUrl(item.getImage(), CafeSnapApplication.getImageLoader());
        holder.thumbnail.setOnClickListener(this);
        holder.cafeName.setText(item.getTitle());
        // The cafe name carries the item as its unkeyed tag, which the cafe-name branch of onClick
        // casts back.
        holder.cafeName.setTag(item);
        holder.cafeName.setOnClickListener(this);
        holder.area.setText(item.getSubTitle());

        // keyed tags: previous item, current item, position
        holder.thumbnail.setTag(100000001, previousItem);
        // onClick reads this key to get the item for a thumbnail tap.
        holder.thumbnail.setTag(100000002, item);
        holder.thumbnail.setTag(100000003, position);

        // A positive contribution id selects the contributor header; zero or a negative id gets
        // the fixed icon and the official name.
        if (item.getContributionId() > 0) {
            holder.userImage.setImagePath(item.getContributor().getImage());

            holder.nickname.setOnClickListener(this);

            holder.userImage.setTag(item);
            holder.userImage.setOnClickListener(this);
            holder.nickname.setTag(item);

            // A space is appended and the award icon span covers just that character: for a
            // nickname of length 5 the text has 6 characters and the span runs from 5 to 6.
            if (item.getContributor().hasAwardTitle()) {
                int length = item.getContributor().getNickname().length();
                SpannableStringBuilder builder =
                        new SpannableStringBuilder(
                                item.getContributor().getNickname() + " ");
                builder.setSpan(new ImageSpan(context, R.drawable.ic_award_title), length,
                        length + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.nickname.setText(builder);
            } else {
                holder.nickname.setText(item.getContributor().getNickname());
            }

            // Both branches set the badge state, so a recycled holder never keeps the previous
            // row's badge.
            if (item.isFirstCafeContribution()) {
                holder.newBadge.setVisibility(View.VISIBLE);
            } else {
                holder.newBadge.setVisibility(View.GONE);
            }
        } else {
            // Sets the same listeners and tags as the contributor branch, so onClick can handle
            // either kind of row.
            holder.userImage.setImageResource(R.drawable.cafesnap_icon);
            holder.userImage.setOnClickListener(this);
            holder.userImage.setTag(item);
            holder.nickname.setText("CafeSnap公式");
            holder.nickname.setOnClickListener(this);
            holder.nickname.setTag(item);
            holder.newBadge.setVisibility(View.GONE);
        }

        // A null or empty body hides the comment, and a non-empty body makes it visible again in
        // case a recycled cell had it hidden.
        if (TextUtils.isEmpty(item.getBody())) {
            holder.comment.setVisibility(View.GONE);
        } else {
            holder.comment.setVisibility(View.VISIBLE);
            holder.comment.setText(item.getBody());
        }
    }

    @Override
    public ContributionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root gets this adapter as its listener, but onClick only matches the thumbnail, cafe
        // name, user image and nickname ids.
        View view = LayoutInflater.from(context).inflate(R.layout.grid_item_home, parent, false);
        view.setOnClickListener(this);
        return new ContributionViewHolder(view);
    }

    public void setListener(ContributionActionListener contributionListener) {
        listener = contributionListener;
    }

    public void setItems(List<Notification> items) {
        this.items = items;
    }

    @Override
    public void onClick(View view) {
        // Dispatch is by view id, so every view given this listener needs one of these ids and the
        // tag set for it in onBindViewHolder.
        switch (view.getId()) {
            case R.id.img_home_contribution:
                if (listener == null) {
                    return;
                }
                // A positive notification id takes priority; otherwise the contribution id goes to
                // onCafeSelected.
                Notification notification = (Notification) view.getTag(100000002);
                if (notification.getNotificationId() > 0) {
                    listener.onItemSelected(notification.getNotificationId());
                } else {
                    listener.onCafeSelected(notification.getContributionId());
                }
                break;
            case R.id.txt_home_cafe_name:
                Notification item = (Notification) view.getTag();
                // A positive cafe id opens the store detail with its id and title; otherwise the
                // tap opens the official information for the notification id.
                if (item.getCafeId() > 0) {
                    Intent i = new Intent(view.getContext(), StoreDetailActivity.class);
                    i.putExtra("cafe.id", item.getCafeId());
                    i.putExtra("cafe.name", item.getTitle());
                    context.startActivity(i);
                } else {
                    openInformation(item.getNotificationId());
                }
                break;
            case R.id.img_user:
            case R.id.txt_user_nickname:
                Notification card = (Notification) view.getTag();
                // Here the branch is chosen by whether a contributor is present: if one is, its
                // user id opens the profile; if not, the information screen opens.
                if (card.getContributor() != null) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("other.user.id", card.getContributor().getUserId());
                    context.startActivity(intent);
                } else {
                    openInformation(card.getNotificationId());
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the cell's child views once per inflated layout so that each bind can reuse them.
     */
    public class ContributionViewHolder extends RecyclerView.ViewHolder {

        private SquareNetworkImageView thumbnail;

        private TextView cafeName;

        private TextView area;

        private TextView comment;

        private TextView nickname;

        private CircleUserImageView userImage;

        private TextView newBadge;

        public ContributionViewHolder(View view) {
            super(view);

            thumbnail = (SquareNetworkImageView) view.findViewById(R.id.img_home_contribution);

            cafeName = (TextView) view.findViewById(R.id.txt_home_cafe_name);
            area = (TextView) view.findViewById(R.id.txt_home_cafe_area);

            nickname = (TextView) view.findViewById(R.id.txt_user_nickname);

            userImage = (CircleUserImageView) view.findViewById(R.id.img_user);

            comment = (TextView) view.findViewById(R.id.txt_comment);

            newBadge = (TextView) view.findViewById(R.id.txt_new_contribution);
        }
    }
}
