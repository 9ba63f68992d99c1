/*
 * Fills a list of search entries, each row showing a name, a count and an icon chosen by the name.
 * Rows are inflated from list_item_search and reused through a ViewHolder kept in the view tag.
 * The count is hidden when the adapter's context is one of the two additional-search activities.
 */
package jp.co.zennoro.cafesnap.view.adapter.entities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchMenuActivity;
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchZoneActivity;
import jp.co.zennoro.cafesnap.api.model.CountedItem;

public class SearchMenuAdapter extends ArrayAdapter<CountedItem> {

    private Context context;

    /**
     * getCount and getView read this list, which is the same list passed to the ArrayAdapter
     * superclass.
     */
    private List<CountedItem> items = new ArrayList<>();

    private static final class ViewHolder {
        private TextView countText;
        private TextView nameText;
        private ImageView icon;
    }


    public SearchMenuAdapter(Context context, List<CountedItem> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
    }

    /**
     * Matches the exact display text. Any other name returns 0, which leaves the row with no icon
     * image.
     */
    private int iconResourceFor(String searchName) {

        switch (searchName) {
            case "コーヒーのジャンル":
                return R.drawable.ic_search_coffee;

            case "ドリンクのジャンル":
                return R.drawable.ic_search_drink;

            case "フードのジャンル":
                return R.drawable.ic_search_food;

            case "スイーツのジャンル":
                return R.drawable.ic_search_sweets;

            case "エスプレッソマシン":
                return R.drawable.ic_search_espresso;

            case "ペーパードリップ":
                return R.drawable.ic_search_paperdrip;

            case "ネルドリップ":
                return R.drawable.ic_search_neldrip;

            case "フレンチプレス":
                return R.drawable.ic_search_frenchpress;

            case "水出し（季節限定含む）":
                return R.drawable.ic_search_coldbrew;

            case "エアロプレス":
                return R.drawable.ic_search_aeropress;

            case "サイフォン":
                return R.drawable.ic_search_siphon;

            case "スチームパンク":
                return R.drawable.ic_search_steampunk;

            case "イブリック":
                return R.drawable.ic_search_ibrik;

            case "その他の抽出方法":
                return R.drawable.ic_search_other;
        }

        return 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        CountedItem item = items.get(position);
        // findViewById runs once per inflated row, and recycled rows reuse the cached holder.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_search, parent, false);
            holder = new ViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.txt_search_name);
            holder.countText = (TextView) view.findViewById(R.id.txt_search_count);
            holder.icon = (ImageView) view.findViewById(R.id.img_search_icon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.nameText.setText(item.getName());
        // String.valueOf is needed because setText(int) would treat the count as a string resource
        // id.
        holder.countText.setText(String.valueOf(item.getCount()));
        // The check depends only on the adapter's context, so it gives the same result for every
        // row of one adapter.
        if (getContext() instanceof AdditionalSearchZoneActivity || getContext() instanceof AdditionalSearchMenuActivity) {
            holder.countText.setVisibility(View.INVISIBLE);
        }
        holder.icon.setImageResource(iconResourceFor(item.getName()));
        return view;
    }
}
