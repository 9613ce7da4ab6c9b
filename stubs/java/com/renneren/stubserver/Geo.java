/*
 * Stand-in for the Google web services (Places details and autocomplete, Geocoding, Directions),
 * part of the stub server: answers in Google's reply shapes from the places of the data file and
 * from route geometry computed out of the coordinates.
 */
package com.renneren.stubserver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A route here runs in three straight, axis-aligned steps (a city grid): half the way along one
 * axis, all the way along the other, the rest along the first. Its length is measured along its
 * points with the haversine formula and it is driven at the city speed.
 */
@SuppressWarnings("unchecked")
final class Geo {

    private static final double EARTH_RADIUS = 6371000;
    /** Longest distance between two points of a polyline, in metres. */
    private static final double POINT_SPACING = 200;

    private final JSONArray places;
    private final double speed;
    private final double geocodeRadius;

    /** speedKmh: the city speed; geocodeRadius: how near (m) a place must be to name a point. */
    Geo(JSONArray places, double speedKmh, double geocodeRadius) {
        this.places = places;
        this.speed = speedKmh / 3.6;
        this.geocodeRadius = geocodeRadius;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** "LAT,LNG" as {lat, lng}, or null. */
    static double[] point(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    static JSONObject location(double lat, double lng) {
        JSONObject location = new JSONObject();
        location.put("lat", lat);
        location.put("lng", lng);
        return location;
    }

    /** Google's encoded polyline format. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    private static double number(JSONObject object, String key) {
        return ((Number) object.get(key)).doubleValue();
    }

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static JSONObject reply(String status) {
        JSONObject reply = new JSONObject();
        reply.put("status", status);
        return reply;
    }

    // Places

    private JSONObject place(String id) {
        for (Object place : places)
            if (id != null && id.equals(((JSONObject) place).get("id")))
                return (JSONObject) place;
        return null;
    }

    JSONObject placeDetails(String placeId) {
        JSONObject place = place(placeId);
        if (place == null)
            return reply("NOT_FOUND");
        JSONObject result = new JSONObject();
        result.put("place_id", placeId);
        result.put("name", place.get("name"));
        result.put("formatted_address", place.get("address"));
        result.put("geometry", geometry(number(place, "latitude"), number(place, "longitude")));
        JSONObject reply = reply("OK");
        reply.put("result", result);
        return reply;
    }

    /**
     * The places whose name and address hold every word of input, accents and case aside; nearest
     * first when a location (the bias point) is given.
     */
    JSONObject autocomplete(String input, double[] location) {
        List<JSONObject> matches = new ArrayList<>();
        String[] words = fold(input == null ? "" : input).trim().split("\\s+");
        for (Object item : places) {
            JSONObject place = (JSONObject) item;
            boolean found = !words[0].isEmpty();
            for (String word : words)
                found &= fold(place.get("name") + ", " + place.get("address")).contains(word);
            if (found)
                matches.add(place);
        }
        if (location != null)
            matches.sort(Comparator.comparingDouble(place -> distance(location[0], location[1], number(place, "latitude"), number(place, "longitude"))));
        JSONArray predictions = new JSONArray();
        for (JSONObject place : matches) {
            JSONObject prediction = new JSONObject();
            prediction.put("description", place.get("name") + ", " + place.get("address"));
            prediction.put("place_id", place.get("id"));
            predictions.add(prediction);
        }
        JSONObject reply = reply(predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
        reply.put("predictions", predictions);
        return reply;
    }

    // Geocoding

    /** The address of the nearest place within the geocoding radius, else the coordinates. */
    String address(double lat, double lng) {
        JSONObject nearest = null;
        double best = geocodeRadius;
        for (Object item : places) {
            JSONObject place = (JSONObject) item;
            double d = distance(lat, lng, number(place, "latitude"), number(place, "longitude"));
            if (d <= best) {
                best = d;
                nearest = place;
            }
        }
        return nearest != null ? (String) nearest.get("address") : String.format(Locale.US, "%.5f, %.5f", lat, lng);
    }

    JSONObject geocode(double[] point) {
        if (point == null)
            return reply("INVALID_REQUEST");
        JSONObject result = new JSONObject();
        result.put("formatted_address", address(point[0], point[1]));
        result.put("geometry", geometry(point[0], point[1]));
        JSONArray results = new JSONArray();
        results.add(result);
        JSONObject reply = reply("OK");
        reply.put("results", results);
        return reply;
    }

    private static JSONObject geometry(double lat, double lng) {
        JSONObject geometry = new JSONObject();
        geometry.put("location", location(lat, lng));
        return geometry;
    }

    // Directions

    /** One route, or two (both ways around the grid) with alternatives. */
    JSONObject directions(double[] origin, double[] destination, boolean alternatives) {
        if (origin == null || destination == null)
            return reply("INVALID_REQUEST");
        JSONArray routes = new JSONArray();
        routes.add(route(origin, destination, true));
        if (alternatives)
            routes.add(route(origin, destination, false));
        JSONObject reply = reply("OK");
        reply.put("routes", routes);
        return reply;
    }

    /** A route in Google's shape; latitudeFirst picks which axis the first step follows. */
    JSONObject route(double[] origin, double[] destination, boolean latitudeFirst) {
        double[] a = latitudeFirst ? new double[]{(origin[0] + destination[0]) / 2, origin[1]} : new double[]{origin[0], (origin[1] + destination[1]) / 2};
        double[] b = latitudeFirst ? new double[]{a[0], destination[1]} : new double[]{destination[0], a[1]};
        double[][] corners = {origin, a, b, destination};

        JSONArray steps = new JSONArray();
        List<double[]> overview = new ArrayList<>();
        overview.add(origin);
        long meters = 0;
        double[] heading = null;
        for (int i = 0; i < 3; i++) {
            double[] from = corners[i], to = corners[i + 1];
            double length = distance(from[0], from[1], to[0], to[1]);
            // Empty steps are left out, except the only one of a route that goes nowhere
            if (length < 1 && (i < 2 || !steps.isEmpty()))
                continue;
            List<double[]> points = new ArrayList<>();
            int parts = Math.max(1, (int) Math.ceil(length / POINT_SPACING));
            for (int p = 0; p <= parts; p++)
                points.add(new double[]{from[0] + (to[0] - from[0]) * p / parts, from[1] + (to[1] - from[1]) * p / parts});
            length = 0;
            for (int p = 1; p < points.size(); p++)
                length += distance(points.get(p - 1)[0], points.get(p - 1)[1], points.get(p)[0], points.get(p)[1]);
            overview.addAll(points.subList(1, points.size()));

            double[] direction = {to[0] - from[0], (to[1] - from[1]) * Math.cos(Math.toRadians(from[0]))};
            JSONObject step = leg(from, to, Math.round(length));
            step.put("html_instructions", instructions(heading, direction));
            step.put("travel_mode", "DRIVING");
            JSONObject polyline = new JSONObject();
            polyline.put("points", encode(points));
            step.put("polyline", polyline);
            steps.add(step);
            meters += Math.round(length);
            heading = direction;
        }

        JSONObject leg = leg(origin, destination, meters);
        leg.put("start_address", address(origin[0], origin[1]));
        leg.put("end_address", address(destination[0], destination[1]));
        leg.put("steps", steps);
        JSONArray legs = new JSONArray();
        legs.add(leg);

        JSONObject bounds = new JSONObject();
        bounds.put("northeast", location(Math.max(origin[0], destination[0]), Math.max(origin[1], destination[1])));
        bounds.put("southwest", location(Math.min(origin[0], destination[0]), Math.min(origin[1], destination[1])));
        JSONObject polyline = new JSONObject();
        polyline.put("points", encode(overview));
        JSONObject route = new JSONObject();
        route.put("summary", "Por la " + (latitudeFirst ? "carrera" : "calle") + " hasta " + leg.get("end_address"));
        route.put("bounds", bounds);
        route.put("overview_polyline", polyline);
        route.put("legs", legs);
        return route;
    }

    /** Start, end, distance and the duration at the city speed of a stretch of meters. */
    private JSONObject leg(double[] from, double[] to, long meters) {
        JSONObject distance = new JSONObject();
        distance.put("value", meters);
        distance.put("text", meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0));
        JSONObject leg = new JSONObject();
        leg.put("distance", distance);
        leg.put("duration", duration(Math.round(meters / speed)));
        leg.put("start_location", location(from[0], from[1]));
        leg.put("end_location", location(to[0], to[1]));
        return leg;
    }

    private static JSONObject duration(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        JSONObject duration = new JSONObject();
        duration.put("value", seconds);
        duration.put("text", minutes < 60 ? minutes + " min" : minutes / 60 + " h " + minutes % 60 + " min");
        return duration;
    }

    /** direction and heading are {north, east} vectors; heading is null on the first step. */
    private static String instructions(double[] heading, double[] direction) {
        String towards = Math.abs(direction[0]) >= Math.abs(direction[1]) ? (direction[0] >= 0 ? "norte" : "sur") : (direction[1] >= 0 ? "este" : "oeste");
        if (heading == null)
            return "Dirígete hacia el <b>" + towards + "</b>";
        double cross = heading[1] * direction[0] - heading[0] * direction[1];
        return "Gira a la <b>" + (cross > 0 ? "izquierda" : "derecha") + "</b> hacia el <b>" + towards + "</b>";
    }
}
