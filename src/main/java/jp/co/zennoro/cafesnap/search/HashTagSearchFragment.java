/*
 * Shows hashtags in a list. On creation it loads a recommended set, and pressing Enter in the text
 * field replaces that set with the results of a search for the typed word. Both requests share one
 * tag, the class name, so a new search cancels a pending recommendation or earlier search, and
 * onDestroy cancels whatever is still queued. Tapping a row opens the grid of contributions
 * filtered by that hashtag's name.
 */
package jp.co.zennoro.cafesnap.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.hashtag.HashTagFilteredGridContributionsActivity;
import jp.co.zennoro.cafesnap.request.HashtagRecommendRequest;
import jp.co.zennoro.cafesnap.request.HashtagSearchRequest;
import jp.co.zennoro.cafesnap.api.HashTagListResponse;
import jp.co.zennoro.cafesnap.view.adapter.LabelAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class HashTagSearchFragment extends Fragment implements View.OnKeyListener, AdapterView.OnItemClickListener {

    private EditText searchWordInput;
    private ListView searchResultList;
    /**
     * Replaced with a new instance on every response, so onItemClick always reads from the list
     * currently shown.
     */
    private LabelAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hashtag_search, container, false);

        // ソフトウェアキーボードを常に非表示にする
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The listener uses searchResultList, which is assigned further down. This works because
        // Volley delivers responses on the main thread, after onCreateView has returned. Failures
        // are ignored, so the list stays empty.
        Request<JSONObject> request= new HashtagRecommendRequest(
                new Response.Listener<HashTagListResponse>() {
                    @Override
                    public void onResponse(HashTagListResponse response) {
                        adapter = new LabelAdapter(getActivity(), response.getRecords());
                        searchResultList.setAdapter(adapter);
                    }
                },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }
        );
        request.setTag(HashTagSearchFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);

        searchWordInput = (EditText)rootView.findViewById(R.id.search_word);
        searchWordInput.setOnKeyListener(this);

        searchResultList = (ListView)rootView.findViewById(R.id.list_search_result);
        searchResultList.setOnItemClickListener(this);


        //画面回転
        int rotate = getResources().getConfiguration().orientation;
        // Locks the activity to the orientation it has now, so it is not rotated while this screen
        // is shown. Other orientation values leave the setting unchanged.
        if (rotate == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (rotate == Configuration.ORIENTATION_PORTRAIT) {
            // 縦向き固定にする
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CafeSnapApplication.getRequestQueue().cancelAll(HashTagSearchFragment.class.getName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the records of the adapter currently set, and the name is handed to the
        // next activity under the extra "hash.tag.name".
        String hashTagName = adapter.getItem(position).getName();

        Intent intent = new Intent(getActivity(), HashTagFilteredGridContributionsActivity.class);
        intent.putExtra("hash.tag.name", hashTagName);
        startActivity(intent);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Only a key-down Enter is handled and consumed with true. The matching key-up and all
        // other keys return false, so the EditText still processes them.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_ENTER) {

            // キーボードを非表示
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchWordInput.getWindowToken(), 0);

            // EditTextが入力が終わり（キーボードのEnter）の時の処理
            if(!TextUtils.isEmpty(searchWordInput.getText())) {
                // Tracking is skipped for an empty field, but the search below is still sent with
                // an empty keyword.
                CafeSnapApplication.trackEvent("ハッシュタグ検索検索", searchWordInput.getText().toString());
            }

            // リクエストをキャンセル
            CafeSnapApplication.getRequestQueue().cancelAll(HashTagSearchFragment.class.getName());

            // Captured once, so the zero-result message names the word that was actually searched,
            // even if the field changes before the response arrives.
            final String keyword = searchWordInput.getText().toString();
            Request<JSONObject> request = new HashtagSearchRequest(keyword,
                    new Response.Listener<HashTagListResponse>() {
                        @Override
                        public void onResponse(HashTagListResponse response) {
                            adapter = new LabelAdapter(getActivity(), response.getRecords());
                            searchResultList.setAdapter(adapter);
                            // An empty result still replaces the list with an empty adapter before
                            // the dialog appears.
                            if(response.getRecords().size() == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("該当するハッシュタグがありません");
                                builder.setMessage(keyword + " の検索結果は0件です");
                                builder.setPositiveButton("OK", null);
                                builder.create();
                                builder.show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ErrorDialogFragment.newInstance("結果を取得できませんでした", error).showIn(getActivity().getSupportFragmentManager());
                        }
                    });

            request.setTag(HashTagSearchFragment.class.getName());
            CafeSnapApplication.getRequestQueue().add(request);

            return true;
        }
        return false;
    }

}
