/*
 * Second step of the genre/category picker: it lists the categories of the genre given as the
 * "genre" argument and opens the tapped one in a CategoryFilterFragment. onCreateView sends a
 * MenuCategoryRequest for the genre's id, and the response fills the list through a
 * SearchMenuAdapter. A tap replaces this fragment in R.id.container and records the change on the
 * back stack, so Back returns to this list. Requests are tagged with the class name and cancelled
 * in onDestroy.
 */
package jp.co.zennoro.cafesnap.search.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.SummaryListResponse;
import jp.co.zennoro.cafesnap.api.model.CountedItem;
import jp.co.zennoro.cafesnap.request.MenuCategoryRequest;
import jp.co.zennoro.cafesnap.view.adapter.entities.SearchMenuAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * ジャンル/カテゴリを選択する画面の、カテゴリ選択
 */
public class GenreCategoryListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView; the response callback gives it an adapter, and onItemClick reads the
     * tapped item from that adapter.
     */
    private ListView listView;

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

        // Expects the CountedItem that GenreListFragment puts under "genre"; missing arguments
        // fail here or at getId.
        CountedItem genre = (CountedItem) getArguments().getSerializable("genre");

        Request<JSONObject> request = new MenuCategoryRequest(genre.getId(),
                new Response.Listener<SummaryListResponse>() {
                    @Override
                    public void onResponse(SummaryListResponse response) {
                        List<CountedItem> records = response.getRecords();
                        // This list has no header row, so each list position equals the record
                        // index.
                        SearchMenuAdapter adapter = new SearchMenuAdapter(container.getContext(), records);
                        listView.setAdapter(adapter);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the dialog appears, and the list stays without an
                        // adapter.
                        ErrorDialogFragment.newInstance("メニューの取得に失敗しました", error)
                                .showIn(GenreCategoryListFragment.this.getActivity().getSupportFragmentManager());
                    }
                }
        );

        // Same tag as the cancelAll call in onDestroy; change both together.
        request.setTag(GenreCategoryListFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending category requests so their callbacks never reach the destroyed fragment's
        // list.
        CafeSnapApplication.getRequestQueue().cancelAll(GenreCategoryListFragment.class.getName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentTransaction fragmentTransaction
                = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new CategoryFilterFragment();

        // Read from the adapter, so position 0 is the first category; this item becomes the
        // "category" argument that CategoryFilterFragment requires.
        CountedItem category = (CountedItem) listView.getAdapter().getItem(position);
        Bundle args = new Bundle();
        args.putSerializable("category", category);
        fragment.setArguments(args);

        fragmentTransaction.replace(R.id.container, fragment);
        // Adding the replace with a null name lets Back pop just this step and show the categories
        // again.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
