/*
 * Runs the search menu: cards that open area, menu, feature and current-location searches, a
 * recruiting banner, and a free-word field with server suggestions. The location path checks
 * permission and asks for it with code 33 when missing. Then startLocationSearch shows a spinner
 * and connects a GoogleApiClient, and onConnected requests fused location updates. The first
 * non-null location opens SearchResultActivity with its latitude and longitude. progressDialog and
 * apiClient are shared across these steps. Free-word input sends a suggestion request on each edit
 * and opens SearchResultActivity with the cafe name on Enter.
 */
package jp.co.zennoro.cafesnap.search;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.search.SearchMenuGenreActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchOtherActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchRegionActivity;
import jp.co.zennoro.cafesnap.activity.search.SearchResultActivity;
import jp.co.zennoro.cafesnap.request.SearchSuggestRequest;
import jp.co.zennoro.cafesnap.request.model.SearchCondition;
import jp.co.zennoro.cafesnap.util.RecruitNavigator;

import org.json.JSONObject;

public class SearchMenuFragment extends Fragment
        implements LocationListener,
        View.OnClickListener,
        View.OnKeyListener,
        TextWatcher,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private ProgressDialog progressDialog;
    private GoogleApiClient apiClient;
    private AppCompatAutoCompleteTextView searchWordInput;

    /**
     * Opens this app's detail page in system settings, where a permission can still be granted
     * after the user chose not to be asked again. The flags keep that screen in its own task and
     * out of the history stack and recents.
     */
    private DialogInterface.OnClickListener openSettingsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 設定を開く
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            getContext().startActivity(intent);
        }
    };

    /**
     * Uses the fragment's own requestPermissions, so the answer comes back to
     * onRequestPermissionsResult below with code 33.
     */
    private DialogInterface.OnClickListener retryPermissionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    33);
        }
    };

    /**
     * Shows a spinner and connects a fresh location client; the search then continues in
     * onConnected or onConnectionFailed. It is called only from onClick after a permission check
     * and from onRequestPermissionsResult after a grant.
     */
    private void startLocationSearch() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("検索");
        progressDialog.setMessage("検索中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on whichever path closes the spinner, success or failure, and hides the
                // keyboard 100 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imManager.hideSoftInputFromWindow(searchWordInput.getWindowToken(), 0);
                    }
                }, 100);
            }
        });
        progressDialog.show();

        // A client left over from an earlier tap is disconnected, so only the new client delivers
        // callbacks.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        apiClient = builder.build();
        apiClient.connect();
    }

    /**
     * Closes the spinner first, so it may run only after startLocationSearch has created one.
     * Because the alert is not cancelable, only OK closes it.
     */
    private void showAlert(String title, String message) {
        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onLocationChanged(Location location) {

        // A null location only closes the spinner; the client stays connected.
        if(location == null){
            progressDialog.dismiss();
            return;
        }
        // 現在地に近場の店舗一覧画面へ遷移
        apiClient.disconnect();
        progressDialog.dismiss();
        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
        SearchCondition condition = new SearchCondition();
        condition.setLatitude(location.getLatitude());
        condition.setLongitude(location.getLongitude());
        intent.putExtra("search.condition", condition);
        startActivity(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every non-empty edit cancels earlier suggestion requests and sends a new one. Errors
        // leave the suggestions as they were.
        if (s.length() == 0) {
            return;
        }
        Request<JSONObject> request = new SearchSuggestRequest(s.toString(),
                new Response.Listener<List<String>>() {
                    @Override
                    public void onResponse(List<String> response) {
                        // Each response replaces the adapter with a fresh one, and a threshold of
                        // 1 lets the dropdown show from the first typed character.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                getActivity(),
                                android.R.layout.simple_list_item_1,
                                response.toArray(new String[response.size()]));
                        searchWordInput.setAdapter(adapter);
                        searchWordInput.setThreshold(1);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        // Tagging the request and cancelling the same tag first means only the newest suggestion
        // request can deliver. onDestroy cancels with this tag as well.
        request.setTag(SearchMenuFragment.class.getName());
        CafeSnapApplication.getRequestQueue().cancelAll(SearchMenuFragment.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    @Override
    public void onClick(View v) {
        // Clearing the field fires afterTextChanged with empty text, which returns without sending
        // a request.
        searchWordInput.setText("");
        switch (v.getId()) {
            // With either location permission granted, the search starts at once. Otherwise a
            // dialog explains the need, its button asks for permission, and the method returns
            // before the search.
            case R.id.card_location_search: {
                // 現在地付近から探す
                CafeSnapApplication.trackEvent("現在地検索をタップ", null);

                // 権限を確認
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        ||
                        ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                } else {
                    // 権限を持っていない場合
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("位置情報の取得を許可すると、地図を使った現在地検索を行うことができます。");
                    builder.setPositiveButton("設定する", retryPermissionListener);

                    AlertDialog dialog = builder.create();
                    builder.show();

                    return;
                }

                startLocationSearch();
                break;
            }
            case R.id.card_area_search:
                // エリアから探す
                CafeSnapApplication.trackEvent("エリアから探すをタップ", null);
                Intent regionIntent = new Intent(getActivity(), SearchRegionActivity.class);
                startActivity(regionIntent);
                break;
            case R.id.card_detailed_search:
                // メニューから探す
                CafeSnapApplication.trackEvent("メニューから探すをタップ", null);
                Intent menuIntent = new Intent(getActivity(), SearchMenuGenreActivity.class);
                startActivity(menuIntent);
                break;
            case R.id.card_basic_search:
                // 特徴設備から探す
                CafeSnapApplication.trackEvent("特徴設備から探すをタップ", null);
                Intent otherIntent = new Intent(getActivity(), SearchOtherActivity.class);
                startActivity(otherIntent);
                break;
            case R.id.recruiting_banner:
                RecruitNavigator.openRecruitPage(getContext());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootLayout = inflater.inflate(R.layout.fragment_search_menu, container, false);
        // Keeps the keyboard hidden when the screen opens, even though the text field is on it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        rootLayout.<CardView>findViewById(R.id.card_area_search).setOnClickListener(this);
        rootLayout.<CardView>findViewById(R.id.card_location_search).setOnClickListener(this);
        rootLayout.<CardView>findViewById(R.id.card_detailed_search).setOnClickListener(this);
        rootLayout.<CardView>findViewById(R.id.card_basic_search).setOnClickListener(this);
        // The banner is not cast to CardView like the cards; all five views share onClick, which
        // branches on the view id.
        rootLayout.findViewById(R.id.recruiting_banner).setOnClickListener(this);
        searchWordInput = (AppCompatAutoCompleteTextView)rootLayout.findViewById(R.id.search_word);
        searchWordInput.setOnKeyListener(this);
        searchWordInput.addTextChangedListener(this);

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects any client still waiting for a location and cancels pending suggestion
        // requests.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        CafeSnapApplication.getRequestQueue().cancelAll(SearchMenuFragment.class.getName());
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the Enter key-down starts a search; the matching key-up falls through to false.
        // Enter with empty text is consumed without leaving the screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imManager.hideSoftInputFromWindow(searchWordInput.getWindowToken(), 0);
            if (TextUtils.isEmpty(searchWordInput.getText())) {
                return true;
            }
            CafeSnapApplication.trackEvent("フリーワード検索", searchWordInput.getText().toString());
            // 店舗一覧画面へ遷移
            Intent intent = new Intent(getActivity(), SearchResultActivity.class);
            SearchCondition condition = new SearchCondition();
            condition.setCafeName(searchWordInput.getText().toString());
            intent.putExtra("search.condition", condition);
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as happens when the request is interrupted, is ignored.
        if (requestCode == 33 && grantResults.length > 0) {
            // Entry 0 is the fine-location result and entry 1 the coarse one; either is enough.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                startLocationSearch();
            } else {
                // permissions[0] is fine location, because it comes first in every code-33 request
                // made here.
                if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    // システムダイアログを出さないボタンが押されたとき
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("位置情報の取得を許可すると、地図を使った現在地検索を行うことができます。\n現在地検索行う場合は、端末の設定より位置情報の取得を許可してください。");
                    builder.setNegativeButton("許可しない", null);
                    builder.setPositiveButton("端末の設定を開く", openSettingsListener);

                    AlertDialog dialog = builder.create();
                    builder.show();
                } else {
                    // 許可しないボタンが押されたとき
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("位置情報の取得を許可すると、地図を使った現在地検索を行うことができます。本当に許可しませんか？");
                    builder.setNegativeButton("許可しない", null);
                    builder.setPositiveButton("再度設定する", retryPermissionListener);

                    AlertDialog dialog = builder.create();
                    builder.show();
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Branches on the code in result. Every branch closes the spinner.
        int resultCode = result.getErrorCode();

        if (resultCode == ConnectionResult.SERVICE_MISSING) {
            progressDialog.dismiss();
            // SERVICE_MISSING shows Google Play services' own error dialog, with request code 0.
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), resultCode, 0).show();
        } else if (resultCode == ConnectionResult.CANCELED || resultCode == ConnectionResult.INTERRUPTED) {
            // Cancelled or interrupted connections close the spinner quietly, without an alert.
            progressDialog.dismiss();
        } else if (resultCode == ConnectionResult.SERVICE_DISABLED) {
            showAlert("GooglePlayServicesが無効です。", "設定よりGooglePlayServicesの機能をONにしてください。");
        } else {
            showAlert("検索", "位置情報が取得できませんでした。");
        }
    }


    /**
     * The lint warning is suppressed because this callback follows only from startLocationSearch,
     * which runs only once a location permission is held.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(Bundle connectionHint) {

        boolean isNetworkEnabled, isGPSEnabled;

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // An enabled network provider or an enabled GPS provider is enough to request updates.
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imManager.hideSoftInputFromWindow(searchWordInput.getWindowToken(), 0);

        if (isNetworkEnabled || isGPSEnabled) {
            LocationRequest locationRequest = LocationRequest.create();
            // Updates come every 5000 ms at high accuracy until onLocationChanged gets a non-null
            // location and disconnects the client.
            locationRequest.setInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } else {
            showAlert("GPS機能が無効です。", "位置情報が取得できませんでした。\n設定よりGPSの機能をONにしてください。");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }
}
