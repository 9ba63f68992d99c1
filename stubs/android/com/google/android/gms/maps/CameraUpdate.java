// Stand-in for Google Maps' CameraUpdate: a camera move that the stand-in GoogleMap applies to its
// kept camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MAX_ZOOM = 21f;

    private final CameraPosition position;
    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, for a map view of the given size in pixels. */
    CameraPosition applyTo(CameraPosition current, int widthPx, int heightPx, float density) {
        if (position != null) {
            return position;
        }
        if (target != null) {
            return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
        }
        // fit the bounds into the view less the padding: web-mercator, 256 dp tiles
        float width = Math.max(1, widthPx - 2 * padding) / density;
        float height = Math.max(1, heightPx - 2 * padding) / density;
        double latFraction = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / Math.PI;
        double lngDiff = bounds.northeast.longitude - bounds.southwest.longitude;
        double lngFraction = (lngDiff < 0 ? lngDiff + 360 : lngDiff) / 360;
        double latZoom = Math.log(height / 256.0 / latFraction) / Math.log(2);
        double lngZoom = Math.log(width / 256.0 / lngFraction) / Math.log(2);
        float zoom = (float) Math.min(Math.min(latZoom, lngZoom), MAX_ZOOM);
        return new CameraPosition(bounds.getCenter(), Math.max(0f, zoom), 0f, 0f);
    }

    private static double mercator(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }
}
