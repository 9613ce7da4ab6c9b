/*
 * Map screen where a taxi driver builds a trip out of route legs, prices it, requests or changes
 * the service and ends it at the vehicle's position. Destinations come from map taps or
 * autocomplete picks, and newRoute turns each one into a leg: it draws the leg's polyline, appends
 * a matching priced entry to routes and reprices every leg through calculateCost. The drawn
 * generatedRoutes and the priced routes grow and shrink together, so the last entry of both can be
 * dropped when a destination is replaced or the final leg is cut short. Server results arrive
 * through the RateCalculatorManager callbacks, which store the shared MainActivity.service and
 * switch the panels by its status; several outcomes rebuild the screen by showing a fresh
 * instance. The vehicle marker tracks location updates, and the camera follows it until the user
 * drags the map.
 */
package com.renneren.taxi.ui.view.map.ratecalculator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renneren.entity.Service;
import com.renneren.location.Coordinate;
import com.renneren.location.Route;
import com.renneren.location.RouteManager;
import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;
import com.renneren.settings.Preferences;
import com.renneren.taxi.MainActivity;
import com.renneren.taxi.R;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.ui.view.map.MapView;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.util.BasicRate;
import com.renneren.util.Interfaces;
import com.renneren.util.file.Files;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as its own listener for map markers, camera moves, button clicks, location updates, map
 * drags, autocomplete picks and the manager's service callbacks, so all of them share the fields
 * below.
 */
public class RateCalculatorView extends DRView implements GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener, View.OnClickListener, LocationListener, MapFragment.OnDragListener, AdapterView.OnItemClickListener, RateCalculatorManager.RateCalculatorInterface {

    /**
     * Written by onDrag only: false while a finger is on the map, true once it lifts.
     */
    private boolean touchReleased = true;
    /**
     * Set by every camera move and reset on each touch-down, so on touch-up it tells whether that
     * gesture moved the camera.
     */
    private boolean cameraChanged;
    private ViewGroup rootView;
    private String type;
    private GoogleMap map;
    private AutoCompleteTextView addressEditText;
    private TextView timeTextView;
    private TextView distanceTextView;
    private TextView costTextView;
    private TextView warningTextView;
    private Button startServiceButton;
    private TextView titleTextView;

    /**
     * Legs drawn on the map, in trip order; entry i is meant to match entry i of routes, and the
     * last of each is removed together when a leg is replaced or recalculated.
     */
    private List<Route> generatedRoutes = new ArrayList<Route>();

    /**
     * Priced legs sent to the server with a request or destination change; serviceDownloaded swaps
     * this list for the one the server returns.
     */
    private List<com.renneren.entity.Route> routes = new ArrayList<com.renneren.entity.Route>();

    /**
     * Pin at the end of the last leg; requestService refuses to send while it is null.
     */
    private Marker destinationMarker;
    /**
     * Pin at the start of the first leg.
     */
    private Marker originMarker;

    private static final int MARKER_WIDTH = 50;
    private Button changeDestinationButton;
    private Button followLocationButton;
    /**
     * Set by the change-destination button; makes requestService call changeDestination and makes
     * serviceRequested rebuild the screen instead of storing the result.
     */
    private boolean changingDestination;
    private View serviceContainer;
    private View requestServiceContainer;
    private View serviceInfoContainer;
    private TextView destinationTextView;
    private TextView onServiceDistanceTextView;
    private TextView onServiceTimeTextView;
    private TextView onServiceCostTextView;

    /**
     * Set while the service is TAKEN or RESERVED so drawRoutes leaves the waiting overlay up when
     * it finishes.
     */
    private boolean finishingService;

    private TextView totalCostTextView;

    private Button endServiceButton;
    private Button cancelChangeDestinationButton;
    /**
     * Lets the REQUESTED header and total cost be written once per instance. After a destination
     * change the first repricing records the cost so far, and later legs update only the per-trip
     * fields below it.
     */
    private boolean partialCostSetted;
    /**
     * Vehicle marker; null until the first location fix, and its position is the origin of a first
     * leg and the end point when the last leg is recalculated.
     */
    private Marker myMarker;
    private Taxi taxi;
    private Driver driver;

    /**
     * A tap clears the address first, so newRoute fills it with the reverse-geocoded destination
     * of the leg it builds.
     */
    GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener(){
        @Override
        public void onMapClick(LatLng latLng) {
            addressEditText.setText("");
            // Taps only change the destination while a route is being set.
            if(settingRoute){
                onDestinationChanged(true, latLng,false);
            }
        }
    };
    /**
     * When true, each location update also recenters the camera; a drag clears it and the follow
     * button sets it again.
     */
    private boolean followLocation = true;
    /**
     * True for a new service and while changing destination; then map taps set a destination, and
     * each new destination replaces the last leg instead of appending one.
     */
    private boolean settingRoute;
    private GooglePlacesAutocompleteAdapter adapter;


