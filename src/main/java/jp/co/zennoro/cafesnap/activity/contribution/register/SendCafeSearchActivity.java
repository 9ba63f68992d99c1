/*
 * Lets the user pick a cafe and hands the chosen CafeSummary back to the calling activity as the
 * result. A cafe can come from the saved history list shown at start, from a name search (Enter
 * key or autocomplete pick), or from a search around the current location. Typing queues
 * suggestion requests that fill the autocomplete list. The location path runs from a permission
 * check to a GoogleApiClient connection, then a location update, then a coordinate search. Every
 * search path shares page, loading, resultCount, searchCondition and cafeAdapter, and scrolling to
 * the bottom reuses them to append the next page. Search requests carry this class's name as their
 * Volley tag so a new search or onDestroy can cancel them in one call.
 */
package jp.co.zennoro.cafesnap.activity.contribution.register;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterNewCafeActivity;
import jp.co.zennoro.cafesnap.request.SearchSuggestRequest;
import jp.co.zennoro.cafesnap.request.StoreSearchRequest;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;
import jp.co.zennoro.cafesnap.api.TopicPage;
import jp.co.zennoro.cafesnap.api.model.CafeSummary;
import jp.co.zennoro.cafesnap.search.SearchMenuFragment;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.HistoryManager;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.adapter.CafeSearchAdapter2;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

/**
 * The activity implements each listener itself, so one instance handles list clicks, scroll
 * paging, location updates, the Enter key, text changes and Play services connection callbacks.
 */
