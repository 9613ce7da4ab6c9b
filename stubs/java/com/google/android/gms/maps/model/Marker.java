// Stand-in for the Google Maps Android API (Google Play services is not available here): it keeps
// state and draws nothing.
package com.google.android.gms.maps.model;

import android.graphics.Rect;

import java.util.List;

/** A marker on a map; it stays in the map's list until removed. */
public final class Marker {

    /** Side of the default marker image, in pixels, for hit tests. */
    private static final int DEFAULT_SIZE = 48;

    private final List<Marker> markers;
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private final float anchorU, anchorV;
    private boolean visible = true;

    /** Adds the marker to markers, the list of the map that owns it. */
    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        position = options.position;
        title = options.title;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        markers.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        markers.remove(this);
    }

    /** Whether a visible marker's image, placed at screen point (x, y) by its anchor, covers (touchX, touchY). */
    public boolean isHit(int x, int y, int touchX, int touchY) {
        int width = icon != null && icon.bitmap != null ? icon.bitmap.getWidth() : DEFAULT_SIZE;
        int height = icon != null && icon.bitmap != null ? icon.bitmap.getHeight() : DEFAULT_SIZE;
        int left = x - (int) (width * anchorU), top = y - (int) (height * anchorV);
        return visible && new Rect(left, top, left + width, top + height).contains(touchX, touchY);
    }
}
