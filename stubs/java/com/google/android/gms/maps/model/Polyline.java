// Stand-in for the Google Maps Android API (Google Play services is not available here): it keeps
// state and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** A line on a map; it stays in the map's list until removed. */
public final class Polyline {

    private final List<Polyline> polylines;
    private final PolylineOptions options;

    /** Adds the line to polylines, the list of the map that owns it. */
    public Polyline(List<Polyline> polylines, PolylineOptions options) {
        this.polylines = polylines;
        this.options = options;
        polylines.add(this);
    }

    public void remove() {
        polylines.remove(this);
    }
}
