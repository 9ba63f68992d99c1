/*
 * Shows a list of cafe comments, each with the commenter's avatar, name, optional award icon,
 * formatted time and text. getView uses a cached ViewHolder per row and stores the row's
 * CafeComment as the tag of both the avatar and the name view. The adapter is also the click
 * listener for those two views: onClick matches their ids and openProfile reads the comment back
 * from the tag to open ProfileActivity for the commenting user.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.api.model.CafeComment;
import jp.co.zennoro.cafesnap.util.DateParser;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;

public class CommentListAdapter extends ArrayAdapter<CafeComment> implements View.OnClickListener {
    private Context context;
    private List<CafeComment> comments = new ArrayList<CafeComment>();

    public CommentListAdapter(Context context, List<CafeComment> items) {
        super(context, 0, items);

        this.context = context;
        this.comments = items;
    }

    @Override
    public int getCount() {
        return this.comments.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        ViewHolder viewHolder = null;
        CafeComment comment = this.comments.get(position);
        // Only new rows are inflated and looked up; recycled rows take their holder from the tag,
        // so each bind below overwrites every view.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_item_comment, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.avatarView = (CircleUserImageView) rowView.findViewById(R.id.img_comment_user);
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.txt_comment_user);
            viewHolder.timeView = (TextView) rowView.findViewById(R.id.txt_comment_time);
            viewHolder.commentView = (TextView) rowView.findViewById(R.id.txt_comment_comment);
            viewHolder.awardView = (ImageView) rowView.findViewById(R.id.img_award_title);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        viewHolder.avatarView.setImagePath(comment.getCommentedUserInfo().getImage());
        viewHolder.avatarView.setOnClickListener(this);
        viewHolder.nameView.setText(comment.getCommentedUserInfo().getName());
        viewHolder.nameView.setOnClickListener(this);
        // GONE rather than INVISIBLE, so users without an award title leave no empty space.
        viewHolder.awardView.setVisibility(comment.getCommentedUserInfo().hasAwardTitle() ? View.VISIBLE : View.GONE);
        // set date text
        Date date = DateParser.parseDate("yyyy-MM-dd HH:mm", comment.getTime());
        viewHolder.timeView.setText(DateFormat.format("yyyy/MM/dd kk:mm", date));

        viewHolder.commentView.setText(comment.getComment());

        // tag
        viewHolder.avatarView.setTag(comment);
        // Re-tagged on every bind so a click on a recycled row opens the profile of the comment
        // now shown, not one bound there earlier.
        viewHolder.nameView.setTag(comment);

        return rowView;
    }

    /**
     * Expects a view tagged in getView; the commenter's id and name go under the keys
     * other.user.id and other.user.name, which the receiving activity must look up by those same
     * strings.
     */
    private void openProfile(View view) {
        // get tag
        CafeComment comment = (CafeComment) view.getTag();
        Intent profileIntent = new Intent(context, ProfileActivity.class);
        profileIntent.putExtra("other.user.id", comment.getCommentedUserInfo().getUserId());
        profileIntent.putExtra("other.user.name", comment.getCommentedUserInfo().getName());
        context.startActivity(profileIntent);
    }

    @Override
    public void onClick(View v) {
        // Only the avatar and name ids lead anywhere; clicks from any other view fall through the
        // switch and are ignored.
        switch (v.getId()) {
            case R.id.img_comment_user:
            case R.id.txt_comment_user:
                openProfile(v);
                break;
        }
    }

    private static final class ViewHolder {
        private CircleUserImageView avatarView;
        private TextView nameView;
        private ImageView awardView;
        private TextView timeView;
        private TextView commentView;
    }
}
