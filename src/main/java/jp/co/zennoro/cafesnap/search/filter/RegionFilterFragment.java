/*
 * Shows the zones of one region, given as the "region" argument, and returns the user's choice as
 * the hosting activity's result. onCreateView sends a ZoneRequest for the region's id and adds a
 * fixed header row for the whole region above the zones that the response supplies. onItemClick
 * turns either the tapped zone or every listed zone into a SearchCondition, sets it with a display
 * label as the result and finishes the activity. Requests are tagged with the class name so
 * onDestroy can cancel any still pending.
 */
package jp.co.zennoro.cafesnap.search.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchZoneActivity;
import jp.co.zennoro.cafesnap.api.SummaryListResponse;
import jp.co.zennoro.cafesnap.api.model.CountedItem;
import jp.co.zennoro.cafesnap.request.ZoneRequest;
import jp.co.zennoro.cafesnap.util.ViewUtils;
import jp.co.zennoro.cafesnap.view.adapter.entities.SearchMenuAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * 検索条件フィルタ 地域
 */
public class RegionFilterFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView; the response callback gives it an adapter, and onItemClick reads
     * positions through it.
     */
    private ListView listView;
    /**
     * Header label, region name plus a fixed suffix, returned as the item name when the header is
     * tapped.
     */
    private String allItemTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_filter, container, false);

        listView = (ListView) rootView.findViewById(R.id.list_search_list);
        listView.setOnItemClickListener(this);
        listView.setItemsCanFocus(false);

        // Needs the item that RegionListFragment stores under "region"; missing arguments fail
        // here or at getId.
        CountedItem region = (CountedItem) getArguments().getSerializable("region");
        final Request<JSONObject> request = new ZoneRequest(region.getId(),
                new Response.Listener<SummaryListResponse>() {
                    @Override
                    public void onResponse(SummaryListResponse response) {
                        List<CountedItem> records = response.getRecords();
                        SearchMenuAdapter adapter = new SearchMenuAdapter(container.getContext(), records);
                        // Zones follow the header row, so position 1 is the first zone.
                        listView.setAdapter(adapter);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the dialog is shown; the list gets no zone rows.
                        ErrorDialogFragment.newInstance("地域の取得に失敗しました", error)
                                .showIn(RegionFilterFragment.this.getActivity().getSupportFragmentManager());
                    }
                }
        );

        // Must match the tag that onDestroy cancels.
        request.setTag(RegionFilterFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);

        // 一覧に含まれない「すべて」項目を先頭に配置する
        allItemTitle = region.getName() + "全体";
        // Inflated with a null parent, so the root's layout params are lost and are set explicitly
        // below.
        LinearLayout allItem = (LinearLayout) inflater.inflate(
                R.layout.list_item_search,
                null
        );
        TextView nameView = (TextView) allItem.findViewById(R.id.txt_search_name);
        nameView.setText(allItemTitle);
        TextView countView = (TextView) allItem.findViewById(R.id.txt_search_count);
        // Shows the region's total count from the argument item, not a sum of the zones.
        countView.setText(Integer.toString(region.getCount()));
        // Full width, with a fixed height of ViewUtils.dpToPx applied to 50.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPx(container.getContext(), 50)
        );
        allItem.setLayoutParams(layoutParams);
        // Added without data, so the list reports a null item at position 0; onItemClick depends
        // on that.
        listView.addHeaderView(allItem);

        // Hiding after addHeaderView still takes effect because countView is the same view now
        // inside the header; INVISIBLE keeps its space.
        if(getContext() instanceof AdditionalSearchZoneActivity) {
            countView.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels queued zone requests so their listeners do not run after the fragment is
        // destroyed.
        CafeSnapApplication.getRequestQueue().cancelAll(RegionFilterFragment.class.getName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 選択項目をResultで返す
        Intent intent = new Intent();
        // getItemAtPosition goes through the header-wrapping adapter, so position 0 gives the
        // header's null and position 1 gives the first zone.
        CountedItem zone = (CountedItem) listView.getItemAtPosition(position);

        String item;
        jp.co.zennoro.cafesnap.request.model.SearchCondition searchCondition =
                new jp.co.zennoro.cafesnap.request.model.SearchCondition();
        // position==0は一覧に含まれない「すべて」項目なので値を持たない（=zone==null）
        if (zone != null) {
            // The tapped zone goes in through addZone, the same call the whole-region
            // branch uses for each zone.
            searchCondition.addZone(zone);
            // The label returned for a single zone is that zone's own name.
            item = zone.getName();
        } else {
            // The count includes the header, which the null check skips; with four zones the loop
            // runs five times and adds four.
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                CountedItem countedItem = (CountedItem) listView.getAdapter().getItem(i);
                if(countedItem != null) {
                    searchCondition.addZone(countedItem);
                }
            }

            item = allItemTitle;
        }

        // Returned under these two keys; the label is a zone name or allItemTitle.
        intent.putExtra("search.item", item);
        intent.putExtra("search.condition", searchCondition);
        getActivity().setResult(Activity.RESULT_OK, intent);
        // Ends the activity and with it the region list fragment held on its back stack.
        getActivity().finish();
    }
}