    /**
     * Layout is inflated by the superclass; orientation is unlocked for this screen.
     */
    public RateCalculatorView(DRActivity activity, ViewGroup rootView) {
        super(activity, rootView, R.layout.rate_calculator);
        drActivity.unlockOrientationMode();
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        // ADJUST_NOTHING stops the keyboard from resizing or panning the window, so the map and
        // panels keep their place while an address is typed.
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();
        // Binds every widget first, since the listeners, the map setup and loadService below all
        // reach these fields.
        serviceContainer = view.findViewById(R.id.service_container);
        requestServiceContainer = view.findViewById(R.id.request_container);
        serviceInfoContainer = view.findViewById(R.id.service_info_container);
        addressEditText = (AutoCompleteTextView)view.findViewById(R.id.address_edit_text);
        timeTextView = (TextView)view.findViewById(R.id.time_text_view);
        distanceTextView = (TextView)view.findViewById(R.id.distance_text_view);
        costTextView = (TextView)view.findViewById(R.id.cost_text_view);
        warningTextView = (TextView)view.findViewById(R.id.warning_text_view);
        startServiceButton = (Button)view.findViewById(R.id.start_service_button);
        destinationTextView = (TextView)view.findViewById(R.id.destination_address_text_view);
        onServiceCostTextView = (TextView)view.findViewById(R.id.on_service_cost_text_view);
        onServiceTimeTextView = (TextView)view.findViewById(R.id.on_service_time_text_view);
        onServiceDistanceTextView = (TextView)view.findViewById(R.id.on_service_distance_text_view);
        totalCostTextView = (TextView)view.findViewById(R.id.total_cost_text_view);
        titleTextView = (TextView)view.findViewById(R.id.title_text_view);
        endServiceButton = (Button)view.findViewById(R.id.finish_button);
        changeDestinationButton = (Button)view.findViewById(R.id.change_destination_button);
        cancelChangeDestinationButton = (Button)view.findViewById(R.id.cancel_destination_changing_button);

        cancelChangeDestinationButton.setOnClickListener(this);
        endServiceButton.setOnClickListener(this);
        changeDestinationButton.setOnClickListener(this);
        addressEditText.setOnItemClickListener(this);

        addressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // requestService shows the warning for a missing address, so any edit hides it
                // again.
                warningTextView.setVisibility(View.INVISIBLE);
            }
        });
        // Suggestions for the address field come from this adapter; a chosen item lands in
        // onItemClick.
        adapter = new GooglePlacesAutocompleteAdapter(drActivity);
        addressEditText.setAdapter(adapter);
        startServiceButton.setOnClickListener(this);

        // All panels start hidden; updateUserInterface shows the right one once the service status
        // is known.
        requestServiceContainer.setVisibility(View.GONE);
        startServiceButton.setVisibility(View.GONE);
        serviceInfoContainer.setVisibility(View.GONE);

        followLocationButton = (Button) view.findViewById(R.id.follow_location_button);
        followLocationButton.setOnClickListener(this);


        view.findViewById(R.id.map_fragment_container);

        // The map fragment is inflated into its container here, and the lines below read
        // MapFragment.map straight after, so the inflation must come first.
        drActivity.getLayoutInflater().inflate(R.layout.fragment_rate_calculator_map, (ViewGroup) view.findViewById(R.id.map_fragment_container), true);

        MapFragment.setOnDragListener(this);
        map = MapFragment.map;
        // The map's own location dot is on, but its button is off; the follow-location button
        // plays that role.
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                showPosition(DRActivity.location.getLocation(), true, true);
                // Returning false lets the map also run its default recentering.
                return false;
            }
        });

        // A small padding keeps map controls off the screen edges.
        map.setPadding(10, 10, 10, 10);
        map.setOnMarkerClickListener(this);

        // Camera moves feed cameraChanged, which onDrag reads on touch-up.
        map.setOnCameraChangeListener(this);

        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(onMapClickListener);
        // From here every location update arrives in onLocationChanged.
        MainActivity.location.setLocationListener(this);
        showPosition(DRActivity.location.getLocation(), true, true);

        // Loads the server's view of the service; the reply comes back in serviceDownloaded.
        loadService();
    }

    /**
     * With endOfTrip true, newDestination is a picked destination appended after the last leg, or
     * replacing it while settingRoute. With endOfTrip false, the last leg is rebuilt to end at
     * newDestination, the vehicle's position, and with finishService the driver is then asked to
     * end the trip.
     */
    private void onDestinationChanged(boolean endOfTrip, LatLng newDestination, final boolean finishService){
        drActivity.dismissKeyBoard();
        LatLng currentPosition;
        Interfaces.TaskNoParamNoReturn task = null;
        if(endOfTrip){
            // Dropping the polyline and both last entries keeps generatedRoutes and routes the
            // same length. For a new service the only leg is replaced each time, so its origin
            // falls back to the vehicle marker on every pick.
            if(!generatedRoutes.isEmpty() && settingRoute) {
                generatedRoutes.get(generatedRoutes.size() - 1).remove();
                generatedRoutes.remove(generatedRoutes.size() - 1);
                routes.remove(routes.size() - 1);
            }
            // With no legs yet the route starts at the vehicle marker; otherwise it continues from
            // where the last leg ends. Without a marker (no location fix yet) the origin is 0,0,
            // which newRoute reports as no location.
            if(routes.isEmpty()) {
                currentPosition = myMarker != null ? myMarker.getPosition() : new LatLng(0, 0);
            }
            else {
                currentPosition = new LatLng(routes.get(routes.size() - 1).getDestinationLatitude(), routes.get(routes.size() - 1).getDestinationLongitude());
            }

        }
        else{
            // Recalculation rebuilds the last leg from its own origin. For legs A to B and B to C
            // with the vehicle at X, B to C is dropped and B to X is built.
            if(!generatedRoutes.isEmpty()) {
                if(finishService) {
                    // The in-service panel is hidden before the shortened leg is priced for
                    // finishing.
                    serviceContainer.setVisibility(View.GONE);
                }
                currentPosition = new LatLng(routes.get(routes.size() - 1).getOriginLatitude(), routes.get(routes.size() - 1).getOriginLongitude());
                generatedRoutes.get(generatedRoutes.size() - 1).remove();
                generatedRoutes.remove(generatedRoutes.size() - 1);
                routes.remove(routes.size() - 1);
                // Runs from newRoute's callback after the new leg is stored, whether or not a
                // route was found; it never runs when newRoute stops for lack of a location.
                task = new Interfaces.TaskNoParamNoReturn(){
                    @Override
                    public void run() {
                        // Empty entries so that a following destination change removes these instead of the recalculated route
                        generatedRoutes.add(new Route());
                        routes.add(new com.renneren.entity.Route());
                        // The trip now ends where the vehicle stands, so the destination pin and
                        // typed address are cleared for a new pick.
                        destinationMarker.remove();
                        destinationMarker = null;
                        addressEditText.setText("");

                        // The cost read here was just summed by calculateCost, so it already
                        // includes the shortened last leg.
                        if(finishService){
                            // Two versions of the message: msg is shown with the currency symbol,
                            // msg2 is spoken and says the currency as a word.
                            final String msg = "Hasta el momento, el costo del servicio es de: $" + MainActivity.service.getCost() + "\n\n¿Deseas finalizar ahora?";
                            final String msg2 = "Hasta el momento, el costo del servicio es de: " + MainActivity.service.getCost() + " pesos.\n\n¿Deseas finalizar ahora?";
                            new AlertDialog.Builder(drActivity)
                                    .setTitle("Finalizar servicio")
                                    .setMessage(msg)
                                    .setPositiveButton("Finalizar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            showProgress("Esperando confirmación del usuario...");
                                            // The server's answer comes back in serviceFinished.
                                            RateCalculatorManager.finishService(MainActivity.service, RateCalculatorView.this);
                                        }
                                    })
                                    .setNegativeButton("Seguir en servicio", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Staying in service rebuilds the screen, which
                                            // reloads the service and its legs from the server.
                                            drActivity.showView(new RateCalculatorView(drActivity, DRActivity.view), true, false, null);
                                        }
                                    })
                                    .show();

                            // The shared engine is stopped and shut down before a new one takes
                            // its place in MainActivity.tts.
                            if (MainActivity.tts != null) {
                                MainActivity.tts.stop();
                                MainActivity.tts.shutdown();
                            }
                            MainActivity.tts = new TextToSpeech(drActivity,
                                new TextToSpeech.OnInitListener() {
                                    @Override
                                    public void onInit(int status) {
                                        // Speaks only once the engine has started; QUEUE_FLUSH
                                        // drops anything still queued.
                                        if (status != TextToSpeech.ERROR) {
                                            MainActivity.tts.setLanguage(Locale.getDefault());
                                            MainActivity.tts.speak(msg2, TextToSpeech.QUEUE_FLUSH, null);
                                        }

                                    }
                                });
                            MediaPlayer mp = MediaPlayer.create(drActivity, R.raw.alert);
                            // The player releases itself when the sound ends.
                            mp.setOnCompletionListener(MediaPlayer::release);
                            mp.start();
                        }
                    }
                };
            }
            else{
                // No legs yet, so the leg starts at the vehicle; recalculateLastRoute checks
                // myMarker before it reaches this branch.
                currentPosition = myMarker.getPosition();
            }
        }
        // newRoute works asynchronously; the lists change only when its callback runs.
        newRoute(currentPosition, newDestination, task);
    }

    /**
     * The screen stays locked until the reply is handled.
     */
    private void loadService() {
        showProgress("Cargando información del servicio...");
        RateCalculatorManager.getService(this);
    }

    /**
     * A null service means none is active: a street service of basic type is created for this taxi
     * and route setting is switched on. Otherwise the service is stored, and its legs are drawn
     * only when saveRoutes is set.
     */
    private void setService(Service service, boolean saveRoutes) {
        if (service == null){
            service = new Service();
            service.setType(Service.Type.BASIC);
            service.setOriginAddress("");
            service.setClientName("");
            service.setRequestType(Service.RequestType.STREET);
            service.setTaxiId(MainActivity.taxi.getId());
            MainActivity.service = service;
            updateUserInterface();
            // Switches on map taps and lets each pick replace the single leg.
            settingRoute = true;
            dismissProgress();
        } else {
            MainActivity.service = service;
            loadServiceInfo(saveRoutes);
        }
    }

    private void loadServiceInfo(final boolean saveRoutes) {
        updateUserInterface();
        if (saveRoutes) {
            drawRoutes();
        }
    }

    /**
     * Draws each downloaded leg in order on a background task, since drawRoute fetches route
     * geometry synchronously. Legs alternate colours by index, even legs in one colour and odd
     * legs in the other; the origin pin goes at the start of leg 0 and the destination pin at the
     * end of the last leg.
     */
    private void drawRoutes() {
        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... params) {
                for (int i = 0; i < routes.size(); i++) {
                    try {
                        final com.renneren.entity.Route route = routes.get(i);
                        drawRoute(route, drActivity.getResources().getColor(i %2==0?R.color.button_background_4:R.color.button_background_3));
                        final int finalI = i;
                        // Markers are added on the main thread, which the Maps API needs for map
                        // objects.
                        drActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalI == 0) {
                                originMarker = addMarker(new Coordinate(route.getOriginLatitude(), route.getOriginLongitude()), R.drawable.punterousuario);
                            }
                            // routes.size() is read when the runnable runs, so only the leg that
                            // is last at that time gets the destination pin.
                            if (finalI == routes.size() - 1) {
                                destinationMarker = addMarker(new Coordinate(route.getDestinationLatitude(), route.getDestinationLongitude()), R.drawable.punterodestino);
                            }
                        }
                    });
                    } catch (Exception e) {
                        // A leg that fails is logged and skipped; the loop still draws the
                        // remaining legs.
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // While waiting for the user's confirmation the overlay stays, since
                // updateUserInterface locked it for that.
                if (!finishingService) {
                    dismissProgress();
                }
            }
        }.execute();
    }

    /**
     * Fetches routes between the leg's end points synchronously, so it must run off the main
     * thread; the first route is kept in generatedRoutes and its polyline, 10 wide, is drawn on
     * the main thread.
     */
    private void drawRoute(com.renneren.entity.Route r, final int color) {
        RouteManager rm = new RouteManager(new LatLng(r.getOriginLatitude(), r.getOriginLongitude()), new LatLng(r.getDestinationLatitude(), r.getDestinationLongitude()), null);
        List<Route> routes = rm.generateRoutesSync(false);
        if (routes != null && !routes.isEmpty()) {
            generatedRoutes.add(routes.get(0));
            final Route currentRoute = routes.get(0);
            drActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentRoute.generatePolyLine(map, color, 10);
                }
            });
        }

    }

    /**
     * routes is replaced before setService, so drawRoutes draws the server's legs.
     */
    @Override
    public void serviceDownloaded(Service service, List<com.renneren.entity.Route> routes, Taxi taxi, Driver driver) {
        this.routes = routes;
        this.taxi = taxi;
        this.driver = driver;
        setService(service, true);
    }

    /**
     * Only a failure is handled here: the driver may retry the finish request or return to the
     * service, which rebuilds the screen.
     */
    @Override
    public void serviceFinished(boolean success) {
        if (!success) {
            dismissProgress();
            new AlertDialog.Builder(drActivity)
                    .setTitle("Error")
                    .setMessage("Ha ocurrido un error al realizar la petición\n\n¿Deseas intentarlo nuevamente?")
                    .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress("Esperando confirmación del usuario...");
                            RateCalculatorManager.finishService(MainActivity.service, RateCalculatorView.this);
                        }
                    })
                    .setNegativeButton("Seguir en servicio", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            drActivity.showView(new RateCalculatorView(drActivity, DRActivity.view), true, false, null);
                        }
                    })
                    .show();
        }
    }

    /**
     * Answers both a new request and a destination change.
     */
    @Override
    public void serviceRequested(Service service, Taxi taxi, Driver driver) {

        // A destination change only needs the screen rebuilt from the server's state, so the
        // returned service is not stored here; a null service means the change failed.
        if(changingDestination){
            dismissProgress();
            if (service != null) {
                drActivity.showView(new RateCalculatorView(drActivity, DRActivity.view), true, false, null);
            } else {
                new AlertDialog.Builder(drActivity)
                        .setTitle("Error")
                        .setMessage("Ha ocurrido un error al cambiar el destino, inténtalo nuevamente.")
                        .setPositiveButton("Aceptar", null)
                        .show();
            }
        }
        else {
            if (service != null) {
                // Once the service exists, taps no longer move the destination.
                settingRoute = false;
                MainActivity.service = service;
                // The accepted service is also saved to preferences under the key "service".
                Preferences.saveObject(drActivity, "service", MainActivity.service);
                this.taxi = taxi;
                this.driver = driver;
                // The origin pin marks the start of the first leg; it is moved if it already
                // exists.
                if(originMarker == null) {
                    originMarker = addMarker(new Coordinate(routes.get(0).getOriginLatitude(), routes.get(0).getOriginLongitude()), R.drawable.punterousuario);
                }
                else{
                    originMarker.setPosition(new LatLng(routes.get(0).getOriginLatitude(), routes.get(0).getOriginLongitude()));
                }
                // false because the legs are already on the map from newRoute.
                setService(service, false);
            } else {
                new AlertDialog.Builder(drActivity)
                        .setTitle("Error")
                        .setMessage("Ha ocurrido un error al solicitar el servicio, inténtalo nuevamente.")
                        .setPositiveButton("Aceptar", null)
                        .show();
            }
            dismissProgress();
        }
    }

    /**
     * The taxi was not free for the request; the overlay is removed after the alert is shown.
     */
    @Override
    public void busyTaxi() {
        new AlertDialog.Builder(drActivity)
                .setTitle("Error")
                .setMessage("El taxi no se encuentra disponible para procesar el servicio en este momento.")
                .setPositiveButton("Entendido", null)
                .show();
        dismissProgress();
    }



    /**
     * On failure the only choice offered is a retry, which comes back here.
     */
    @Override
    public void continueInService(boolean success) {
        dismissProgress();
        if (!success) {
            new AlertDialog.Builder(drActivity)
                    .setTitle("Error")
                    .setMessage("Ha ocurrido un error al realizar la petición\n\n¿Deseas intentarlo nuevamente?")
                    .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress("Reintentando...");
                            RateCalculatorManager.continueInService(MainActivity.service, RateCalculatorView.this);
                        }
                    })
                    .show();
        }
    }

    /**
     * Sends nothing without both an address and a destination pin; the warning asks for a
     * destination instead.
     */
    private void requestService(){
        if(addressEditText.getText().toString().isEmpty() || destinationMarker == null){
            warningTextView.setVisibility(View.VISIBLE);
        }
        else {

            // Both calls send the full list of legs along with the trimmed address; the reply
            // comes in serviceRequested.
            if (changingDestination) {
                showProgress("Cambiando destino...");
                MainActivity.service.setDestinationAddress(addressEditText.getText().toString().trim());
                RateCalculatorManager.changeDestination(MainActivity.service, routes, this);
            } else {
                showProgress("Solicitando servicio...");
                MainActivity.service.setDestinationAddress(addressEditText.getText().toString().trim());
                // Creation time is stored as milliseconds since the epoch.
                MainActivity.service.setCreationTime(new Date().getTime());
                RateCalculatorManager.requestService(MainActivity.service, routes, this);
            }

        }
    }

    /**
     * Totals are reset and rebuilt from every leg, so a removed or replaced leg drops out of them.
     * Only the first leg is priced with the flag cost and none with the quality factor; legs
     * priced 50 and 30 give a service cost of 80.
     */
    private void calculateCost(){
        MainActivity.service.setCost(0);
        MainActivity.service.setDistance(0.0);
        MainActivity.service.setDuration(0);

        for(int i = 0; i < routes.size(); i++) {
            com.renneren.entity.Route r = routes.get(i);
            calculateRouteCost(r, i == 0, false);
            MainActivity.service.setCost(MainActivity.service.getCost() + r.getCost());
            MainActivity.service.setDistance(MainActivity.service.getDistance() + r.getDistance());
            MainActivity.service.setDuration(MainActivity.service.getDuration() + r.getDuration());
        }
        updateUserInterface();
    }

    /**
     * BasicRate prices the leg from its distance, duration and the current time; the result is
     * written back to the leg.
     */
    private void calculateRouteCost(com.renneren.entity.Route r, boolean applyFlagCost, boolean applyQualityFactor){
        BasicRate basicRate;
        basicRate = new BasicRate(r.getDistance(), r.getDuration(), new Date().getTime(), applyFlagCost, applyQualityFactor);
        r.setCost(basicRate.getCost());
        startServiceButton.setText("Listo");
    }

    /**
     * Does nothing without a service. STARTED shows the in-service panel; TAKEN and RESERVED lock
     * the screen while the user confirms; any other status shows the request panel with the
     * running totals.
     */
    private void updateUserInterface(){
        if(MainActivity.service != null) {
            if(Service.Status.STARTED.equals(MainActivity.service.getStatus())){
                requestServiceContainer.setVisibility(View.GONE);
                startServiceButton.setVisibility(View.GONE);
                serviceInfoContainer.setVisibility(View.VISIBLE);
                cancelChangeDestinationButton.setVisibility(View.GONE);


                destinationTextView.setText(MainActivity.service.getDestinationAddress());
                onServiceCostTextView.setText("$" + MainActivity.service.getCost());
                // Durations are kept in minutes, so they are turned back into seconds for the
                // formatter; 12 minutes is passed as 720.
                onServiceTimeTextView.setText(Route.getDurationString(MainActivity.service.getDuration() * 60));
                // At most two decimals: 3.456 shows as 3.46 and 3.0 as 3.
                onServiceDistanceTextView.setText(new DecimalFormat("#.##").format(MainActivity.service.getDistance()) + " Km.");

            }
            else if(Service.Status.TAKEN.equals(MainActivity.service.getStatus())){
                showProgress("Esperando confirmación del usuario...");
                finishingService = true;
            }
            else if(Service.Status.RESERVED.equals(MainActivity.service.getStatus())){
                showProgress("Esperando confirmación del usuario...");
                finishingService = true;
            }
            else {
                requestServiceContainer.setVisibility(View.VISIBLE);
                startServiceButton.setVisibility(View.VISIBLE);
                serviceInfoContainer.setVisibility(View.GONE);
                // REQUESTED here means a destination change on a running service, so the cost so
                // far is shown as a total.
                if(Service.Status.REQUESTED.equals(MainActivity.service.getStatus())) {
                    totalCostTextView.setVisibility(View.VISIBLE);
                    if(!partialCostSetted) {
                        titleTextView.setText("Hasta el momento, el costo del servicio es de:");
                        totalCostTextView.setText("$" + MainActivity.service.getCost());
                        cancelChangeDestinationButton.setVisibility(View.VISIBLE);
                        partialCostSetted = true;
                    }
                }
                else{
                    titleTextView.setText("Selecciona el punto de destino:");
                }
                costTextView.setText("$" + MainActivity.service.getCost());
                timeTextView.setText(Route.getDurationString(MainActivity.service.getDuration() * 60));
                distanceTextView.setText(new DecimalFormat("#.##").format(MainActivity.service.getDistance()) + " Km.");
            }
        }
    }

    /**
     * Ends the last leg at the vehicle's current position; with finishService the user is then
     * asked to confirm the final cost. Without a location fix (no vehicle marker) it only says so.
     */
    private void recalculateLastRoute(boolean finishService) {
        if (myMarker == null) {
            showNoLocationAlert();
        } else {
            onDestinationChanged(false, myMarker.getPosition(),finishService);
        }
    }

    /**
     * Shown when no vehicle position is known, both by recalculateLastRoute and by newRoute.
     */
    private void showNoLocationAlert() {
        new AlertDialog.Builder(drActivity)
                .setTitle("Error")
                .setMessage("No hemos podido obtener la ubicación del vehículo, inténtalo nuevamente.")
                .setPositiveButton("Aceptar", null)
                .show();
    }

    /**
     * An origin latitude of 0 is taken as no location fix: the alert is shown and neither the
     * route nor the task runs. Otherwise routes are requested asynchronously and the first one
     * becomes the new leg.
     */
    private void newRoute(LatLng origin, final LatLng destination, final Interfaces.TaskNoParamNoReturn task){
        if (origin.latitude == 0){
            showNoLocationAlert();
        } else {
            showProgress("Calculando ruta...");
            RouteManager rm = new RouteManager(origin, destination, null);
            rm.generateRoutes(new RouteManager.RouteCallBack() {
                @Override
                public void onRoutesGenerated(String status, boolean success, final List<Route> routes, RouteManager.RouteCompletion completion) {
                    // No route found: nothing is added to either list, but the task still runs
                    // below.
                    if (routes == null || routes.isEmpty()) {
                        new AlertDialog.Builder(drActivity)
                                .setTitle("Lo sentimos")
                                .setMessage("No hemos encontrado rutas disponibles para tu destino, prueba con un lugar cercano.")
                                .setPositiveButton("Aceptar", null)
                                .show();
                    } else {
                        final Route currentRoute = routes.get(0);
                        generatedRoutes.add(currentRoute);
                        // Colour depends on the leg count after adding: the first leg, count 1,
                        // gets button_background_3 and the second gets button_background_4.
                        currentRoute.generatePolyLine(map, drActivity.getResources().getColor(generatedRoutes.size()%2 == 0?R.color.button_background_4:R.color.button_background_3), 10);
                        // The camera is fitted to the end points of every drawn leg, with 200
                        // pixels of padding.
                        LatLngBounds.Builder b = new LatLngBounds.Builder();
                        for (Route route : generatedRoutes){
                            b.include(route.getOriginCoordinate());
                            b.include(route.getDestinationCoordinate());
                        }
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(b.build(), 200);
                        map.animateCamera(cu);

                        if(destinationMarker == null){
                            destinationMarker = addMarker(new Coordinate(destination.latitude, destination.longitude), R.drawable.punterodestino);
                        }
                        else{
                            destinationMarker.setPosition(destination);
                        }

                        // A typed or picked address is kept; a tap has cleared it, so the route's
                        // own destination address is used.
                        if(addressEditText.getText().toString().isEmpty()) {
                            addressEditText.setText(currentRoute.getDestinationAddress());
                        }

                        com.renneren.entity.Route r = new com.renneren.entity.Route();
                        r.setCreationTime(new Date().getTime());
                        r.setOriginAddress(currentRoute.getOriginAddress());
                        r.setDestinationAddress(currentRoute.getDestinationAddress());

                        r.setOriginLatitude(currentRoute.getOriginCoordinate().latitude);
                        r.setOriginLongitude(currentRoute.getOriginCoordinate().longitude);
                        r.setDestinationLatitude(currentRoute.getDestinationCoordinate().latitude);
                        r.setDestinationLongitude(currentRoute.getDestinationCoordinate().longitude);
                        // Stored in kilometres and minutes, the units calculateCost and
                        // updateUserInterface expect.
                        r.setDistance((float) currentRoute.getTotalDistanceInKilometers());
                        r.setDuration(currentRoute.getTotalDurationInSeconds() / 60);
                        RateCalculatorView.this.routes.add(r);
                        // Every leg is repriced, not only the new one, because only the first leg
                        // carries the flag cost.
                        calculateCost();
                    }
                    if (task != null) {
                        task.run();
                    }
                    dismissProgress();
                }
            }, false, null);
        }
    }

    /**
     * The picked address is shown at once, then the place details request supplies the
     * coordinates, taken from result.geometry.location, which become the new destination. Any
     * exception while reading the reply dismisses the overlay and shows a connection alert,
     * leaving the destination as it was.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showProgress("Buscando...");
        final Place place = (Place) parent.getItemAtPosition(position);
        setAddressText(place.getAddress());
        String placeID = place.getPlaceId();
        String domainUrl = AppDefines.GOOGLE_URL + "/maps/api/place/details/json?placeid=" + placeID + "&key=";
        Communicator.sendGetRequest(domainUrl, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                try {
                    JSONObject resultJSONObject = new JSONObject(result.toString());
                    JSONObject geometry = resultJSONObject.getJSONObject("result").getJSONObject("geometry");
                    if(geometry != null) {
                        JSONObject loc = geometry.getJSONObject("location");
                        if(loc != null) {
                            dismissProgress();
                            // The overlay is dismissed before onDestinationChanged, which may lock
                            // it again for the route request.
                            onDestinationChanged(true,new LatLng(loc.getDouble("lat"),loc.getDouble("lng")), false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissProgress();
                    new AlertDialog.Builder(drActivity)
                            .setTitle("Error")
                            .setMessage("Ha ocurrido un error con la conexión a internet, inténtalo nuevamente seleccionando otra dirección.")
                            .setPositiveButton("Aceptar", null)
                            .show();
                }

            }
        });

    }

    /**
     * A null address leaves the field as it is; otherwise the cursor goes to the end of the new
     * text.
     */
    private void setAddressText(String address) {
        if (address != null) {
            addressEditText.setText(address);
            addressEditText.setSelection(addressEditText.getText().length());
        }
    }

    /**
     * A null coordinate only shows a toast. Otherwise the camera may zoom to 16 on it and the
     * vehicle marker may be added or moved; any exception is logged and dropped.
     */
    public void showPosition(Coordinate currentCoordinate, boolean animateMap, boolean addMyMarker) {
        try {
            if (currentCoordinate == null) {
                System.out.println("Error al obtener ubicación");
                Toast.makeText(drActivity, "Error al obtener ubicación", Toast.LENGTH_SHORT).show();
            } else {
                System.out.println("currentCoordinate");
                LatLng latLng = new LatLng(currentCoordinate.getLatitude(), currentCoordinate.getLongitude());
                if (animateMap) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                }
                if (addMyMarker) {
                    addMyMarker(currentCoordinate, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With animate, an existing marker slides to the new spot and a missing one is created;
     * without it the marker is removed and made again.
     */
    public void addMyMarker(Coordinate c, boolean animate) {
        if (animate) {
            if (myMarker != null && c != null) {
                animateMarker(myMarker, new LatLng(c.getLatitude(), c.getLongitude()), false);
            } else if (myMarker == null) {
                this.myMarker = addMarker(c, R.drawable.puntero_a_bordo);
            }
        } else {
            if (myMarker != null) {
                myMarker.remove();
                myMarker = null;
            }
            this.myMarker = addMarker(c, R.drawable.puntero_a_bordo);
        }
    }

    /**
     * Returns null for a null coordinate. The icon is sized from 60 dp on tablets or 40 dp
     * otherwise, used as width, with height 1.5 times that: 80 px gives an 80 by 120 bitmap. If
     * the icon fails the default marker is used.
     */
    public com.google.android.gms.maps.model.Marker addMarker(com.renneren.location.Coordinate coordinate, int resourceIcon) {
        com.google.android.gms.maps.model.Marker marker = null;
        if (coordinate != null) {
            LatLng latLng = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
            try {
                Bitmap b = BitmapFactory.decodeResource(drActivity.getResources(), resourceIcon);
                int markerHeight = MapView.pxFromDp(drActivity, drActivity.isTablet()?60:40);
                Log.e("markerHeight", "" + markerHeight);
                b = Bitmap.createScaledBitmap(b, markerHeight, (int) (markerHeight*1.5), false);
                marker = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(b)));
            } catch (Exception e) {
                e.printStackTrace();
                marker = map.addMarker(new MarkerOptions().position(latLng));
            }
        }
        return marker;
    }

    /**
     * Moves the marker in a straight line over 500 ms, one step about every 16 ms; at 250 ms it
     * sits halfway. The start is read back through the screen projection, so it is the coordinate
     * of the marker's on-screen point.
     */
    public void animateMarker(final com.google.android.gms.maps.model.Marker marker, final LatLng toPosition, final boolean hideMarker){
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // Capped at 1, so the last step lands exactly on the target and stops the
                    // loop.
                    float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / duration));
                    double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));
                    if (t < 1.0) {
                        handler.postDelayed(this, 16);
                    } else {
                        // After the last step the marker is hidden or shown as hideMarker asks.
                        if(hideMarker){
                            marker.setVisible(false);
                        }
                        else {
                            marker.setVisible(true);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("animateMarker Exception");
                    e.printStackTrace();
                }
            }
        });
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public void setRootView(ViewGroup rootView) {
        this.rootView = rootView;
    }

    /**
     * Drops the static map reference kept by MapFragment and asks the runtime for a garbage
     * collection.
     */
    @Override
    protected void viewDidUnload() {
        super.viewDidUnload();
        MapFragment.map = null;
        type = null;
        System.gc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Cuts the last leg at the vehicle's position, then asks whether to finish.
            case R.id.finish_button:
                recalculateLastRoute(true);
                break;
            case R.id.change_destination_button:
                // Sets REQUESTED locally so updateUserInterface shows the request panel with the
                // cost so far, cuts the last leg at the vehicle, and stops the camera from
                // following so the driver can pick a new point.
                settingRoute = true;
                MainActivity.service.setStatus(Service.Status.REQUESTED);
                changingDestination = true;
                recalculateLastRoute(false);
                followLocation = false;
                followLocationButton.setVisibility(View.VISIBLE);
                break;
            case R.id.cancel_destination_changing_button:
                // A fresh instance reloads the service from the server, discarding local edits.
                drActivity.showView(new RateCalculatorView(drActivity, DRActivity.view), true, false, null);
                break;
            case R.id.start_service_button:
                requestService();
                break;
            case R.id.follow_location_button:
                // Recenters on the vehicle and resumes following on later updates.
                showPosition(DRActivity.location.getLocation(), true, true);
                followLocationButton.setVisibility(View.INVISIBLE);
                followLocation = true;
                break;
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        try {
            cameraChanged = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDrag(MotionEvent e) {
        // A touch-down starts a new gesture; touch-up stops following and offers the follow
        // button.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cameraChanged = false;
                touchReleased = false;
                break;
            case MotionEvent.ACTION_UP:
                touchReleased = true;
                followLocationButton.setVisibility(View.VISIBLE);
                followLocation = false;
                if (cameraChanged) {
                }
                break;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // false leaves the map's default marker behaviour in place.
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        showPosition(new Coordinate(location.getLatitude(), location.getLongitude()), followLocation, true);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Decodes the image file for imageUrl off the main thread and sets it as the marker icon on
     * the main thread; if decoding fails the icon stays as it was.
     */
    public void loadImage(final com.google.android.gms.maps.model.Marker marker, final String imageUrl, final int reqWidth, final int reqHeight) {
        new AsyncTask<Void, Void, Bitmap>(){
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;
                try {
                    Log.i("mapview", "imageUrl: " + imageUrl);
                    String path = Files.getImageFilePath(imageUrl);
                    Log.i("mapview", "filePath: " + path);
                    bitmap = getBitmapFromPath(path, reqWidth, reqHeight);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                try {
                    Log.i("mapview", "bitmap: " + (bitmap!=null));
                    if(bitmap != null) {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Two passes: the first reads only the image size, the second decodes with the sample size
     * worked out from it.
     */
    public static Bitmap getBitmapFromPath(String path, int reqWidth, int reqHeight) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path,options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path,options);
    }

    /**
     * Gives the largest power of two that still leaves both halved sides above the request. For
     * 2000 by 1500 with 200 by 200: halves are 1000 and 750; sizes 2 and 4 pass, but at 4 the
     * height check gives 187, so 4 is returned and the image decodes near 500 by 375.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Locks the screen under a loading message; dismissProgress unlocks it and clears the text.
     */
    private void showProgress(String msg) {
        drActivity.uiManager.lockScreen(true);
        drActivity.uiManager.setLoadingText(msg);
    }

    private void dismissProgress() {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.setLoadingText("");
    }
}
