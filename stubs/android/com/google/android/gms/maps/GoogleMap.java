// Stand-in for Google Maps' GoogleMap: no renderer here; keeps markers, camera, UI settings and
// listeners, and lets a caller act as the user (clickMarker, clickInfoWindow, dragMarker, moveCameraByUser).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera moves apply at once; camera-change listeners and animation callbacks run on the main
 * looper, as with the library. getMarkers() and the gesture methods at the end are not in the library.
 */
public class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private View view;
    private Runnable pendingAnimation;
    private CancelableCallback pendingCallback;

    private OnCameraChangeListener onCameraChangeListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;

    GoogleMap() {
    }

    /** The fragment's view, whose size newLatLngBounds fits the bounds into. */
    void setView(View view) {
        this.view = view;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public final void clear() {
        markers.clear();
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void moveCamera(CameraUpdate update) {
        changeCamera(update);
    }

    public final void animateCamera(CameraUpdate update) {
        changeCamera(update);
    }

    /** Moves the camera now and calls callback.onFinish() on the main looper (onCancel() if another move comes first). */
    public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        changeCamera(update);
        if (callback == null) {
            return;
        }
        pendingCallback = callback;
        pendingAnimation = new Runnable() {
            @Override
            public void run() {
                if (pendingAnimation == this) {
                    pendingAnimation = null;
                    pendingCallback = null;
                    callback.onFinish();
                }
            }
        };
        handler.post(pendingAnimation);
    }

    public final void setMyLocationEnabled(boolean enabled) {
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    private void changeCamera(CameraUpdate update) {
        if (pendingAnimation != null) {
            CancelableCallback interrupted = pendingCallback;
            handler.removeCallbacks(pendingAnimation);
            pendingAnimation = null;
            pendingCallback = null;
            interrupted.onCancel();
        }
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : 0;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : 0;
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1f;
        if (width == 0 || height == 0) {
            width = (int) (320 * density);
            height = (int) (320 * density);
        }
        cameraPosition = update.applyTo(cameraPosition, width, height, density);
        final CameraPosition moved = cameraPosition;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    // ---- hooks for runs and tests: what a user's gestures would do ----

    /** The markers on the map, in the order they were added. */
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * A tap on the marker: the marker-click listener first; unless it returns true, the map shows
     * the marker's info window and centres the camera on it. Returns what the listener returned.
     */
    public final boolean clickMarker(Marker marker) {
        requireOnMap(marker);
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }

    /** A tap on the marker's info window. */
    public final void clickInfoWindow(Marker marker) {
        requireOnMap(marker);
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A long-press drag of a draggable marker to the given position (start, drag, end). */
    public final void dragMarker(Marker marker, LatLng to) {
        requireOnMap(marker);
        if (!marker.isDraggable()) {
            throw new IllegalStateException("marker is not draggable: " + marker);
        }
        if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDrag(marker);
            onMarkerDragListener.onMarkerDragEnd(marker);
        }
    }

    /** A pan/zoom gesture ending at the given camera position; ignored while scroll gestures are off. */
    public final void moveCameraByUser(CameraPosition position) {
        if (uiSettings.isScrollGesturesEnabled()) {
            changeCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    private void requireOnMap(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException("marker is not on this map: " + marker);
        }
    }
}
