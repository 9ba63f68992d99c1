/*
 * Shows equipment keys as labels in a GridView and marks the keys found in selectedItems as
 * activated and checked. Each label's text comes from a string resource named after the key. The
 * selection check uses the key with its equip_ prefix removed.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.R;

public class EquipmentAdapter extends ArrayAdapter<String> {

	private List<String> selectedItems = new ArrayList<>();
	private List<String> items = new ArrayList<>();
	private Context context;
	private int backgroundResId;
	
	private static class EquipmentViewHolder {
		private TextView label;
	}
	
	public EquipmentAdapter(Context context, List<String> items, 
			List<String> selectedItems, int backgroundResId) {
		super(context, 0, items);
		this.context = context;
		this.items = items;
		this.selectedItems = selectedItems;
		this.backgroundResId = backgroundResId;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EquipmentViewHolder holder;
		
		final String item = items.get(position);

        if(convertView == null){
			// 新規作成時
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_item_store_equipment, parent, false);

            holder = new EquipmentViewHolder();
            holder.label = (TextView)convertView.findViewById(R.id.txt_store_equipment);

            // A background id of 0 or less keeps the layout's own label background. The background
            // is applied only when a row is first inflated.
            if (backgroundResId > 0) {
            	holder.label.setBackgroundResource(backgroundResId);
            }

            convertView.setTag(holder);

        } else {
			// 再利用時
            holder = (EquipmentViewHolder)convertView.getTag();
        }
        
        // For an item equip_x, the resource lookup uses equip_x while selectedItems is searched
        // for x. If no string resource has that name, the label text is left unchanged.
        String name = item.replace("equip_", "");
        int id = context.getResources().getIdentifier(
        		item, "string", context.getPackageName());

        if (id > 0) {
           	holder.label.setText(context.getString(id));
        }
        
        //アイテムがすでにチェックされているか調べる
        if (selectedItems.contains(name)) {
            // parent must be a GridView, since a selected row is also marked checked in it.
            holder.label.setActivated(true);
            ((GridView) parent).setItemChecked(position, true);
        } else {
            holder.label.setActivated(false);
        }
		
		return convertView;
	}
}
