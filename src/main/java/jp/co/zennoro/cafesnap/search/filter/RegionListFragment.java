/*
 * First step of the region picker: it fetches regions with a RegionRequest, shows them in a
 * StickyListHeadersListView through a SearchAdapter, and opens the tapped region in a
 * RegionFilterFragment. The response replaces the regions field, which onItemClick indexes by
 * position to find the tapped region. Navigation replaces the content of R.id.container and adds
 * to the back stack, so Back returns here. Requests are tagged with the class name and cancelled
 * in onDestroy.
 */
package jp.co.zennoro.cafesnap.search.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.RecordListResponse;
import jp.co.zennoro.cafesnap.api.model.GroupedItem;
import jp.co.zennoro.cafesnap.request.RegionRequest;
import jp.co.zennoro.cafesnap.view.adapter.SearchAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 検索条件フィルタ 地域条件
 */
public class RegionListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Starts empty rather than null; until the response arrives the list has no adapter and so no
     * rows to tap, and onItemClick is not reached.
     */
    private List<GroupedItem> regions = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_region_filter, container, false);

        // Kept local because only the response callback needs the view; onItemClick looks items up
        // in regions instead.
        final StickyListHeadersListView listView
                = (StickyListHeadersListView) rootView.findViewById(R.id.list_search_list);
        listView.setOnItemClickListener(this);

        Request<JSONObject> request = new RegionRequest(
                new Response.Listener<RecordListResponse>() {
                    @Override
                    public void onResponse(RecordListResponse response) {
                        // Storing the records in the field is what lets onItemClick map a position
                        // back to a GroupedItem; the adapter is built from the same list.
                        regions = response.getRecords();
                        SearchAdapter adapter = new SearchAdapter(container.getContext(), regions);
                        listView.setAdapter(adapter);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure shows only the dialog, leaving regions empty and the list
                        // without an adapter.
                        ErrorDialogFragment.newInstance("地域の取得に失敗しました", error)
                                .showIn(RegionListFragment.this.getActivity().getSupportFragmentManager());
                    }
                });

        // The tag that onDestroy passes to cancelAll; keep the two equal.
        request.setTag(RegionListFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CafeSnapApplication.getRequestQueue().cancelAll(RegionListFragment.class.getName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentTransaction fragmentTransaction
                = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new RegionFilterFragment();

        Bundle args = new Bundle();
        // Indexes regions directly, so the list position must equal the record index;
        // RegionFilterFragment reads this back under "region" as a CountedItem.
        args.putSerializable("region", regions.get(position));
        fragment.setArguments(args);

        fragmentTransaction.replace(R.id.container, fragment);
        // Back pops this step and shows the region list again.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
