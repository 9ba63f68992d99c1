/*
 * Shows a map with one draggable pin and returns the pin's coordinates to the activity that
 * started it. onCreate reads the starting position from the "latitude" and "longitude" extras and
 * requests the map. onMapReady later places the draggable marker there and centers the camera on
 * it. Dragging updates the lat and lng fields through onMarkerDragEnd. The OK button hands them
 * back with RESULT_OK, while cancel ends with RESULT_CANCELED and no data.
 */
package jp.co.zennoro.cafesnap.activity.store.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;

public class CafeLocationMapActivity extends BasePermissionActivity implements OnMapReadyCallback, GoogleMap.OnMarkerDragListener, View.OnClickListener {

    private SupportMapFragment mapFragment;

    /**
     * Hold the pin position that OK returns. They start from the caller's extras and change only
     * when onMarkerDragEnd stores a marker's new position.
     */
    private double lat;
    private double lng;

    // Keeps the position of the dragged marker
    @Override
    public void onMarkerDragEnd(Marker marker) {
	lat = marker.getPosition().latitude;
	lng = marker.getPosition().longitude;
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onClick(View v) {
	// The result extras use the same "latitude" and "longitude" keys that EditCafeDataActivity
	// reads back for request 9999. If the pin was never dragged, OK returns the starting values
	// unchanged.
	switch (v.getId()) {
	case R.id.btn_set_location:
	    Intent data = new Intent();
	    data.putExtra("latitude", lat);
	    data.putExtra("longitude", lng);
	    setResult(RESULT_OK, data);
	    finish();
	    break;
	case R.id.btn_cancel:
	    setResult(RESULT_CANCELED);
	    finish();
	    break;
	}

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.activity_cafe_location);

	Intent intent = getIntent();
	// These defaults apply only when the caller sends no extras. They then become both the
	// marker's first position and what OK returns.
	lat = intent.getDoubleExtra("latitude", 35.681382);
	lng = intent.getDoubleExtra("longitude", 139.766084);

	mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_store_location);
	// onMapReady runs later, so lat and lng must already be set above before the marker is built
	// from them.
	mapFragment.getMapAsync(this);

	findViewById(R.id.btn_cancel).setOnClickListener(this);
	findViewById(R.id.btn_set_location).setOnClickListener(this);

	Toast.makeText(getApplicationContext(), "ピンを動かすには、ロングタップします", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
	super.onResume();

	AnalyticsLogger.trackScreen(R.string.screen_cafe_location_map, this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
	UiSettings uiSettings = googleMap.getUiSettings();
	uiSettings.setZoomControlsEnabled(true);
	uiSettings.setMapToolbarEnabled(false);

	LatLng position = new LatLng(lat, lng);

	MarkerOptions markerOptions = new MarkerOptions();
	markerOptions.position(position);
	markerOptions.draggable(true);
	googleMap.addMarker(markerOptions);
	// Without this listener onMarkerDragEnd never fires, and OK would always return the starting
	// position.
	googleMap.setOnMarkerDragListener(this);

	CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
	cameraPositionBuilder.target(position);
	cameraPositionBuilder.zoom(16F);
	googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()));
    }
}
