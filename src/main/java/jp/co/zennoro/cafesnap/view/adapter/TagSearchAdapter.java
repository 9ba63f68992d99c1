/*
 * Shows selectable tags as rows with a localized name, an icon and a checkbox, looking up both
 * resources by name from each item's label. The adapter keeps its own reference to the list it was
 * built with, reports its size from that list, and countSelected counts the items whose isSelected
 * is true.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.view.adapter.entities.SelectableItem;

public class TagSearchAdapter extends ArrayAdapter<SelectableItem> {

    private Context context;
    /**
     * The same list object is handed to the superclass, so getCount and getView read what
     * ArrayAdapter holds.
     */
    private List<SelectableItem> tags = new ArrayList<>();

    public TagSearchAdapter(Context context, List<SelectableItem> tags) {
        super(context, 0, tags);
        this.context = context;
        this.tags = tags;
    }

    private static class TagViewHolder {

        private ImageView tagIcon;
        private TextView tagName;
        private CheckBox selectCheckBox;
    }

    /**
     * Walks every item; returns 0 for an empty list.
     */
    public int countSelected() {
        int count = 0;
        for (SelectableItem tag : tags) {
            if (tag.isSelected()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TagViewHolder viewHolder;
        final SelectableItem item = tags.get(position);
        if (convertView == null) {
            final LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_search_tags, parent, false);
            viewHolder = new TagViewHolder();
            viewHolder.tagIcon = convertView.findViewById(R.id.img_tag_icon);
            viewHolder.tagName = convertView.findViewById(R.id.txt_tag_name);
            viewHolder.selectCheckBox = convertView.findViewById(R.id.check_select_tag);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (TagViewHolder) convertView.getTag();
        }

        viewHolder.selectCheckBox.setTag(position);
        final String tagName = item.getLabel();
        // For example, the label "tag_wifi" looks up the string "tag_wifi" and the drawable
        // "wifi"; replace removes every "tag_" in the label, not only a leading one.
        final String iconName = tagName.replace("tag_", "");
        final int tagId =
                context.getResources().getIdentifier(tagName, "string", context.getPackageName());
        // getIdentifier returns 0 when no resource matches. In that case this view is cleared.
        if (tagId > 0) {
            viewHolder.tagName.setText(context.getString(tagId));
        }
        else {
            viewHolder.tagName.setText("");
        }
        final int iconId =
                context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        // getIdentifier returns 0 when nothing matches; the icon is then cleared so a recycled row
        // does not keep the previous tag's icon.
        if (iconId > 0) {
            viewHolder.tagIcon.setImageResource(iconId);
        }
        else {
            viewHolder.tagIcon.setImageDrawable(null);
        }

        // Set on every bind, because a recycled checkbox keeps the checked state of the item it
        // showed before.
        viewHolder.selectCheckBox.setChecked(item.isSelected());
        return convertView;
    }
}
