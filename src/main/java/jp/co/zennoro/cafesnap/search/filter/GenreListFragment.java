/*
 * First step of the genre/category picker: it fetches genres with a MenuGenreRequest, lists them,
 * and opens the tapped genre's categories in a GenreCategoryListFragment. Unlike the later steps
 * it reads no arguments. The response fills the list through a SearchMenuAdapter, and a failure
 * shows an error dialog instead. Navigation replaces the content of R.id.container and adds to the
 * back stack, so Back returns here. Requests are tagged with the class name and cancelled in
 * onDestroy.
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
import jp.co.zennoro.cafesnap.request.MenuGenreRequest;
import jp.co.zennoro.cafesnap.view.adapter.entities.SearchMenuAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * ジャンル/カテゴリを選択する画面の、ジャンル選択
 */
public class GenreListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView; it gets its adapter only when the genre response arrives.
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

        // Takes no id, unlike the category and menu requests that later steps send.
        Request<JSONObject> request = new MenuGenreRequest(
                new Response.Listener<SummaryListResponse>() {
                    @Override
                    public void onResponse(SummaryListResponse response) {
                        List<CountedItem> records = response.getRecords();
                        SearchMenuAdapter adapter = new SearchMenuAdapter(container.getContext(), records);
                        // No header is added here, so a position in the list is also the record
                        // index.
                        listView.setAdapter(adapter);
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a dialog is shown; the list remains empty with no adapter.
                        ErrorDialogFragment.newInstance("メニューの取得に失敗しました", error)
                                .showIn(GenreListFragment.this.getActivity().getSupportFragmentManager());
                    }
                }
        );
        // The key used by cancelAll in onDestroy; both must match.
        request.setTag(GenreListFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any genre request still queued so its listener does not run for a destroyed
        // fragment.
        CafeSnapApplication.getRequestQueue().cancelAll(GenreListFragment.class.getName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentTransaction fragmentTransaction
                = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new GenreCategoryListFragment();

        // Passed on under "genre", the key GenreCategoryListFragment reads in its onCreateView.
        CountedItem genre = (CountedItem) listView.getAdapter().getItem(position);
        Bundle args = new Bundle();
        args.putSerializable("genre", genre);
        fragment.setArguments(args);

        fragmentTransaction.replace(R.id.container, fragment);
        // Back pops this transaction and shows the genre list again.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
