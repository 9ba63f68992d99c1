/*
 * Shows icons for a store's tags in the order of the store_tag_keys resource array rather than the
 * input order. The constructor strips "tag_" from each key and keeps only tags found in the given
 * list. getView then looks up a drawable with the same name as the tag and reuses row views
 * through a tag-held holder.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.R;

public class StoreTagAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * The filtered, ordered list that getCount and getView use, separate from the list given to
     * the superclass.
     */
    private List<String> tags = new ArrayList<>();

    public StoreTagAdapter(Context context, List<String> tags) {
        super(context, 0, tags);
        this.context = context;

        String[] PREF_STORE_TAG_KEYS = context.getResources().getStringArray(R.array.store_tag_keys);
        for (String key : PREF_STORE_TAG_KEYS) {
            // replace removes every "tag_" in the key, not just a prefix; "tag_wifi", for example,
            // becomes "wifi".
            String tag = key.replace("tag_", "");
            // A tag repeated in the input appears only once, since the loop follows the key array.
            if (tags.contains(tag)) {
                this.tags.add(tag);
            }
        }
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String tag = tags.get(position);

        TagHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_item_store_tag, parent, false);

            holder = new TagHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.img_store_tag);

            convertView.setTag(holder);
        } else {
            holder = (TagHolder) convertView.getTag();
        }
        // getIdentifier returns 0 when no drawable has that name, and in that case no image is set
        // here.
        int resourceId = context.getResources().getIdentifier(tag, "drawable", context.getPackageName());
        if (resourceId > 0) {
            holder.image.setImageResource(resourceId);
        }

        return convertView;
    }

    private static class TagHolder {
        private ImageView image;
    }
}
