package com.renneren.location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One route of a directions reply: its ends, their addresses, total distance and duration over all
 * legs, the legs' steps as the reply gives them, and the points of its line, which it can draw on a
 * map. A new Route() is empty: it has no line to draw or remove.
 */
public class Route {

    private LatLng originCoordinate;
    private LatLng destinationCoordinate;
    private String originAddress;
    private String destinationAddress;
    private double totalDistanceInKilometers;
    private int totalDurationInSeconds;
    private JSONArray steps = new JSONArray();
    private List<LatLng> points = new ArrayList<>();
    private Polyline polyline;

    public Route() {
    }

    /** route is one element of the "routes" array of a directions reply. */
    @SuppressWarnings("unchecked")
    Route(JSONObject route) {
        JSONArray legs = (JSONArray) route.get("legs");
        JSONObject firstLeg = (JSONObject) legs.get(0);
        JSONObject lastLeg = (JSONObject) legs.get(legs.size() - 1);
        originCoordinate = latLng((JSONObject) firstLeg.get("start_location"));
        destinationCoordinate = latLng((JSONObject) lastLeg.get("end_location"));
        originAddress = (String) firstLeg.get("start_address");
        destinationAddress = (String) lastLeg.get("end_address");
        int meters = 0;
        for (Object leg : legs) {
            meters += value((JSONObject) leg, "distance");
            totalDurationInSeconds += value((JSONObject) leg, "duration");
            steps.addAll((JSONArray) ((JSONObject) leg).get("steps"));
        }
        totalDistanceInKilometers = meters / 1000.0;
        points = decode((String) ((JSONObject) route.get("overview_polyline")).get("points"));
    }

    static LatLng latLng(JSONObject location) {
        return new LatLng(((Number) location.get("lat")).doubleValue(), ((Number) location.get("lng")).doubleValue());
    }

    /** The "value" of a leg's {"value", "text"} member. */
    private static int value(JSONObject leg, String key) {
        return ((Number) ((JSONObject) leg.get(key)).get("value")).intValue();
    }

    /**
     * Decodes an encoded polyline: per point, the latitude then the longitude change in 1e-5
     * degrees, zig-zag signed, in 5-bit groups (low first) plus 63, 0x20 marking that more follow.
     */
    private static List<LatLng> decode(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] deltas = new int[2];
            for (int i = 0; i < 2; i++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                deltas[i] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += deltas[0];
            lng += deltas[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    /** Draws the route's line on map, replacing the one drawn before. */
    public void generatePolyLine(GoogleMap map, int color, int width) {
        remove();
        polyline = map.addPolyline(new PolylineOptions().addAll(points).color(color).width(width));
    }

    /** Takes the route's line off the map, if drawn. */
    public void remove() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }

    public String getDurationString() {
        return getDurationString(totalDurationInSeconds);
    }

    /** The duration to the nearest minute, e.g. "12 min", "1 h", "1 h 5 min". */
    public static String getDurationString(int seconds) {
        int minutes = Math.round(seconds / 60f);
        if (minutes < 60)
            return minutes + " min";
        return minutes / 60 + " h" + (minutes % 60 > 0 ? " " + minutes % 60 + " min" : "");
    }

    public LatLng getOriginCoordinate() {
        return originCoordinate;
    }

    public LatLng getDestinationCoordinate() {
        return destinationCoordinate;
    }

    public String getOriginAddress() {
        return originAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public double getTotalDistanceInKilometers() {
        return totalDistanceInKilometers;
    }

    public int getTotalDurationInSeconds() {
        return totalDurationInSeconds;
    }

    public JSONArray getSteps() {
        return steps;
    }
}
