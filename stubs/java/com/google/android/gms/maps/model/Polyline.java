// Stand-in for the Google Maps Android API (Google Play services is not available here): it keeps
// state and draws nothing.
package com.google.android.gms.maps.model;

/** A line on a map; the stand-in draws no lines, so there is nothing to take off. */
public final class Polyline {

    public void remove() {
    }
}
