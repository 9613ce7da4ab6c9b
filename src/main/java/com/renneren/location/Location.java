package com.renneren.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.renneren.server.Communicator;
import com.renneren.settings.Strings;
import com.renneren.util.JSONSerializer;
import com.google.android.gms.maps.model.LatLng;

import org.json.simple.JSONObject;

/**
 * The device's position, from the GPS and network providers. Updates arrive on the main thread and
 * go to the one listener set. Until location permission is granted the providers cannot be asked;
 * each use asks them again until they accept.
 */
public class Location {

    public enum LocationType {
        TAXI
    }

    private static final long MIN_UPDATE_TIME_MS = 1000;
    private static final float MIN_UPDATE_DISTANCE_M = 0;
    private static final String[] PROVIDERS = {android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER};

    private final android.location.LocationManager locationManager;
    private android.location.Location lastLocation;
    private android.location.LocationListener locationListener;
    private boolean updating;

    private final android.location.LocationListener updates = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            lastLocation = location;
            if (locationListener != null)
                locationListener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (locationListener != null)
                locationListener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (locationListener != null)
                locationListener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (locationListener != null)
                locationListener.onProviderDisabled(provider);
        }
    };

    /** May run on any thread. */
    public Location(Context context) {
        locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        requestUpdates();
    }

    private void requestUpdates() {
        if (!updating) {
            for (String provider : PROVIDERS) {
                try {
                    locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M, updates, Looper.getMainLooper());
                    updating = true;
                } catch (SecurityException | IllegalArgumentException e) {
                    // No permission yet, or no such provider on this device.
                }
            }
        }
    }

    /** Whether GPS or network positioning is switched on. */
    public boolean isProviderEnabled() {
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider))
                return true;
        }
        return false;
    }

    /** The last position received, else the newest one a provider knows; null without any. */
    public Coordinate getLocation() {
        requestUpdates();
        android.location.Location location = lastLocation;
        for (String provider : PROVIDERS) {
            try {
                android.location.Location known = locationManager.getLastKnownLocation(provider);
                if (location == null || (known != null && known.getTime() > location.getTime()))
                    location = known;
            } catch (SecurityException | IllegalArgumentException e) {
                // As in requestUpdates.
            }
        }
        return location == null ? null : new Coordinate(location.getLatitude(), location.getLongitude());
    }

    /** getLocation as a map point; null without a position. */
    public LatLng getCurrentLocation() {
        Coordinate coordinate = getLocation();
        return coordinate == null ? null : new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
    }

    /** Replaces the listener; null removes it. */
    public void setLocationListener(android.location.LocationListener listener) {
        requestUpdates();
        locationListener = listener;
    }

    /** Removes listener if it is the one set. */
    public void removeLocationListener(android.location.LocationListener listener) {
        if (locationListener == listener)
            locationListener = null;
    }

    /**
     * Reports the current position of the object id of the given type to the server, with extra
     * (enum values go as their names, as JSONSerializer writes them). Nothing is sent without a
     * position.
     */
    @SuppressWarnings("unchecked")
    public void sendLocation(int id, LocationType type, JSONObject extra) {
        Coordinate coordinate = getLocation();
        if (coordinate != null) {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("type", type.name());
            json.put("latitude", coordinate.getLatitude());
            json.put("longitude", coordinate.getLongitude());
            json.put("extra", extra);
            Communicator.sendPostRequest(Strings.LOCATION_UPDATE, JSONSerializer.toJSONString(json), true, null);
        }
    }
}
