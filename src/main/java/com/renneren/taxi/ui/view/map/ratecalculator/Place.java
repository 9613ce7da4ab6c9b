package com.renneren.taxi.ui.view.map.ratecalculator;

/**
 * A place suggested for the destination: its address and its id with the places service.
 */
public class Place {

    private final String address;
    private final String placeId;

    Place(String address, String placeId) {
        this.address = address;
        this.placeId = placeId;
    }

    public String getAddress() {
        return address;
    }

    public String getPlaceId() {
        return placeId;
    }

    @Override
    public String toString() {
        return address;
    }
}
