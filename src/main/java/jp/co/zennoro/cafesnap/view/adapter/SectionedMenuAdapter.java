/*
 * Feeds a sticky-header list with category items, where rows show item names and headers show
 * category names. The constructor walks the entries once and gives each position a section id,
 * which goes up by one each time the category name differs from the previous entry's. The sticky
 * list groups rows with equal getHeaderId values under one header. Header and row views are
 * recycled through holders stored as view tags.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.view.adapter.entities.CategoryItem;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SectionedMenuAdapter extends ArrayAdapter implements StickyListHeadersAdapter {
    private List<CategoryItem> entries;
    /**
     * One section id per entry, parallel to entries by position; it is built only in the
     * constructor, so later changes to entries are not reflected here.
     */
    private List<Integer> sectionIds = new ArrayList<>();
    private Context context;

    public SectionedMenuAdapter(Context context, List<CategoryItem> entries) {
        // The superclass gets no items of its own; getCount, getItem and getView are overridden to
        // read from entries instead.
        super(context, 0);
        this.entries = entries;
        this.context = context;
        Integer currentId = 0;
        String categoryName = "";

        // Consecutive entries of the same category share one header id
        for (CategoryItem entry: entries) {
            // Only the previous entry is compared, so categories A, A, B, A give ids 1, 1, 2, 3: a
            // category that reappears after another opens a new section rather than rejoining its
            // first one.
            if (!TextUtils.equals(categoryName, entry.getCategoryName())) {
                currentId++;
                categoryName = entry.getCategoryName();
            }

            sectionIds.add(currentId);
        }
    }


    @Override
    public long getHeaderId(int position) {
        return sectionIds.get(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        SectionHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new SectionHolder();
            convertView = inflater.inflate(R.layout.item_expand_section, parent, false);
            holder.title = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (SectionHolder) convertView.getTag();
        }

        // The header text is read from the entry at the given position, which works because every
        // entry in one section has the same category name.
        holder.title.setText(entries.get(position).getCategoryName());

        return convertView;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItemHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new MenuItemHolder();
            convertView = inflater.inflate(R.layout.item_expand_menu, parent, false);
            holder.title = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (MenuItemHolder) convertView.getTag();
        }

        // Rows show the entry's item name, while headers show the category name of the same entry.
        holder.title.setText(entries.get(position).getItemName());

        return convertView;
    }

    public class SectionHolder {
        private TextView title;
    }

    public class MenuItemHolder {
        private TextView title;
    }
}
