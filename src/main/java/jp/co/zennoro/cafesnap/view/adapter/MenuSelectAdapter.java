/*
 * Lists category items with a check box each, ticked when the item's id is in the selectedIds list
 * given at construction. getView reuses a recycled row together with the holder cached in its tag
 * and only reflects the selection; it never changes selectedIds. Selection is checked on every
 * call, so changes the caller makes to its selectedIds list appear when rows are next drawn.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.view.adapter.entities.CategoryItem;

public class MenuSelectAdapter extends ArrayAdapter<CategoryItem> {

    ArrayList<CategoryItem> entries;

    Context context;

    ArrayList<Integer> selectedIds;

    public MenuSelectAdapter(Context context, ArrayList<CategoryItem> entries,
            ArrayList<Integer> selectedIds) {
        super(context, 0, entries);
        this.context = context;
        this.selectedIds = selectedIds;
        this.entries = entries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = convertView;

        MenuItemViewHolder viewHolder;
        CategoryItem entry = entries.get(position);

        // On first use a row inflates the layout and caches its two children in a holder stored as
        // the row's tag; reused rows get the holder back from that tag.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ret = inflater.inflate(R.layout.item_menu_select, parent, false);

            viewHolder = new MenuItemViewHolder();
            viewHolder.label = (TextView) ret.findViewById(R.id.txt_menu_item);
            viewHolder.checkBox = (CheckBox) ret.findViewById(R.id.check_menu_item);
            ret.setTag(viewHolder);
        } else {
            viewHolder = (MenuItemViewHolder) ret.getTag();
        }

        viewHolder.label.setText(entry.getItemName());
        // Both outcomes set the check state, because a reused row otherwise keeps the previous
        // row's value.
        if (selectedIds.contains(entry.getItemId())) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }

        return ret;
    }

    private final static class MenuItemViewHolder {
        TextView label;

        CheckBox checkBox;
    }
}
