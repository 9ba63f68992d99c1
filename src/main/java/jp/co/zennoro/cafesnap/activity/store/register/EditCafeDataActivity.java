/*
 * Edits an existing cafe's details and submits them as a form to the server. onCreate binds every
 * input view, then loadStoreInfo fills them from the "store.info" ShopDetail extra, prepares the
 * four spinners and asks for the map. The lat and lng fields are the shared pin position. They
 * start from the shop detail and are replaced either by geocoding the address when that field
 * loses focus or by the result of CafeLocationMapActivity, and each change is redrawn through
 * moveCameraTo. Sending goes through a confirmation dialog, then buildCafeData and a
 * StoreInfoUpdateRequest tagged with the class name, which onDestroy uses to cancel it.
 */
package jp.co.zennoro.cafesnap.activity.store.register;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.api.ErrorMessage;
import jp.co.zennoro.cafesnap.api.ShopDetail;
import jp.co.zennoro.cafesnap.api.model.StoreDetail;
import jp.co.zennoro.cafesnap.request.StoreInfoUpdateRequest;
import jp.co.zennoro.cafesnap.request.model.FormFields;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.GeocodeUtils;
import jp.co.zennoro.cafesnap.util.LoginStore;

import org.json.JSONObject;

public class EditCafeDataActivity extends BasePermissionActivity implements View.OnClickListener, View.OnFocusChangeListener, OnMapReadyCallback {

    private EditText nameEdit;
    private EditText telEdit;
    private EditText addressEdit;
    private EditText areaEdit;
    private EditText introductionEdit;
    private EditText stationEdit;
    private EditText recommendMenuEdit;
    private EditText recommendTimeEdit;
    private EditText openingHoursEdit;
    private EditText holidayEdit;
    private EditText seatEdit;
    private EditText homepageEdit;
    private EditText onlineShopEdit;
    private EditText noteEdit;
    private EditText furiganaEdit;

    private Spinner categorySpinner;
    private Spinner breakPriceSpinner;
    private Spinner nightPriceSpinner;
    private Spinner dayPriceSpinner;
    /**
     * Set only in onMapReady. moveCameraTo dereferences it, so moveCameraTo must not run before
     * the map has been ready once.
     */
    private Marker marker;

    private SupportMapFragment mapFragment;

    private int cafeId;
    private double lat = 35.681382;
    private double lng = 139.766084;

    /**
     * Collects every input into FormFields for StoreInfoUpdateRequest. The pin comes from the lat
     * and lng fields as decimal strings, e.g. 35.681382 becomes "35.681382". Spinner values are
     * the selected entry's text.
     */
    private FormFields buildCafeData() {
	FormFields form = new FormFields();
	form.setCafeId(Integer.toString(cafeId));
	form.setName(nameEdit.getText());
	form.setTel(telEdit.getText());
	form.setAddress(addressEdit.getText());
	form.setAreaName(areaEdit.getText());

	form.setLat(Double.toString(lat));
	form.setLng(Double.toString(lng));
	form.setIntroduction(introductionEdit.getText());
	form.setRecommendMenu(recommendMenuEdit.getText());

	form.setStation(stationEdit.getText());
	form.setBreakPrice((String) breakPriceSpinner.getSelectedItem());
	form.setDayPrice((String) dayPriceSpinner.getSelectedItem());
	form.setNightPrice((String) nightPriceSpinner.getSelectedItem());
	form.setOpeningHours(openingHoursEdit.getText());
	form.setCategory((String) categorySpinner.getSelectedItem());
	form.setHoliday(holidayEdit.getText());
	form.setRecommendTime(recommendTimeEdit.getText());
	form.setSeat(seatEdit.getText());
	form.setHomepage(homepageEdit.getText());
	form.setOnlineShop(onlineShopEdit.getText());
	form.setFurigana(furiganaEdit.getText());
	form.setFurigana(furiganaEdit.getText());

	form.setNote(noteEdit.getText());
	return form;
    }

    /**
     * Fills a spinner with items and selects the saved value. A non-empty value missing from items
     * is inserted at index 1, just after the first entry, so items must hold at least one entry in
     * that case. A null or empty value selects index 0. Example: items [a, b, c] with value "x"
     * become [a, x, b, c], and "x" at index 1 is selected; with value "c" nothing is added and
     * index 2 is selected.
     */
    private void setupSpinner(Spinner spinner, String[] items, String selectedItem) {
	List<String> list = new ArrayList<String>();
	for (int i = 0; i < items.length; i++) {
	    list.add(items[i]);
	}

	boolean hasInitialValue = selectedItem != null && selectedItem.length() > 0;
	if (hasInitialValue && !list.contains(selectedItem)) {
	    list.add(1, selectedItem);
	}

	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
	spinner.setAdapter(dataAdapter);

	int selectedIndex = 0;
	if (hasInitialValue) {
	    selectedIndex = list.indexOf(selectedItem);
	}
	spinner.setSelection(selectedIndex);
    }

