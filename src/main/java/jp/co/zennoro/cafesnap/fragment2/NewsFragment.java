/*
 * Loads the latest articles with a Volley request and shows them in a list with a loading spinner.
 * onCreateView inflates the layout, shows the spinner and sets up the RecyclerView.
 * onBecomeVisible, which LazyLoadFragment calls, queues an ArticleLatestRequest tagged with this
 * class name. Its success callback hides the spinner and installs a new NewsAdapter, and its error
 * callback hides the spinner and shows a dialog. Both callbacks use views assigned in
 * onCreateView, and onDestroyView cancels every pending request that carries the tag.
 */
package jp.co.zennoro.cafesnap.fragment2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.request.ArticleLatestRequest;
import jp.co.zennoro.cafesnap.api.Article;
import jp.co.zennoro.cafesnap.fragment.LazyLoadFragment;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.adapter.NewsAdapter;
import jp.co.zennoro.cafesnap.view.decoration.DividerItemDecoration;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

public class NewsFragment extends LazyLoadFragment {
    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    private ContentLoadingProgressBar progressBar;

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    /**
     * Logs the error's message first, then shows an ErrorDialogFragment built from the caller's
     * text and the error through the fragment manager.
     */
    private void showError(String message, VolleyError error) {
        Logger.logError("ERROR: " + error.getMessage());
        ErrorDialogFragment.newInstance(message, error).showIn(getFragmentManager());
    } // showError()

    @Override
    protected void onBecomeVisible() {
        // Each call builds and queues a fresh request and does not check for one already pending,
        // so every call reloads and replaces the list.
        final ArticleLatestRequest request = new ArticleLatestRequest(new Response.Listener<Article>(){
            @Override
            public void onResponse(Article article) {
                progressBar.hide();
                // A new adapter replaces any previous one, so the list shows only the articles
                // from the latest response.
                adapter = new NewsAdapter(getActivity(), article.getArticles());
                recyclerView.setAdapter(adapter);
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                progressBar.hide();
                showError("記事が取得できませんでした", error);
            }
        });

        // The tag is the class name, which is the key onDestroyView passes to cancelAll.
        request.setTag(NewsFragment.class.getName());

        CafeSnapApplication
                .getRequestQueue()
                .add(request);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progressbar);
        // Shown once the view exists and hidden only by the response or error callback, so it
        // stays up for the whole first load.
        progressBar.show();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_news);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setHasFixedSize(true);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels pending requests with this fragment's tag so their listeners are not delivered
        // to a layout that is gone.
        CafeSnapApplication.getRequestQueue().cancelAll(NewsFragment.class.getName());
    }
}
