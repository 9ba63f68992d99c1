/*
 * Shows the menus of one category, given as the "category" argument, and returns the user's choice
 * as the hosting activity's result. onCreateView sends a MenuDetailRequest for the category's id
 * and adds a fixed header row for the whole category. When the response arrives, its records fill
 * the list through a SearchMenuAdapter. onItemClick builds a SearchCondition from either the
 * tapped menu or every listed menu, sets it with a display label as the result and finishes the
 * activity. Requests are tagged with the class name so onDestroy can cancel any still pending.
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
import jp.co.zennoro.cafesnap.activity.search.additional.AdditionalSearchMenuActivity;
import jp.co.zennoro.cafesnap.api.SummaryListResponse;
import jp.co.zennoro.cafesnap.api.model.CountedItem;
import jp.co.zennoro.cafesnap.request.MenuDetailRequest;
import jp.co.zennoro.cafesnap.util.ViewUtils;
import jp.co.zennoro.cafesnap.view.adapter.entities.SearchMenuAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * 検索条件フィルタ カテゴリ
 */
public class CategoryFilterFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView and used later by the response callback and by onItemClick; once it has
     * an adapter, that adapter also covers the header row.
     */
    private ListView listView;
    /**
     * Label of the header row, kept so onItemClick can return it as the item name when the header
     * is tapped.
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

        // Needs arguments holding a serializable CountedItem under "category", as
        // GenreCategoryListFragment supplies; a missing bundle or key fails here or at getId just
        // below.
        CountedItem category = (CountedItem) getArguments().getSerializable("category");
        Request<JSONObject> request = new MenuDetailRequest(category.getId(),
                new Response.Listener<SummaryListResponse>() {
                    @Override
                    public void onResponse(SummaryListResponse response) {
                        List<CountedItem> records = response.getRecords();
                        // The records follow the header, so list position 1 shows the first
                        // record, position 2 the second, and so on.
                        SearchMenuAdapter adapter = new SearchMenuAdapter(container.getContext(), records);
                        listView.setAdapter(adapter);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the dialog is shown; no adapter is set, so the list gets
                        // no menu rows.
                        ErrorDialogFragment.newInstance("メニューの取得に失敗しました", error)
                                .showIn(CategoryFilterFragment.this.getActivity().getSupportFragmentManager());
                    }
                }
        );

        // This tag is the key that onDestroy passes to cancelAll, so the two must stay the same.
        request.setTag(CategoryFilterFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);


        // 一覧に含まれない「すべて」項目を先頭に配置する
        allItemTitle = category.getName() + "全て";
        // Inflated with a null parent, so the layout root's own params are dropped; that is why
        // explicit list params are set below.
        LinearLayout allItem = (LinearLayout) inflater.inflate(
                R.layout.list_item_search,
                null
        );
        TextView nameView = (TextView) allItem.findViewById(R.id.txt_search_name);
        nameView.setText(allItemTitle);
        TextView countView = (TextView) allItem.findViewById(R.id.txt_search_count);
        // Inside the additional menu search screen the category total is hidden; INVISIBLE still
        // keeps the count's space in the row.
        if(getContext() instanceof AdditionalSearchMenuActivity) {
            countView.setVisibility(View.INVISIBLE);
        }
        // The text is set even when the view is hidden, so only visibility differs between the two
        // screens.
        countView.setText(Integer.toString(category.getCount()));
        // Full width, with a fixed height of ViewUtils.dpToPx applied to 50.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPx(container.getContext(), 50)
        );
        allItem.setLayoutParams(layoutParams);
        // Added as a header without data, so the list's adapter reports a null item at position 0;
        // onItemClick depends on that null to recognise the header.
        listView.addHeaderView(allItem);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels queued requests with this class's tag, so their listeners are not called after
        // the fragment is destroyed.
        CafeSnapApplication.getRequestQueue().cancelAll(CategoryFilterFragment.class.getName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 選択項目をResultで返す
        Intent intent = new Intent();
        // getAdapter returns the header-wrapping adapter, so position maps onto it directly: 0
        // gives the header's null, 1 gives the first record.
        CountedItem menu = (CountedItem) listView.getAdapter().getItem(position);

        String item;
        jp.co.zennoro.cafesnap.request.model.SearchCondition searchCondition =
                new jp.co.zennoro.cafesnap.request.model.SearchCondition();
        // position==0は一覧に含まれない「すべて」項目なので値を持たない（=menu==null）
        if (menu != null) {
            searchCondition.addMenu(menu);
            item = menu.getName();
        } else {
            // The loop counts the header too, and the null check skips it; with three records it
            // runs four times and adds three menus.
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                CountedItem countedItem = (CountedItem) listView.getAdapter().getItem(i);
                if(countedItem != null) {
                    searchCondition.addMenu(countedItem);
                }
            }

            item = allItemTitle;
        }

        // Returned under these two keys; the label is either one menu name or allItemTitle.
        intent.putExtra("search.item", item);
        intent.putExtra("search.condition", searchCondition);
        getActivity().setResult(Activity.RESULT_OK, intent);
        // Finishing the activity ends the whole selection flow, including the genre and category
        // fragments on its back stack.
        getActivity().finish();
    }
}
