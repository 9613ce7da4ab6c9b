package com.renneren.ui.view.manager;

import com.renneren.location.Route;
import com.renneren.ui.DRActivity;
import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Works out routes for a view's map and draws them on it. Only the reply to the latest request
 * counts, and none after destroy().
 */
public class RouteManager {

    public interface RouteCompletion {
        /** route is null when none was found. */
        void onRoutesGenerated(Route route);
    }

    private static final int ROUTE_WIDTH_DP = 5;

    private final DRActivity drActivity;
    private GoogleMap map;
    private Route drawnRoute;
    private int requests;

    public RouteManager(DRActivity drActivity, GoogleMap map) {
        this.drActivity = drActivity;
        this.map = map;
    }

    /**
     * Finds the route from origin to destination and hands it to completion on the main thread.
     * With removePrevious the route this manager drew before is taken off the map; with draw the
     * new one is drawn in color.
     */
    public void calculateRoute(LatLng origin, LatLng destination, final boolean removePrevious, final boolean draw, final int color, final RouteCompletion completion) {
        final int request = ++requests;
        new com.renneren.location.RouteManager(origin, destination, null).generateRoutes(new com.renneren.location.RouteManager.RouteCallBack() {
            @Override
            public void onRoutesGenerated(String status, boolean success, List<Route> routes, com.renneren.location.RouteManager.RouteCompletion routeCompletion) {
                if (map == null || request != requests)
                    return;
                Route route = routes == null || routes.isEmpty() ? null : routes.get(0);
                if (removePrevious && drawnRoute != null) {
                    drawnRoute.remove();
                    drawnRoute = null;
                }
                if (draw && route != null) {
                    route.generatePolyLine(map, color, (int) (ROUTE_WIDTH_DP * drActivity.getResources().getDisplayMetrics().density));
                    drawnRoute = route;
                }
                completion.onRoutesGenerated(route);
            }
        }, false, null);
    }

    /** Takes the drawn route off the map and drops the map. */
    public void destroy() {
        if (drawnRoute != null)
            drawnRoute.remove();
        drawnRoute = null;
        map = null;
    }
}
