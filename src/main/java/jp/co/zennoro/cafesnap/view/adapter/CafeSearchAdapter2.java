/*
 * Fills a list of cafe search results, with each row showing a CafeSummary's name and area name. A
 * row's two text views are looked up once, when its layout is first inflated, and kept in a holder
 * stored as the view's tag, so recycled rows skip the lookups.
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

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.CafeSummary;

public class CafeSearchAdapter2 extends ArrayAdapter<CafeSummary> {

	private List<CafeSummary> items = new ArrayList<>();
	private Context context;
	
	private static class CafeSearchViewHolder {
		private TextView cafeName;
		private TextView areaName;
	}
	
	/**
	 * The list goes both to ArrayAdapter and to the items field, so both work on one list object.
	 * The 0 layout id passed to super is not used, because getView inflates its own layout.
	 */
	public CafeSearchAdapter2(Context context, List<CafeSummary> items) {
		super(context, 0, items);
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CafeSearchViewHolder holder;
		
		final CafeSummary item = items.get(position);

        if(convertView == null){
			// 新規作成時
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_send_cafe_search_result, parent, false);

            holder = new CafeSearchViewHolder();
            holder.cafeName = (TextView)convertView.findViewById(R.id.txt_cafe_name);
            holder.areaName = (TextView)convertView.findViewById(R.id.txt_area_name);

            convertView.setTag(holder);

        } else {
			// 再利用時
            holder = (CafeSearchViewHolder)convertView.getTag();
        }

		holder.cafeName.setText(item.getName());
		holder.areaName.setText(item.getAreaName());
		
		return convertView;
	}
}
