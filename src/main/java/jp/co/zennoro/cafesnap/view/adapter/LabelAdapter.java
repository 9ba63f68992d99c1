/*
 * Shows each HashTag's text in the platform's one-line list row, creating a row view only when no
 * recycled view is given and otherwise reusing the TextView kept in the view's tag.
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

import jp.co.zennoro.cafesnap.api.model.HashTag;

public class LabelAdapter extends ArrayAdapter<HashTag> {

    private List<HashTag> labels;

    /**
     * labels refers to the same list given to ArrayAdapter, so getView reads the same items the
     * base class counts.
     */
    public LabelAdapter(Context context, List<HashTag> objects) {
        super(context, 0, objects);
        labels = new ArrayList<>();
        this.labels = objects;
    }

    class LabelViewHolder {
        TextView labelView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LabelViewHolder holder;
        View rowView;

        // A new row and holder are made only when there is no recycled view; a recycled view
        // brings its holder in its tag.
        if (convertView == null) {
            holder = new LabelViewHolder();
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = vi.inflate(android.R.layout.simple_list_item_1, parent, false);
            holder.labelView = (TextView) rowView.findViewById(android.R.id.text1);
            rowView.setTag(holder);
        } else {
            holder = (LabelViewHolder) convertView.getTag();
            rowView = convertView;
        }
        holder.labelView.setText(labels.get(position).getHashtagText());
        return rowView;
    }
}
