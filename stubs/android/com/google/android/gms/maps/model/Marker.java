// Stand-in for Google Maps' Marker: a marker kept by the stand-in GoogleMap (id "m0", "m1", ...);
// nothing is drawn, so its info window is not either.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String id;
    private LatLng position;
    private String title;
    private boolean draggable;

    public Marker(String id, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.draggable = options.isDraggable();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void showInfoWindow() {
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + position + " '" + title + "'}";
    }
}