public class SendCafeSearchActivity extends BasePermissionActivity
        implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, LocationListener, View.OnKeyListener, TextWatcher, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * True while a search or next-page request is in flight; onScroll checks it so that only one
     * next-page request is queued at a time.
     */
    private boolean loading = false;
    /**
     * Total number of hits the server reported for the current search. onScroll compares the
     * adapter's count against it to decide whether more pages remain.
     */
    private int resultCount;
    /**
     * Next page number to request. Each new search resets it to 1, and each successful response
     * adds one, so after the first page arrives it holds 2.
     */
    private int page = 1;
    private ProgressDialog progressDialog;
    private ListView resultListView;
    /**
     * Kept after a search starts so onScroll can request later pages with the same cafe name or
     * coordinates.
     */
    private SearchCondition searchCondition;
    /**
     * Stays null when nobody is logged in; it is passed to every StoreSearchRequest either way.
     */
    private String userId;
    private AppCompatAutoCompleteTextView searchInput;
    private GoogleApiClient googleApiClient;
    /**
     * Null until the first search response arrives. onScroll returns early while it is null, so
     * the history list set in onCreate never triggers paging.
     */
    private CafeSearchAdapter2 cafeAdapter;
    /**
     * Header holding the location-search button; it is added in onCreate and removed when search
     * results replace the list.
     */
    private View headerView;

    // Free word search result listener.
    private Response.Listener<TopicPage> searchResultListener = new Response.Listener<TopicPage>() {
        @Override
        public void onResponse(TopicPage response) {
            List<CafeSummary> results = response.getCafes();

            // A fresh adapter replaces the old one instead of appending, because this response is
            // page 1 of a new search.
            cafeAdapter = new CafeSearchAdapter2(SendCafeSearchActivity.this, results);

            // The location header is removed, then addNewCafeHeader inserts the register-new-cafe
            // row only if no header is left, which keeps repeated searches from stacking rows.
            resultListView.removeHeaderView(headerView);
            addNewCafeHeader(resultListView);

            resultListView.setAdapter(cafeAdapter);

            resultCount = response.getTotal();
            // Moving from 1 to 2 here makes the next bottom-of-list scroll fetch page 2.
            page += 1;
            loading = false;
            progressDialog.dismiss();

            // With zero hits the toast explains the empty list, which then shows only the
            // register-new-cafe row.
            if (resultCount == 0) {
                Toast.makeText(SendCafeSearchActivity.this, "検索にマッチするカフェが見つかりませんでした", Toast.LENGTH_SHORT).show();
            }
        }
    };

    // Free word search error listener.
    private Response.ErrorListener searchErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Clearing loading lets scroll paging fire again even though this search failed.
            progressDialog.dismiss();
            loading = false;
            ErrorDialogFragment.newInstance("通信に失敗しました。", error).showIn(getSupportFragmentManager());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_cafe_search);

        // Progress bar.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("検索中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The search field reports both the Enter key (onKey) and every text change
        // (afterTextChanged).
        searchInput = (AppCompatAutoCompleteTextView) findViewById(R.id.search_cafe_name);
        searchInput.setOnKeyListener(this);
        searchInput.addTextChangedListener(this);

        if (LoginStore.isLoggedIn(getApplicationContext())) {
            userId = LoginStore.getLoginUser(getApplicationContext()).getUserId();
        }

        // Choosing an autocomplete suggestion fills the field first, so the search below uses the
        // suggestion's text.
        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                CafeSnapApplication.trackEvent("フリーワード検索から店舗を表示", null);

                // Cancelling by tag drops any earlier search or page request, so a late response
                // cannot overwrite the results of this new search.
                CafeSnapApplication.getRequestQueue().cancelAll(SendCafeSearchActivity.class.getName());
                page = 1;
                searchCondition = new SearchCondition();
                searchCondition.setCafeName(searchInput.getText().toString());

                progressDialog.show();

                com.android.volley.Request<JSONObject> request = new StoreSearchRequest(searchCondition, page, userId, searchResultListener, searchErrorListener);
                request.setTag(SendCafeSearchActivity.class.getName());
                CafeSnapApplication.getRequestQueue().add(request);

                // Set after the request is queued; onScroll ignores the bottom of the list until
                // the shared listeners clear it.
                loading = true;
            }
        });

        // Stores Search result.
        resultListView = (ListView) findViewById(R.id.list_send_cafe_search_result);
        // Item clicks return the chosen cafe; scroll events drive paging.
        resultListView.setOnItemClickListener(this);
        resultListView.setOnScrollListener(this);

        // Add header - Location - Search.
        headerView = getLayoutInflater().inflate(R.layout.header_send_cafe_search_result, null);
        Button locationSearchButton = (Button) headerView.findViewById(R.id.btn_location_search);
        locationSearchButton.setOnClickListener(locationClickListener);
        // The header goes in before setAdapter is first called, the same order that
        // addNewCafeHeader restores by detaching the adapter first.
        resultListView.addHeaderView(headerView);

        // Setting search history.
        ArrayList<CafeSummary> histories = HistoryManager.getCafeHistory(this);
        // History is wrapped in a local adapter that is never stored in cafeAdapter, so the
        // history list never pages.
        CafeSearchAdapter2 adapter = new CafeSearchAdapter2(this, histories);
        resultListView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_store_search, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending requests are cancelled so their callbacks do not touch this destroyed activity's
        // views. The showing dialog is dismissed so its window is not left attached.
        CafeSnapApplication.getRequestQueue().cancelAll(SendCafeSearchActivity.class.getName());
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Click search Results list item.
     *
     * @param parent   リスト
     * @param view     アイテム
     * @param position アイテム位置
     * @param id       アイテムID
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent's adapter is used rather than cafeAdapter because, with headers, ListView
        // wraps the adapter and position counts header rows; the wrapper maps the position to the
        // right item.
        CafeSummary cafe = (CafeSummary) parent.getAdapter().getItem(position);

        // finish activity.
        Intent intent = new Intent();
        // The cafe goes back under the key "search.store" with RESULT_OK to whichever activity
        // started this one for a result.
        intent.putExtra("search.store", cafe);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    // SearchView key.
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {

            // hide software keyboard.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the empty check, so Enter dismisses it even when no
            // search runs.
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

            // With empty text the key is still consumed, but nothing is searched.
            if (TextUtils.isEmpty(searchInput.getText())) {
                return true;
            }

            CafeSnapApplication.trackEvent("フリーワード検索から店舗を表示", null);

            // Drop any pending search or page request so it cannot land in the new results.
            CafeSnapApplication.getRequestQueue().cancelAll(SendCafeSearchActivity.class.getName());
            // A cancelled Volley request delivers no callback, so the flag is cleared here rather
            // than waiting for a listener that will not run.
            loading = false;
            page = 1;
            searchCondition = new SearchCondition();
            searchCondition.setCafeName(searchInput.getText().toString());

            progressDialog.show();

            // This path uses its own listeners, which report errors through showSearchError
            // instead of the shared error listener.
            com.android.volley.Request<JSONObject> request = new StoreSearchRequest(searchCondition, page, userId, new Response.Listener<TopicPage>() {
                @Override
                public void onResponse(TopicPage response) {
                    List<CafeSummary> results = response.getCafes();

                    cafeAdapter = new CafeSearchAdapter2(SendCafeSearchActivity.this, results);

                    resultListView.removeHeaderView(headerView);
                    addNewCafeHeader(resultListView);

                    resultListView.setAdapter(cafeAdapter);

                    resultCount = response.getTotal();
                    page += 1;
                    progressDialog.dismiss();

                    if (resultCount == 0) {
                        Toast.makeText(SendCafeSearchActivity.this, "検索にマッチするカフェが見つかりませんでした", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    showSearchError("検索できませんでした。", error);
                }
            });

            request.setTag(SendCafeSearchActivity.class.getName());
            CafeSnapApplication.getRequestQueue().add(request);

            // Returning true consumes Enter so the text field does not also act on it; other keys
            // fall through to normal typing.
            return true;
        }
        return false;
    }

    // Menu.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            // Only the register-new-cafe item is handled, and it opens the registration screen
            // without waiting for a result.
            case R.id.action_new_cafe_register:
                Intent intent = new Intent(this, RegisterNewCafeActivity.class);
                startActivity(intent);
                return true;
        }
        return false;
    }

    // Dialog settings button listener.
    private DialogInterface.OnClickListener openSettingsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent();
            // Opens this app's own details page in system settings, where location permission can
            // be granted by hand after the system stops asking.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            // NEW_TASK is needed because the intent is started from the application context rather
            // than from this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            getApplicationContext().startActivity(intent);
        }
    };

    // Dialog grant button listener.
    private DialogInterface.OnClickListener permissionClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 33: location permission request code
            ActivityCompat.requestPermissions(SendCafeSearchActivity.this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    33);
        }
    };

    // Dialog listener.
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // 33 matches the code sent by permissionClickListener.
        // An interrupted request delivers empty arrays and is ignored.
        if (requestCode == 33 && grantResults.length > 0) {
            // Either fine or coarse location is enough to search.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                // パーミッションがOKの場合
                startLocationSearch();
            } else {
                // The rationale check exists only from API 23, where runtime permissions began; on
                // older versions a denial shows no dialog.
                if (Build.VERSION.SDK_INT >= 23) {
                    // A false rationale after a denial means the system will not prompt again, so
                    // the dialog sends the user to settings instead of asking again.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        // アプリの情報画面を開く。
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setMessage("位置情報の取得を許可すると、現在地周辺の店舗を取得することができます。" +
                                "\n現在地検索行う場合は、端末の設定より位置情報の取得を許可してください。");
                        alertDialogBuilder.setNegativeButton("許可しない", null);
                        alertDialogBuilder.setPositiveButton("端末の設定を開く", openSettingsListener);
                        // ダイアログを表示
                        alertDialogBuilder.create();
                        alertDialogBuilder.show();
                    } else {
                        // パーミッション未承認
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        // The user denied the permission but may still be asked, so this dialog
                        // offers to run the permission request again through
                        // permissionClickListener.
                        alertDialogBuilder.setMessage("位置情報の取得を許可すると、現在地周辺の店舗を取得することができます。本当に許可しませんか？");
                        alertDialogBuilder.setNegativeButton("許可しない", null);
                        alertDialogBuilder.setPositiveButton("再度設定する", permissionClickListener);
                        // ダイアログを表示
                        alertDialogBuilder.create();
                        alertDialogBuilder.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is logged on every resume, including returns from settings or registration.
        AnalyticsLogger.trackScreen(R.string.screen_send_cafe_search, this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Bottom means the last visible row is the last row. For example, with 25 rows,
        // firstVisibleItem 15 and 10 visible, 15 + 10 == 25. totalItemCount includes header rows.
        boolean bottom = (totalItemCount == firstVisibleItem + visibleItemCount);
        if (!bottom || cafeAdapter == null) {
            return;
        }

        // Once the adapter holds every hit the server counted, no request is made. For example, a
        // total of 3 with 3 items loaded stops here. Neither count includes the header.
        if (cafeAdapter.getCount() == resultCount) {
            return;
        }

        if (loading) {
            return;
        }

        // Reuses searchCondition and page from the last search, so the next page follows the same
        // name or coordinates.
        com.android.volley.Request<JSONObject> request = new StoreSearchRequest(searchCondition, page, userId, new Response.Listener<TopicPage>() {
            @Override
            public void onResponse(TopicPage response) {
                List<CafeSummary> results = response.getCafes();
                // The results are appended to the existing adapter, so rows already on screen keep
                // their place.
                for (int j = 0; j < results.size(); j++) {
                    cafeAdapter.add(results.get(j));
                }
                cafeAdapter.notifyDataSetChanged();
                loading = false;

                // The page only advances on success, so after an error the next scroll retries the
                // same page.
                page += 1;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showSearchError("情報を取得できませんでした。", error);
                // Clearing loading on error lets the next scroll to the bottom retry.
                loading = false;
            }
        });

        request.setTag(SendCafeSearchActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);

        // Set right after queueing so the bursts of onScroll calls while the list sits at the
        // bottom do not queue duplicates.
        loading = true;
    }

    private void addNewCafeHeader(final ListView listView) {
        // Returns early while any header is attached, so the register row is added only after the
        // location header has been removed.
        if (listView.getHeaderViewsCount() > 0) {
            return;
        }
        View headerView = getLayoutInflater().inflate(R.layout.list_item_search_header, null, false);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SendCafeSearchActivity.this, RegisterNewCafeActivity.class));
            }
        });

        TextView textView = (TextView) headerView.findViewById(R.id.txt_cafe_name);
        textView.setText(getString(R.string.msg_register_new_cafe));
        // The adapter is detached before adding the header, since older Android versions reject a
        // header added after an adapter is set.
        listView.setAdapter(null);
        listView.addHeaderView(headerView);
        // Reattaches the cafeAdapter field, so callers must assign the new adapter before calling
        // this method.
        listView.setAdapter(cafeAdapter);
    }


    /**
     * Location Search
     */
    private void startLocationSearch() {
        // Progress bar.
        progressDialog = new ProgressDialog(this);
        // A new dialog replaces the field, so later dismiss calls from the location callbacks act
        // on this one.
        progressDialog.setMessage("検索中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The keyboard is hidden 100 ms after the spinner closes rather than at once, since the
        // field can still be holding focus at that moment.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // キーボードを強制的に消す
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    }
                }, 100);
            }
        });
        progressDialog.show();

        // Any earlier client is disconnected so that only the client built here keeps sending
        // callbacks to this activity.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        googleApiClient = builder.build();
        // connect() returns at once; the flow continues in onConnected or onConnectionFailed.
        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Without a fix only the spinner closes; the client stays connected.
        if (location == null) {
            progressDialog.dismiss();
            return;
        }

        // The client is disconnected before searching, so the search is built from this one fix.
        googleApiClient.disconnect();
        searchCondition = new SearchCondition();
        // Clearing the name makes this a coordinate-only search, and onScroll pages it by the same
        // coordinates.
        searchCondition.setCafeName(null);
        page = 1;
        // Drop any pending search or page request so it cannot land in the new results.
        CafeSnapApplication.getRequestQueue().cancelAll(SendCafeSearchActivity.class.getName());
        loading = false;
        searchCondition.setLatitude(location.getLatitude());
        searchCondition.setLongitude(location.getLongitude());

        googleApiClient.disconnect();

        com.android.volley.Request<JSONObject> request = new StoreSearchRequest(searchCondition, page, userId, new Response.Listener<TopicPage>() {
            @Override
            public void onResponse(TopicPage response) {
                List<CafeSummary> results = response.getCafes();
                cafeAdapter = new CafeSearchAdapter2(SendCafeSearchActivity.this, results);

                // The location header is removed but no register-new-cafe row is added on this
                // path, so the list shows only nearby cafes.
                resultListView.setAdapter(cafeAdapter);
                resultListView.removeHeaderView(headerView);
                // Storing the total enables scroll paging over the location results.
                resultCount = response.getTotal();

                page += 1;
                progressDialog.dismiss();
                if (resultCount == 0) {
                    Toast.makeText(SendCafeSearchActivity.this, "カフェが見つかりませんでした", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            // エラーレスポンスを受け取るリスナ
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                showSearchError("検索できませんでした。", error);
            }
        });

        request.setTag(SendCafeSearchActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    private void showSearchError(String message, VolleyError error) {
        // The error is logged first, then shown to the user through the shared error dialog.
        Logger.logError("ERROR: " + error.getMessage());

        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(message, error);
        dialog.showIn(getSupportFragmentManager());
    }


    /**
     * Shows an alert dialog.
     *
     * @param title   タイトル
     * @param message メッセージ
     */
    private void showAlert(String title, String message) {
        // Dismisses the spinner first, because the location flow calls this while the spinner is
        // still showing.
        progressDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        // The dialog cannot be cancelled, so the user must press OK to close it.
        builder.setCancelable(false);
        builder.create().show();
    }

    // TextWatcher.
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Clearing the field sends no suggestion request.
        if (s.length() == 0) {
            return;
        }

        // Every edit queues its own suggestion request, and each response replaces the
        // autocomplete adapter with its list.
        com.android.volley.Request<JSONObject> request = new SearchSuggestRequest(s.toString(), new Response.Listener<List<String>>() {
            @Override
            public void onResponse(List<String> response) {
                ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<>(SendCafeSearchActivity.this, android.R.layout.simple_list_item_1, response.toArray(new String[response
                        .size()]));
                searchInput.setAdapter(autoCompleteAdapter);
                // A threshold of 1 makes the suggestions drop down after a single character.
                searchInput.setThreshold(1);
            }
        }, new Response.ErrorListener() {
            // Errors are ignored, so the autocomplete keeps whatever suggestions it last had.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Suggestion requests carry SearchMenuFragment's tag, so cancelling by this class's tag in
        // the search paths and onDestroy leaves them running.
        request.setTag(SearchMenuFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Location Search.
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void onConnected(Bundle bundle) {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean NetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean GpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // When both providers are off, the user is told to enable location, and no updates are
        // requested.
        if (!NetworkEnabled && !GpsEnabled) {
            showAlert("GPS機能が無効です。", "位置情報が取得できませんでした。\n設定よりGPSの機能をONにしてください。");
            return;
        }

        LocationRequest locationRequest = LocationRequest.create();
        // Updates are requested every 5000 ms; onLocationChanged disconnects the client before it
        // searches.
        locationRequest.setInterval(5000);
        locationRequest.setPriority(100);
        // Passing this makes each fix arrive in onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only SERVICE_MISSING shows the library's own dialog; CANCELED and INTERRUPTED just close
        // the spinner, and every other code shows an alert.
        int playServiceResult = result.getErrorCode();
        // Only this result code shows the library's own error dialog. CANCELED and INTERRUPTED
        // just close the spinner, and any other code shows an alert.
        if (playServiceResult == ConnectionResult.SERVICE_MISSING) {
            progressDialog.dismiss();
            GoogleApiAvailability.getInstance().getErrorDialog(this, playServiceResult, 0).show();
        } else if (playServiceResult == ConnectionResult.CANCELED
                || playServiceResult == ConnectionResult.INTERRUPTED) {
            progressDialog.dismiss();
        } else {
            // showAlert also dismisses the spinner that startLocationSearch opened.
            showAlert("GooglePlayServicesが無効です。", "設定よりGooglePlayServicesの機能をONにしてください。");
        }
    }

    /**
     * 現在地からカフェを探す
     */
    private View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CafeSnapApplication.trackEvent("現在地周辺の店舗を表示", null);

            // The rationale dialog appears only when both permissions are missing. With either one
            // granted the search starts, matching onRequestPermissionsResult, which accepts
            // either.
            if (androidx.core.content.ContextCompat.checkSelfPermission(SendCafeSearchActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(SendCafeSearchActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SendCafeSearchActivity.this);
                builder.setMessage("位置情報の取得を許可すると、現在地周辺の店舗を取得することができます。");
                builder.setPositiveButton("設定する", permissionClickListener);
                builder.create();
                builder.show();
            } else {
                startLocationSearch();
            }
        }
    };

}
