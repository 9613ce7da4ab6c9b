// Stand-in for the Google Maps Android API (Google Play services is not available here): it keeps
// state and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.Function;

/** A camera move, worked out against the map it is applied to. */
public final class CameraUpdate {

    final Function<GoogleMap, CameraPosition> position;

    CameraUpdate(Function<GoogleMap, CameraPosition> position) {
        this.position = position;
    }
}
