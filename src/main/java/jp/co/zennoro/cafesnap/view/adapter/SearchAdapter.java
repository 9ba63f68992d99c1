/*
 * Backs a StickyListHeaders list of GroupedItem rows, each showing a name and a count, under
 * sticky headers showing the group name. The constructor walks the items once and gives each
 * position a section number; consecutive items with the same group name share a number.
 * getHeaderId returns that number so the library groups rows under one header. Items must already
 * be ordered by group, because a group that appears in separate runs gets a separate header for
 * each run.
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
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchZoneActivity;
import jp.co.zennoro.cafesnap.api.model.GroupedItem;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SearchAdapter extends ArrayAdapter<GroupedItem> implements StickyListHeadersAdapter {
    private List<GroupedItem> items;
    private List<Integer> sectionStarts;
    private Context context;

    public SearchAdapter(Context context, List<GroupedItem> items) {
        // No list is passed to ArrayAdapter, so its own storage stays empty; getCount and getView
        // use the items field instead.
        super(context, 0);
        this.items = new ArrayList<>();
        this.sectionStarts = new ArrayList<>();
        this.items = items;
        this.context = context;

        // 各項目のセクション番号をセット
        Integer section = 0;
        String label = "";
        for (GroupedItem item : items) {
            if (!TextUtils.equals(label, item.getGroupName())) {
                section++;
                label = item.getGroupName();
            }
            this.sectionStarts.add(section);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new SearchViewHolder();
            convertView = vi.inflate(R.layout.list_item_search, parent, false);

            holder.nameView = (TextView) convertView.findViewById(R.id.txt_search_name);
            holder.countView = (TextView) convertView.findViewById(R.id.txt_search_count);

            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }
        holder.nameView.setText(items.get(position).getName());
        holder.countView.setText(String.valueOf(items.get(position).getCount()));
        // The count is hidden, but still takes its space, when the adapter's context is
        // AdditionalSearchZoneActivity.
        if (getContext() instanceof AdditionalSearchZoneActivity) {
            holder.countView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private static final class SearchViewHolder {
        private TextView nameView;
        private TextView countView;
    }

    @Override
    public long getHeaderId(int pos) {
        // Equal numbers tell the sticky list that adjacent rows share one header.
        return sectionStarts.get(pos);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        SearchAdapter.SectionHeaderHolder holder;

        if (convertView == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new SearchAdapter.SectionHeaderHolder();
            convertView = vi.inflate(R.layout.item_expand_section, parent, false);
            holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (SearchAdapter.SectionHeaderHolder) convertView.getTag();
        }
        // Every position in a section has the same group name, so any position in it gives the
        // same header text.
        CharSequence headerChar = items.get(position).getGroupName();
        holder.titleView.setText(headerChar);

        return convertView;
    }

    public class SectionHeaderHolder {
        private TextView titleView;
    }
}