    /**
     * The non-cancelable progress dialog blocks the screen until one of the two Volley callbacks
     * dismisses it.
     */
    private void submitCafeData() {
	CafeSnapApplication.trackEvent("登録する", null);

	final ProgressDialog progressDialog = new ProgressDialog(this);
	progressDialog.setMessage("送信中...");
	progressDialog.setCancelable(false);
	progressDialog.show();

	FormFields form = buildCafeData();

	Request<JSONObject> request = new StoreInfoUpdateRequest(LoginStore.getLoginUser(this), form, new Response.Listener<JSONObject>() {
	    @Override
	    public void onResponse(JSONObject response) {
		progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(EditCafeDataActivity.this);
		builder.setCancelable(false);
		builder.setTitle("ありがとうございます！");
		builder.setMessage("反映されるまで2,3日お待ち下さい。");
		// The success dialog can't be dismissed by tapping outside, so closing it always finishes
		// the activity.
		builder.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			finish();
		    }
		});
		builder.create();
		builder.show();
	    }
	}, new Response.ErrorListener() {
	    @Override
	    public void onErrorResponse(VolleyError error) {
		progressDialog.dismiss();
		ErrorMessage message = new ErrorMessage(error);
		AlertDialog.Builder builder = new AlertDialog.Builder(EditCafeDataActivity.this);
		builder.setCancelable(false);
		builder.setTitle("情報に不備があります");
		builder.setMessage(message.getMessage());
		// On failure the activity stays open with the entered values, so the user can correct them
		// and send again.
		builder.setPositiveButton("OK", null);
		builder.create();
		builder.show();
	    }
	});
	// The tag lets onDestroy cancel this request if the activity is destroyed before a response
	// arrives.
	request.setTag(EditCafeDataActivity.class.getName());
	CafeSnapApplication.getRequestQueue().add(request);
    }

    private void loadStoreInfo() {
	Intent intent = getIntent();
	// Without a "cafe.id" extra the id is 0, which buildCafeData sends as "0". The "store.info"
	// extra must be present and hold a ShopDetail, since its info and coordinates are read
	// directly.
	cafeId = intent.getIntExtra("cafe.id", 0);

	ShopDetail shopDetail = (ShopDetail) getIntent().getSerializableExtra("store.info");
	StoreDetail storeDetail = shopDetail.getInfo();

	// These overwrite the field defaults, so the first marker in onMapReady is drawn at the shop's
	// saved position.
	lat = shopDetail.getLatitude(); // 緯度
	lng = shopDetail.getLongitude(); // 経度

	nameEdit.setText(storeDetail.getName()); // 店名
	telEdit.setText(storeDetail.getTel()); // 電話番号
	addressEdit.setText(storeDetail.getAddress()); // 住所
	areaEdit.setText(shopDetail.getAreaName()); // エリア
	introductionEdit.setText(shopDetail.getIntroduction()); // お店のPR

	recommendMenuEdit.setText(storeDetail.getRecommendMenu());
	stationEdit.setText(storeDetail.getStation()); // 駅
	openingHoursEdit.setText(storeDetail.getOpeningHours()); // 営業時間
	holidayEdit.setText(storeDetail.getHoliday());

	recommendTimeEdit.setText(storeDetail.getRecommendTime());
	seatEdit.setText(storeDetail.getSeat()); // 席数
	homepageEdit.setText(storeDetail.getHomepage()); // hp
	onlineShopEdit.setText(storeDetail.getOnlineShop());

	furiganaEdit.setText(storeDetail.getFurigana()); // ふりがな
	noteEdit.setText(storeDetail.getNote());

	// The three price spinners share one item array, but each gets its own list, since
	// setupSpinner copies the items before inserting a saved value.
	String[] categoryItems = getResources().getStringArray(R.array.register_cafe_data_category);

	String categoryValue = storeDetail.getCategory();
	setupSpinner(categorySpinner, categoryItems, categoryValue);

	String[] priceItems = getResources().getStringArray(R.array.register_cafe_data_price);

	setupSpinner(breakPriceSpinner, priceItems, storeDetail.getBreakPrice());
	setupSpinner(dayPriceSpinner, priceItems, storeDetail.getDayPrice());
	setupSpinner(nightPriceSpinner, priceItems, storeDetail.getNightPrice());

	addressEdit.setOnFocusChangeListener(this);
	findViewById(R.id.btn_set_location).setOnClickListener(this);
	findViewById(R.id.btn_register).setOnClickListener(this);

	// Requested last, so onMapReady sees the lat and lng read above.
	mapFragment.getMapAsync(this);
    }

    /**
     * The lat and lng parameters shadow the fields. Callers pass the fields, so the marker and
     * camera follow the current pin at zoom 16.
     */
    private void moveCameraTo(GoogleMap googleMap, double lat, double lng) {
	LatLng latLng = new LatLng(lat, lng);
	marker.setPosition(latLng);

	CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
	cameraPositionBuilder.target(latLng);
	cameraPositionBuilder.zoom(16F);
	googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	// 9999 matches the request code used when opening CafeLocationMapActivity from onClick. A
	// cancelled picker or missing data leaves the pin unchanged.
	case 9999:
	    if (resultCode != RESULT_OK)
		return;
	    if (data == null)
		return;

	    lat = data.getDoubleExtra("latitude", 35.681382);
	    lng = data.getDoubleExtra("longitude", 139.766084);

	    // The GoogleMap object is only reachable through getMapAsync, so the redraw is done in a
	    // one-off callback.
	    mapFragment.getMapAsync(new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap googleMap) {
		    moveCameraTo(googleMap, lat, lng);
		}
	    });
	    break;
	}
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.btn_register:
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.title_confirm_sending_dialog));
	    builder.setMessage(getString(R.string.msg_confirm_sending_dialog));
	    builder.setPositiveButton("送信する", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    submitCafeData();
		}
	    });
	    builder.setNegativeButton("キャンセル", null);
	    builder.create();
	    builder.show();
	    break;

	case R.id.btn_set_location:
	    Intent intent = new Intent(this, CafeLocationMapActivity.class);
	    // The picker starts from the current pin, which may already come from geocoding.
	    intent.putExtra("latitude", lat);
	    intent.putExtra("longitude", lng);
	    startActivityForResult(intent, 9999);
	    break;
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.activity_edit_cafe_data);

	nameEdit = (EditText) findViewById(R.id.edit_cafe_name);
	telEdit = (EditText) findViewById(R.id.edit_tel);
	addressEdit = (EditText) findViewById(R.id.edit_address);
	areaEdit = (EditText) findViewById(R.id.edit_area);
	introductionEdit = (EditText) findViewById(R.id.edit_introduction);
	stationEdit = (EditText) findViewById(R.id.edit_station);
	openingHoursEdit = (EditText) findViewById(R.id.edit_opening_hours);
	holidayEdit = (EditText) findViewById(R.id.edit_holiday);
	recommendMenuEdit = (EditText) findViewById(R.id.edit_reccomend_menu);
	recommendTimeEdit = (EditText) findViewById(R.id.edit_recoomend_time);
	seatEdit = (EditText) findViewById(R.id.edit_seat);
	homepageEdit = (EditText) findViewById(R.id.edit_homepage);
	onlineShopEdit = (EditText) findViewById(R.id.edit_online_shop);
	noteEdit = (EditText) findViewById(R.id.edit_note);
	furiganaEdit = (EditText) findViewById(R.id.edit_furigana);

	categorySpinner = (Spinner) findViewById(R.id.spinner_category);
	breakPriceSpinner = (Spinner) findViewById(R.id.spinner_break_price);
	dayPriceSpinner = (Spinner) findViewById(R.id.spinner_day_price);
	nightPriceSpinner = (Spinner) findViewById(R.id.spinner_night_price);

	mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_store_location);

	loadStoreInfo();
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();

	// Cancelling pending updates keeps their callbacks from showing dialogs for a destroyed
	// activity.
	CafeSnapApplication.getRequestQueue().cancelAll(EditCafeDataActivity.class.getName());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
	// Geocoding runs only when the address field loses focus with non-empty text. If
	// findJapaneseAddress returns null, lat and lng keep their previous values and the map is
	// simply re-centered on them.
	if (v.getId() != R.id.edit_address)
	    return;

	if (hasFocus)
	    return;

	CharSequence address = addressEdit.getText();
	if (TextUtils.isEmpty(address))
	    return;

	Address result = GeocodeUtils.findJapaneseAddress(this, address.toString());
	if (result != null) {
	    lat = result.getLatitude();
	    lng = result.getLongitude();
	}

	mapFragment.getMapAsync(new OnMapReadyCallback() {
	    @Override
	    public void onMapReady(GoogleMap googleMap) {
		moveCameraTo(googleMap, lat, lng);
	    }
	});
    }

    @Override
    protected void onResume() {
	super.onResume();

	AnalyticsLogger.trackScreen(R.string.screen_edit_cafe_data, this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
	UiSettings uiSettings = googleMap.getUiSettings();

	// Panning is disabled, so the preview moves only through the address or the picker. The marker
	// added here is not draggable.
	uiSettings.setScrollGesturesEnabled(false);
	uiSettings.setMapToolbarEnabled(false);
	uiSettings.setZoomControlsEnabled(true);

	LatLng latLng = new LatLng(lat, lng);

	MarkerOptions markerOptions = new MarkerOptions();
	markerOptions.position(latLng);
	marker = googleMap.addMarker(markerOptions);

	moveCameraTo(googleMap, lat, lng);
    }
}
