/*
 * Form for proposing a new cafe: name, phone, address, area, category and a free-text proposal,
 * with a small map that marks the chosen location. The latitude and longitude fields hold that
 * location. They change when the location picker activity returns, when the address field loses
 * focus and is geocoded, or when saved state is restored, and each change reaches the map through
 * moveCamera. The send button asks for confirmation, then SendConfirmListener posts everything in
 * a StoreRegisterRequest and shows either a follow-up dialog or an error. Requests are tagged with
 * the class name so onDetach can cancel them.
 */
package jp.co.zennoro.cafesnap.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.store.register.CafeLocationMapActivity;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterCafeDataActivity;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterNewCafeActivity;
import jp.co.zennoro.cafesnap.api.ErrorMessage;
import jp.co.zennoro.cafesnap.api.IdResponse;
import jp.co.zennoro.cafesnap.request.StoreRegisterRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class RegisterNewCafeFragment extends Fragment
        implements View.OnClickListener, OnMapReadyCallback, View.OnFocusChangeListener{

    /**
     * Kept across onCreateView calls of this fragment instance; onCreateView detaches it from
     * any old parent before inflating again.
     */
    private View rootView;

    private EditText cafeNameEdit;
    private EditText telEdit;
    private EditText addressEdit;
    private EditText areaEdit;
    private Spinner categorySpinner;
    private EditText proposalEdit;
    private SupportMapFragment mapFragment;

    /**
     * Starting map location, used until the picker, geocoding or saved state supplies another. The
     * picker result falls back to these same values.
     */
    private double latitude = 35.681382;
    private double longitude = 139.766084;

    /**
     * Created only in onMapReady; moveCamera just repositions it, so it must exist before any
     * moveCamera call.
     */
    private Marker marker;

    // 全角数字を半角に、全角ハイフンを半角に変換する
    private CharSequence normalizeNumberText(CharSequence s) {
        // Builds a copy one char at a time. Anything other than full-width digits and the listed
        // dash-like characters is kept as is.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c >= '０' && c <= '９') {
                // Full-width digits are contiguous like ASCII ones, so an offset maps them: '３'
                // minus '０' is 3, and adding '0' gives '3'.
                c = (char)(c - '０' + '0'); // 全角数字を半角に
            } else if (c == 'ー' || c == '－' || c == '―' || c == '‐' ||
                       c == '−') {
                // The katakana long vowel mark is turned into a hyphen as well.
                c = '-'; // 全角ハイフンを半角に
            }
            sb.append(c);
        }
        return sb;
    }

    /**
     * Puts the marker at the given point and recenters the camera there at zoom 16. It needs the
     * marker from onMapReady, and it is called only from map-ready callbacks.
     */
    private void moveCamera(GoogleMap aMap, double latitude, double longitude) {
        // 入力された住所に対応する経度緯度にマーカーを設置
        LatLng latLng = new LatLng(latitude, longitude);
        marker.setPosition(latLng);
        // 位置情報からマーカーの位置にカメラを移動させる
        CameraPosition.Builder builder = new CameraPosition.Builder();
        CameraPosition position = builder.target(latLng).zoom(16).build();
        aMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result for request code 8888 ends here. Only an OK result for 9999, the picker
        // started in onClick, updates the location.
        if (requestCode == 8888 && resultCode != Activity.RESULT_OK) {
            return;
        }
        // 位置設定画面からの戻り
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            // Without result data the current location is kept.
            if (data == null) return;
            latitude = data.getDoubleExtra("latitude", 35.681382);
            longitude = data.getDoubleExtra("longitude", 139.766084);
            // The camera moves once the map is available, through getMapAsync.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap aMap) {
                    moveCamera(aMap, latitude, longitude);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the picker at the current location; its result comes back to onActivityResult
        // under code 9999.
        if (v.getId() == R.id.btn_set_location) {
            Intent intent = new Intent(getActivity(), CafeLocationMapActivity.class);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivityForResult(intent, 9999);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // Inflate the layout for this fragment
        try {
            // On InflateException the catch is empty, so the view this instance inflated before is
            // reused.
            rootView = inflater.inflate(R.layout.fragment_register_new_cafe, container, false);
        } catch (InflateException e) {
        }

        // Restores the location written by onSaveInstanceState; onMapReady then draws it.
        if (savedInstanceState != null) {
            latitude = savedInstanceState.getDouble("key_latitude");
            longitude = savedInstanceState.getDouble("key_longitude");
        }

        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ((Button)rootView.findViewById(R.id.btn_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending happens only after the user confirms. The positive button runs
                // SendConfirmListener and the negative one just closes the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(getString(R.string.title_confirm_sending_dialog));
                dialog.setMessage(getString(R.string.msg_confirm_sending_dialog));
                dialog.setPositiveButton("送信する", new SendConfirmListener());
                dialog.setNegativeButton("キャンセル", null);
                dialog.create();
                dialog.show();
            }
        });

        ((Button)rootView.findViewById(R.id.btn_set_location)).setOnClickListener(this);

        cafeNameEdit = (EditText)rootView.findViewById(R.id.edit_cafe_name);
        telEdit = (EditText)rootView.findViewById(R.id.edit_tel);
        // Phone and address react to losing focus in onFocusChange: the phone text is normalized
        // and the address is geocoded.
        telEdit.setOnFocusChangeListener(this);
        addressEdit = (EditText)rootView.findViewById(R.id.edit_address);
        addressEdit.setOnFocusChangeListener(this);
        areaEdit = (EditText)rootView.findViewById(R.id.edit_area);
        categorySpinner = (Spinner)rootView.findViewById(R.id.spinner_category);
        // Spinner entries come from a string array resource, and the selected string is sent as
        // the category.
        String[] categories = getResources().getStringArray(R.array.register_cafe_data_category);
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_dropdown_item, categories);
        categorySpinner.setAdapter(categoryAdapter);
        proposalEdit = (EditText)rootView.findViewById(R.id.edit_text_proposal);

        // The map is a child fragment declared in the layout. getMapAsync(this) leads to
        // onMapReady, which creates the marker.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_store_location);
        mapFragment.getMapAsync(this);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels a pending registration request when the fragment detaches, so Volley does not
        // deliver its callbacks afterwards.
        CafeSnapApplication.getRequestQueue().cancelAll(RegisterNewCafeFragment.class.getName());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Acts only when a field loses focus.
        if (hasFocus) return;
        switch (v.getId()) {
            case R.id.edit_tel:
                CharSequence tel = normalizeNumberText(telEdit.getText());
                // Writes the normalized text back, e.g. '０３－１２３４' becomes '03-1234'.
                telEdit.setText(tel);
                break;
            case R.id.edit_address:
                CharSequence address = addressEdit.getText();
                // An empty address leaves the location unchanged.
                if (TextUtils.isEmpty(address)) return;
                Geocoder geocoder = new Geocoder(getContext());
                List<Address> addressList = new ArrayList<>();
                try {
                    // Asks for at most one match. On IOException the list stays empty and the
                    // check below returns.
                    addressList = geocoder.getFromLocationName(address.toString(), 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A null result or no match keeps the current location.
                if (addressList == null || addressList.size() == 0) return;
                Address addressItem = addressList.get(0);
                latitude = addressItem.getLatitude();
                longitude = addressItem.getLongitude();
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap aMap) {
                        moveCamera(aMap, latitude, longitude);
                    }
                });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_register_new_cafe, getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the keys that onCreateView reads back.
        outState.putDouble("key_latitude", latitude);
        outState.putDouble("key_longitude", longitude);
    }

    @Override
    public void onMapReady(GoogleMap aMap) {
        // With scrolling off the user cannot pan this map. The location changes only through the
        // picker, address geocoding or restored state.
        aMap.getUiSettings().setScrollGesturesEnabled(false);
        aMap.getUiSettings().setMapToolbarEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(true);
        LatLng latLng = new LatLng(latitude, longitude);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        // The only place the marker is created; moveCamera later repositions it.
        marker = aMap.addMarker(markerOptions);
        moveCamera(aMap, latitude, longitude);
    }


    /**
     * 送信ボタンクリック時
     */
    class SendConfirmListener implements DialogInterface.OnClickListener {
        /**
         * Reads the form at the moment of confirmation and posts it. As an inner class it uses the
         * fragment's views and its current latitude and longitude.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            CafeSnapApplication.trackEvent("登録する", null);

            String name = cafeNameEdit.getText().toString();
            String tel = telEdit.getText().toString();
            String address = addressEdit.getText().toString();
            String area = areaEdit.getText().toString();
            String catrgory = (String)categorySpinner.getSelectedItem();
            String proposal = proposalEdit.getText().toString();

            // The progress dialog cannot be cancelled, so it covers the screen until either
            // callback dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("送信中...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The location is sent as decimal strings, e.g. 35.681382 becomes "35.681382".
            com.android.volley.Request<JSONObject> request = new StoreRegisterRequest(
                    LoginStore.getLoginUser(getContext()), name, proposal, tel, area, address,
                    catrgory, Double.toString(latitude), Double.toString(longitude), new com.android.volley.Response.Listener<IdResponse>() {
                @Override
                public void onResponse(final IdResponse response) {
                    progressDialog.dismiss();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    // Not cancelable, so the user must pick one of the two buttons.
                    dialog.setCancelable(false);
                    dialog.setTitle("ありがとうございます！");
                    dialog.setMessage("情報を登録しました。\n続けて詳細情報を入力しますか？\n\n（申請いただいたカフェの審査状況は、\n" +
                            "左のメニューから確認できます。）");
                    // 登録画面
                    dialog.setPositiveButton("詳細を入力", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Id of the new cafe from the response, passed to the detail form as
                            // "register.cafe.id".
                            int cafeId = response.getId();

                            Intent intent = new Intent(getActivity(), RegisterCafeDataActivity.class);
                            intent.putExtra("register.cafe.id", cafeId);
                            startActivity(intent);
                            // Both buttons step back as Back does: RegisterNewCafeActivity
                            // closes, RootActivity (drawer entry) returns to Home.
                            getActivity().onBackPressed();
                        }
                    });
                    // 終了
                    dialog.setNegativeButton("終了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().onBackPressed();
                        }
                    });
                    dialog.create();
                    dialog.show();
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();

                    // ErrorMessage is built from the Volley error. A non-empty message is treated
                    // as a form-validation problem and shown to the user as is.
                    ErrorMessage data = new ErrorMessage(error);
                    if(!TextUtils.isEmpty(data.getMessage())) {
                        // 項目不備な場合
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle("項目に不備があります");
                        dialog.setMessage(data.getMessage());
                        dialog.setPositiveButton("OK", null);
                        dialog.create();
                        dialog.show();
                    } else {
                        // それ以外のエラーの場合
                        ErrorDialogFragment.newInstance(
                                "店舗の登録に失敗しました。",
                                error).showIn(getActivity().getSupportFragmentManager());
                    }
                }
            });
            // The tag lets onDetach cancel this request.
            request.setTag(RegisterNewCafeFragment.class.getName());
            CafeSnapApplication.getRequestQueue().add(request);
        }
    }

}
