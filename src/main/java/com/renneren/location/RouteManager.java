package com.renneren.location;

import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;
import com.renneren.util.JSONSerializer;
import com.google.android.gms.maps.model.LatLng;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * Driving routes from an origin to a destination, through optional waypoints, from the directions
 * web service.
 */
public class RouteManager {

    /** Something the caller hands to generateRoutes and gets back with the routes. */
    public interface RouteCompletion {
    }

    public interface RouteCallBack {
        /**
         * status is the service's status ("OK", "ZERO_RESULTS", ...), null without a reply;
         * routes is null without a usable reply.
         */
        void onRoutesGenerated(String status, boolean success, List<Route> routes, RouteCompletion completion);
    }

    private static final String STATUS_OK = "OK";

    private final String url;

    /** waypoints may be null. */
    public RouteManager(LatLng origin, LatLng destination, List<LatLng> waypoints) {
        StringBuilder url = new StringBuilder(AppDefines.GOOGLE_URL).append("/maps/api/directions/json?origin=")
                .append(origin.latitude).append(',').append(origin.longitude)
                .append("&destination=").append(destination.latitude).append(',').append(destination.longitude);
        if (waypoints != null) {
            StringJoiner points = new StringJoiner("|");
            for (LatLng point : waypoints)
                points.add(point.latitude + "," + point.longitude);
            url.append("&waypoints=").append(points);
        }
        this.url = url.toString();
    }

    private String url(boolean alternatives) {
        return url + "&alternatives=" + alternatives + "&key=";
    }

    /** Asks for the routes; callback hears on the main thread, with completion. */
    public void generateRoutes(final RouteCallBack callback, boolean alternatives, final RouteCompletion completion) {
        Communicator.sendGetRequest(url(alternatives), new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                JSONObject reply = JSONSerializer.parseObject(result);
                String status = reply == null ? null : (String) reply.get("status");
                List<Route> routes = routes(reply);
                callback.onRoutesGenerated(status, STATUS_OK.equals(status), routes, completion);
            }
        });
    }

    /** The routes, or null without a usable reply; blocks, so call it off the main thread. */
    public List<Route> generateRoutesSync(boolean alternatives) {
        return routes(JSONSerializer.parseObject(Communicator.sendSyncGetRequest(url(alternatives), "")));
    }

    private static List<Route> routes(JSONObject reply) {
        if (reply == null || !(reply.get("routes") instanceof JSONArray))
            return null;
        List<Route> routes = new ArrayList<>();
        for (Object route : (JSONArray) reply.get("routes"))
            routes.add(new Route((JSONObject) route));
        return routes;
    }
}
