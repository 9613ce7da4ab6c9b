/*
 * Shows the details of a service in progress and draws its route on a Google map. setService fills
 * the address, cost and client labels, then setTimeAndDistance asks RouteManager for routes. When
 * the routes arrive, the callback removes the previous polyline, draws the route the service
 * selects, fills in time and distance and moves the destination marker. The map and marker come
 * from the caller and are only updated here; drawnRoute is the one piece of state carried from one
 * route request to the next.
 */
package com.renneren.taxi.ui.view.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renneren.entity.Service;
import com.renneren.location.Route;
import com.renneren.location.RouteManager;
import com.renneren.taxi.R;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public class OnServiceCardView extends DRView {

    private GoogleMap map;
    private Service service;
    /**
     * May be null; every use is guarded, so the card then just skips the marker updates.
     */
    private Marker destinationMarker;
    /**
     * The route now on the map, kept so the next callback can remove it before drawing another.
     */
    private Route drawnRoute;

    public OnServiceCardView(DRActivity drActivity, ViewGroup parentView, Service service, GoogleMap map, Marker destinationMarker) {
        super(drActivity, parentView, R.layout.on_service_card_view);
        this.map = map;
        this.destinationMarker = destinationMarker;
        setService(service);
    }

    public void setService(Service service) {
        this.service = service;

        // Street requests have no origin to show, so the whole row that holds the origin label is
        // hidden instead of showing placeholder text.
        if (!service.getRequestType().equals(Service.RequestType.STREET)) {
            ((TextView) view.findViewById(R.id.origin_text_view)).setText(service.getOriginAddress() != null ? service.getOriginAddress() : "No definido");
        } else {
            ((View) view.findViewById(R.id.origin_text_view).getParent()).setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.destination_text_view)).setText(service.getDestinationAddress() != null && !service.getDestinationAddress().isEmpty() ? service.getDestinationAddress() : "No definido");
        ((TextView) view.findViewById(R.id.cost_text_view)).setText(service.getCost() != 0 ? ("$" + service.getCost()) : "No definido");
        ((TextView) view.findViewById(R.id.client_name_text_view)).setText(service.getClientName() != null ? service.getClientName() : "No definido");

        // Every setService call issues a new route request, which also redraws the polyline.
        setTimeAndDistance();
    }

    /**
     * The route request is asynchronous: labels and map change only when the callback runs, and
     * each call builds a new RouteManager.
     */
    public void setTimeAndDistance() {

        // A zero latitude or a zero longitude counts as no destination, so if either is zero the
        // else branch runs.
        if (service.getDestinationLatitude() != 0 && service.getDestinationLongitude() != 0) {

            final RouteManager routeManager = new RouteManager(new LatLng(service.getOriginLatitude(), service.getOriginLongitude()), new LatLng(service.getDestinationLatitude(), service.getDestinationLongitude()), null);
            routeManager.generateRoutes(new RouteManager.RouteCallBack() {
                @Override
                public void onRoutesGenerated(String status, boolean success, List<Route> routes, com.renneren.location.RouteManager.RouteCompletion routeCompletion) {


                    try {

                        // service.getRoute() is used as an index into the returned list; if the
                        // list is null or the index is out of range, the exception is caught below
                        // and the labels and old polyline stay as they were.
                        final Route selectedRoute = routes.get(service.getRoute());
                        // Removing the old route first keeps a single polyline on the map across
                        // repeated setService calls.
                        if (drawnRoute != null) {
                            drawnRoute.remove();
                        }
                        drawnRoute = selectedRoute;
                        selectedRoute.generatePolyLine(map, Color.RED, 15);

                        // This overwrites the cost set in setService: once routes arrive, only
                        // DELUXE services keep showing a price.
                        if (service.getType().equals(Service.Type.DELUXE)) {
                            ((TextView) view.findViewById(R.id.cost_text_view)).setText(service.getCost() != 0 ? ("$" + service.getCost()) : "No definido");
                        } else {
                            ((TextView) view.findViewById(R.id.cost_text_view)).setText("No definido");
                        }

                        ((TextView) view.findViewById(R.id.time_text_view)).setText(selectedRoute.getDurationString());
                        ((TextView) view.findViewById(R.id.distance_text_view)).setText(selectedRoute.getTotalDistanceInKilometers() + " Km.");

                        // Marker errors are caught separately, so a failure here does not undo the
                        // route and labels already set.
                        try {

                            Bitmap b = BitmapFactory.decodeResource(drActivity.getResources(), R.drawable.punterodestino);

                            int width = MapView.pxFromDp(drActivity, 40);

                            // Height is 1.5 times the width, truncated by the int cast: a width of
                            // 105 px gives a height of 157 px.
                            Bitmap smallMarker = Bitmap.createScaledBitmap(b, width, (int) (width * 1.5), false);

                            if (destinationMarker != null) {
                                destinationMarker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                                MapView.animateMarker(destinationMarker, new LatLng(service.getDestinationLatitude(), service.getDestinationLongitude()), map, false);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, true, null);

        } else {

            ((TextView) view.findViewById(R.id.cost_text_view)).setText("No definido");
            ((TextView) view.findViewById(R.id.time_text_view)).setText("No definido");
            ((TextView) view.findViewById(R.id.distance_text_view)).setText("No definido");

            // Without a destination the marker is hidden instead of removed, since the caller owns
            // it.
            if (destinationMarker != null) {
                destinationMarker.setVisible(false);
            }

        }

    }


    public Service getService() {
        return service;
    }
}
