package com.renneren.ui.view.manager;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place suggested by the autocomplete service. Its location is known once its details are
 * fetched.
 */
public class Place {

    final String placeId;
    final String address;
    LatLng location;

    Place(String placeId, String address) {
        this.placeId = placeId;
        this.address = address;
    }

    /** null until the details are known. */
    public LatLng getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return address;
    }
}
