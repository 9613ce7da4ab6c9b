/*
 * Drives the driver's screen for one service in progress, from the reserved pickup phase through
 * the started ride to its finish. The constructor wraps the service, routes, taxi, driver and
 * client in a ServiceManager. It then runs initView to find widgets, initEvents to wire the map,
 * location and click listeners, and init to build the RouteManager and ChatView, after which
 * updateService draws markers, leg polylines and the status-dependent panel. Location updates move
 * the taxi marker and, while centered is set, make the camera follow the car. Finishing goes
 * through validateCode or the finish button into the finishService variants, whose reply status
 * picks the next view, and viewDidUnload releases the listener, the shared dialog and the
 * managers.
 */
package com.renneren.taxi.ui.view.onservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.client.entity.Client;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.entity.ChatMessage;
import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.settings.AppDefines;
import com.renneren.settings.Preferences;
import com.renneren.taxi.R;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.firebase.MessagingService;
import com.renneren.taxi.ui.view.Inquiry.InquiryView;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;
import com.renneren.ui.view.CancellationReasonChooserView;
import com.renneren.ui.view.ChatManager;
import com.renneren.ui.view.DRView;
import com.renneren.ui.view.chat.ChatView;
import com.renneren.ui.view.manager.RateManager;
import com.renneren.ui.view.manager.RouteManager;
import com.renneren.util.ImageViews;
import com.renneren.util.Interfaces;
import com.renneren.util.PushNotification;
import com.renneren.util.Sphere;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A DRView bound to the on-service layout. serviceManager is public and is set to null once the
 * view unloads, so code outside this class has to check it before use.
 */
public class OnServiceView extends DRView {

    /**
     * Static, so it is shared by every instance of this view. It holds the passenger-count dialog
     * so that a new dialog replaces the old one and viewDidUnload can dismiss it. validateCode
     * declares a local with the same name and does not touch this field.
     */
    private static AlertDialog alertDialog;

    /**
     * Visible only while the camera is not framing the whole route. showFullRoute hides it, and a
     * map drag or a my-location tap brings it back.
     */
    private View showFullRouteButton;
    private View chatButton;
    /**
     * Shows the unread chat count as a drawable chosen by setChatBadgeNumber, and is hidden when
     * the count is zero.
     */
    private ImageView chatBadgeImageView;
    private View mapButton;

    private View chatButtonContainerView;
    private View onServiceButtonContainerView;

    private View serviceOptionsContainerView;
    private TextView serviceCostTextView;
    private TextView serviceDistanceTextView;
    private TextView serviceDurationTextView;

    private View originAddressContainerView;
    private TextView originAddressTextView;
    private View destinationAddressContainerView;
    private TextView destinationAddressTextView;
    private View clientContainerView;
    private TextView clientNameTextView;
    private RatingBar clientRatingBar;

    private View serviceCallButton;
    private View serviceShareButton;

    /**
     * Hidden once the service is STARTED, together with the chat, start and call controls.
     */
    private View waitingButtonContainerView;
    private Button serviceCancelButton;
    private Button serviceStartButton;
    private Button serviceFinishButton;

    /**
     * Kept so that each addMarker or addTaxiMarker call receives the previous marker and its
     * result replaces the field. showFullRoute reads their positions to frame the camera.
     */
    private Marker originMapMarker;
    private Marker destinationMapMarker;
    private Marker taxiMapMarker;

    private ImageView clientPhotoImageView;
    private ProgressBar clientPhotoProgressBar;

    /**
     * mapManager is created in initView and routeManager in init. Both are destroyed and set to
     * null in viewDidUnload.
     */
    private MapManager mapManager;
    private RouteManager routeManager;

    public ServiceManager serviceManager;
    private ChatView chatView;

    /**
     * While true, every location fix recenters the camera on the taxi and turns it to the fix's
     * bearing. A drag or showFullRoute sets it to false, and the my-location button sets it back
     * to true.
     */
    private boolean centered = true;
    /**
     * True while the camera frames the route bounds. The show-full-route click checks it so an
     * already framed route is not animated again.
     */
    private boolean showingFullRoute;

    /**
     * Epoch milliseconds of the last accepted cancel tap, used for the two-second debounce.
     * Starting at 0 lets the first tap through.
     */
    private long cancelButtonPressedTime = 0;

    /**
     * The service must be non-null, otherwise this throws before any view setup. The order is
     * required: serviceManager must exist before init because init and updateService read the
     * service and routes from it. initView must also run before initEvents because the listeners
     * attach to the map and widgets it creates.
     */
    public OnServiceView(DRActivity drActivity, ViewGroup parentView, Service service, List<Route> routes, Taxi taxi, Driver driver, Client client) {
        super(drActivity, parentView, R.layout.view_on_service);
        if (service == null)
            throw new RuntimeException("service cannot be null");
        this.drActivity.unlockOrientationMode();

        this.serviceManager = new ServiceManager(drActivity, service, routes, taxi, driver, client);

        initView();
        initEvents();
        init();
    }

    /**
     * The MapManager is built first because initEvents and init both call getMap on it. The widget
     * lookups that follow only cache references.
     */
    private void initView() {
        mapManager = new MapManager(drActivity, this);
        mapManager.setMapManagerListener(mapManagerListener);

        showFullRouteButton = findViewById(R.id.show_full_route_button);

        chatButtonContainerView = findViewById(R.id.chat_button_container);
        chatButton = findViewById(R.id.chat_button);
        chatBadgeImageView = (ImageView) findViewById(R.id.chat_badge_image_view);
        mapButton = findViewById(R.id.map_button);

        serviceOptionsContainerView = findViewById(R.id.service_options_container);
        serviceCostTextView = (TextView) findViewById(R.id.service_cost_text_view);
        serviceDistanceTextView = (TextView) findViewById(R.id.service_distance_text_view);
        serviceDurationTextView = (TextView) findViewById(R.id.service_duration_text_view);

        originAddressTextView = (TextView) findViewById(R.id.origin_address_text_view);
        destinationAddressTextView = (TextView) findViewById(R.id.destination_address_text_view);

        destinationAddressContainerView = findViewById(R.id.destination_address_container);
        clientContainerView = findViewById(R.id.client_info_container);
        onServiceButtonContainerView = findViewById(R.id.on_service_button_container);
        originAddressContainerView = findViewById(R.id.origin_address_container);

        clientNameTextView = (TextView) findViewById(R.id.client_name_text_view);
        clientRatingBar = (RatingBar) findViewById(R.id.client_rating_bar);

        waitingButtonContainerView = findViewById(R.id.waiting_button_container);

        serviceCancelButton = (Button) findViewById(R.id.service_cancel_button);
        serviceCallButton = findViewById(R.id.service_call_button);
        serviceShareButton = findViewById(R.id.service_share_button);

        serviceFinishButton = (Button) findViewById(R.id.service_finish_button);

        clientPhotoImageView = (ImageView) view.findViewById(R.id.client_photo_image_view);
        clientPhotoProgressBar = (ProgressBar) view.findViewById(R.id.client_photo_progress_bar);

        serviceStartButton = (Button) findViewById(R.id.service_start_button);
    }

    /**
     * Hooks location fixes to locationListener, sets up the map's my-location and marker handlers,
     * and points all eight buttons at the shared onClickListener, which dispatches on view id.
     */
    private void initEvents() {
        DRActivity.location.setLocationListener(locationListener);
        // With location disabled, only the settings dialog is shown and centered is left
        // unchanged. Otherwise following resumes, and an active full-route framing is dropped with
        // its button restored. Returning false lets the map still run its default move to the
        // user's location.
        mapManager.getMap().setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                if (!DRActivity.location.isProviderEnabled()) {
                    showGPSSettingsDialog();
                } else {
                    centered = true;
                    if (showingFullRoute) {
                        showingFullRoute = false;
                        showFullRouteButton.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });
        // Returning true consumes marker taps, so the map neither opens an info window nor moves
        // the camera to the tapped marker.
        mapManager.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        showFullRouteButton.setOnClickListener(onClickListener);
        chatButton.setOnClickListener(onClickListener);
        mapButton.setOnClickListener(onClickListener);
        serviceCancelButton.setOnClickListener(onClickListener);
        serviceCallButton.setOnClickListener(onClickListener);
        serviceShareButton.setOnClickListener(onClickListener);
        serviceFinishButton.setOnClickListener(onClickListener);
        serviceStartButton.setOnClickListener(onClickListener);
    }

    /**
     * Runs after initView because it needs mapManager's map. The ChatView is created for the
     * driver side and keyed to this service's id. SOFT_INPUT_ADJUST_RESIZE makes the window resize
     * above the on-screen keyboard instead of being covered by it. updateService then draws the
     * initial state from the manager's own service and routes.
     */
    private void init() {
        routeManager = new RouteManager(drActivity, mapManager.getMap());
        chatView = new ChatView(drActivity, DRActivity.view, this, ChatMessage.From.DRIVER, serviceManager.getService().getId());
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        updateService(serviceManager.getService(), serviceManager.getRoutes());
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // The bottom map padding equals the options panel's height, so camera framing and the
        // map's own controls sit above that panel.
        mapManager.getMap().setPadding(16, 0, 16, serviceOptionsContainerView.getHeight());

        // If there is no fix yet, neither the taxi marker nor the full-route framing happens here.
        // The first location update then adds the marker and recenters, because centered starts
        // out true.
        LatLng currentLocation = DRActivity.location.getCurrentLocation();
        if (currentLocation != null) {
            // BASIC services use carroamarillo and every other type uses carronegro.
            // onLocationChanged repeats the same choice.
            taxiMapMarker = mapManager.addTaxiMarker(currentLocation, taxiMapMarker, Service.Type.BASIC.equals(serviceManager.getService().getType()) ? R.drawable.carroamarillo : R.drawable.carronegro);
            showFullRoute();
        }

        // The status timer and the location timer start only after the view has loaded. For a
        // started service, showNumberOfPassengersDialog may then open a dialog that cannot be
        // cancelled.
        serviceManager.startStatusTimer();

        showNumberOfPassengersDialog();
        MessagingService.startLocationTimer(drActivity);
    }

    /**
     * Location callbacks are removed first so that no fix reaches the map during teardown. Next
     * the shared static dialog is dismissed and the managers are destroyed. The fields are set to
     * null so destroyed managers are not reused, which means nothing that runs after unload may
     * rely on serviceManager, mapManager or routeManager.
     */
    @Override
    protected void viewDidUnload() {
        super.viewDidUnload();
        DRActivity.location.removeLocationListener(locationListener);
        drActivity.dismissKeyBoard();
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (serviceManager != null) {
            serviceManager.destroy();
            serviceManager = null;
        }
        if (mapManager != null) {
            mapManager.destroy();
            mapManager = null;
        }
        if (routeManager != null) {
            routeManager.destroy();
            routeManager = null;
        }
    }

    //region Map
    private LocationListener locationListener = new LocationListener() {

        // Moves the taxi marker to every fix. When centered, the camera is rebuilt at the fix with
        // the current zoom and the fix's bearing, so the map follows and rotates with the car.
        // When not centered, it starts from the current camera position unchanged, so the
        // animation leaves the view where the driver dragged it.
        @Override
        public void onLocationChanged(Location location) {
            try {
                taxiMapMarker = mapManager.addTaxiMarker(new LatLng(location.getLatitude(), location.getLongitude()), taxiMapMarker, Service.Type.BASIC.equals((serviceManager.getService().getType())) ? R.drawable.carroamarillo : R.drawable.carronegro);
                CameraPosition.Builder camPos = CameraPosition.builder(centered ? new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zoom(mapManager.getMap().getCameraPosition().zoom).build()
                        : mapManager.getMap().getCameraPosition());
                if (centered)
                    camPos.bearing(location.getBearing());
                mapManager.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(camPos.build()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The provider callbacks do nothing. GPS availability is checked when needed through
        // isProviderEnabled.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Only the start of a drag matters here. It stops the camera from following location fixes and
     * drops the full-route state, so the button to restore that framing reappears.
     */
    private MapManager.MapManagerListener mapManagerListener = new MapManager.MapManagerListener() {
        @Override
        public void onDraggingStart() {
            centered = false;
            if (showingFullRoute) {
                showingFullRoute = false;
                showFullRouteButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDragging() {

        }

        @Override
        public void onDraggingEnd(boolean moved) {

        }

        @Override
        public void onCameraPositionChanged(CameraPosition cameraPosition) {

        }
    };

    /**
     * Offers a shortcut to the system location settings screen; Cancel only closes the alert. The
     * finish button builds the same kind of alert inline with a different message.
     */
    private void showGPSSettingsDialog() {
        drActivity.uiManager.showAlert("GPS desactivado", "El servicio de localización está desactivado.", "Configuración", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                drActivity.startActivity(myIntent);
            }
        }, "Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }
    //endregion

    public void updateService(Service service, List<Route> routes) {
        // Redraws markers and leg polylines for the given routes, then refreshes the panel. The
        // panel in updateServiceOptions reads serviceManager's service, not this service argument,
        // which is only used for the saved id. The origin is the first leg's origin and the
        // destination is the last leg's destination. For example, with legs [A→B, B→C] the origin
        // is A, the destination is C, and B gets an intermediate marker.
        LatLng originPosition = null;
        LatLng destinationPosition = null;

        // For an empty list both ends stay null, so the origin and destination markers are left as
        // they were.
        if (routes != null && !routes.isEmpty()) {
            originPosition = new LatLng(routes.get(0).getOriginLatitude(), routes.get(0).getOriginLongitude());
            destinationPosition = new LatLng(routes.get(routes.size() - 1).getDestinationLatitude(), routes.get(routes.size() - 1).getDestinationLongitude());
        }

        // Each leg i gets its own directions request, and the callback captures index so that the
        // legs alternate colours through getRouteColor. Only legs before the last one get a plain
        // marker at their destination, because the last leg ends at the destination marker.
        for (int i = 0; i < routes.size(); i++) {
            final Route route = routes.get(i);
            final int index = i;
            if (i < routes.size() - 1)
                mapManager.addMarker(new LatLng(route.getDestinationLatitude(), route.getDestinationLongitude()), null, "", 0, false);
            // Written fully qualified because this class also imports the entity Route and the ui
            // RouteManager. Only the first alternative returned for a leg is drawn, at width 12.
            new com.renneren.location.RouteManager(new LatLng(route.getOriginLatitude(), route.getOriginLongitude()), new LatLng(route.getDestinationLatitude(), route.getDestinationLongitude()), null).generateRoutes(new com.renneren.location.RouteManager.RouteCallBack() {
                @Override
                public void onRoutesGenerated(String status, boolean success, List<com.renneren.location.Route> routes, com.renneren.location.RouteManager.RouteCompletion completion) {
                    if (routes != null && !routes.isEmpty()) {
                        routes.get(0).generatePolyLine(mapManager.getMap(), getRouteColor(index), 12);
                    }
                }
            }, false, null);
        }

        // The current marker field is handed to addMarker and its result stored, so the field
        // always tracks the latest origin marker; the destination is handled the same way.
        if (originPosition != null)
            originMapMarker = mapManager.addMarker(originPosition, originMapMarker, "originMapMarker", R.drawable.punterousuario, false);

        if (destinationPosition != null)
            destinationMapMarker = mapManager.addMarker(destinationPosition, destinationMapMarker, "destinationMapMarker", R.drawable.punterodestino, false);

        updateServiceOptions();

        // Saves the id as a string under serviceId. A failure is printed and ignored, so the
        // screen still updates.
        try {
            Preferences.saveValue(drActivity, "serviceId", "" + service.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Even legs (0, 2, …) use button_background_3 and odd legs use button_background_2, so
     * adjacent legs always differ.
     */
    private int getRouteColor(int index) {
        return drActivity.getResources().getColor(index % 2 == 0 ? R.color.button_background_3 : R.color.button_background_2);
    }

    /**
     * Fills the bottom panel and chooses which parts are visible from the service status. Only
     * RESERVED and STARTED change visibility. For any other status, only cost, distance and
     * duration are set. Apart from waiting_confirmation_container, visibility here is only ever
     * set to GONE, so calling this again after a status change does not bring hidden views back.
     */
    private void updateServiceOptions() {
        // The cost uses the default locale's grouping, so 12500 shows as $12,500 in an English
        // locale.
        serviceCostTextView.setText("$" + NumberFormat.getInstance().format(serviceManager.getService().getCost()));
        // Hour-based services hide the distance. Otherwise it is shown with at most two decimals,
        // so 3.456 becomes 3.46 Km in the default locale's format.
        if (serviceManager.getService().getHours() > 0) {
            serviceDistanceTextView.setVisibility(View.GONE);
        } else {
            serviceDistanceTextView.setText(new DecimalFormat("#.##").format(serviceManager.getService().getDistance()) + " Km.");
        }
        // getDuration is multiplied by 60, so it is treated as minutes and getDurationString
        // receives seconds; 25 becomes 1500. This matches calculateRoute, which stores seconds
        // divided by 60.
        serviceDurationTextView.setText(com.renneren.location.Route.getDurationString(serviceManager.getService().getDuration() * 60));

        // Pickup phase: the on-service buttons are hidden and the origin is shown. Of the three
        // checks below, the first match wins and none may apply. CENTRAL requests hide the details
        // and chat and relabel the start button. simpleRequest with a client does the same but
        // keeps the chat. A companyId of -1 swaps in the waiting-confirmation block and hides the
        // start, chat and map buttons.
        if (Service.Status.RESERVED.equals(serviceManager.getService().getStatus())) {
            onServiceButtonContainerView.setVisibility(View.GONE);
            originAddressTextView.setText(serviceManager.getService().getOriginAddress());
            if (Service.RequestType.CENTRAL.equals(serviceManager.getService().getRequestType())) {
                findViewById(R.id.service_details_container).setVisibility(View.GONE);
                chatButtonContainerView.setVisibility(View.GONE);
                serviceStartButton.setText("VALIDAR CÓDIGO");
            } else if (AppDefines.simpleRequest && serviceManager.getService().getClientId() > 0) {
                findViewById(R.id.service_details_container).setVisibility(View.GONE);
                serviceStartButton.setText("VALIDAR CÓDIGO");
            } else if(serviceManager.getService().getCompanyId() == -1){
                originAddressContainerView.setVisibility(View.GONE);
                findViewById(R.id.waiting_confirmation_container).setVisibility(View.VISIBLE);
                findViewById(R.id.service_start_button_container).setVisibility(View.GONE);
                chatButtonContainerView.setVisibility(View.GONE);
                mapButton.setVisibility(View.GONE);
            }
            // The destination is hidden for every reserved service. Without a client, the client
            // card and the call button are hidden too.
            destinationAddressContainerView.setVisibility(View.GONE);
            if (serviceManager.getClient() != null) {
                clientNameTextView.setText(serviceManager.getClient().getName());
                clientRatingBar.setRating(serviceManager.getClient().getRating());
            } else {
                clientContainerView.setVisibility(View.GONE);
                serviceCallButton.setVisibility(View.GONE);
            }
            serviceShareButton.setVisibility(View.GONE);

            // Chat history is fetched only when the service has a client id above 0. The callback
            // sets the service id on chatView again before loading the messages into it.
            if (serviceManager.getService().getClientId() > 0) {
                ChatManager.getChatMessages(serviceManager.getService().getId(), new ChatManager.ChatDownloadCallback() {
                    @Override
                    public void onChatsDownload(List<ChatMessage> chatMessageList) {
                        chatView.setServiceId(serviceManager.getService().getId());
                        chatView.loadChatMessages(chatMessageList);
                    }
                });
            }

            drActivity.uiManager.unlockScreen();
        } else if (Service.Status.STARTED.equals(serviceManager.getService().getStatus())) {
            destinationAddressTextView.setText(serviceManager.getService().getDestinationAddress());
            originAddressContainerView.setVisibility(View.GONE);
            originAddressTextView.setText(serviceManager.getService().getDestinationAddress());
            if (serviceManager.getClient() != null) {
                clientNameTextView.setText(serviceManager.getClient().getName());
                clientRatingBar.setRating(serviceManager.getClient().getRating());
            } else {
                clientContainerView.setVisibility(View.GONE);
            }
            waitingButtonContainerView.setVisibility(View.GONE);
            chatButtonContainerView.setVisibility(View.GONE);
            serviceStartButton.setVisibility(View.GONE);
            serviceCallButton.setVisibility(View.GONE);

            // The substatus restores an interrupted finish. FINISHING_BY_CLIENT shows the client's
            // early-finish prompt again with the stored partial cost. FINISHING_BY_DRIVER keeps
            // the screen locked with the waiting text. Any other substatus unlocks the screen.
            if (Service.SubStatus.FINISHING_BY_CLIENT.equals(serviceManager.getService().getSubStatus())) {
                onServiceFinishReceived(serviceManager.getService().getPartialCost());
                drActivity.uiManager.unlockScreen();
            } else if (Service.SubStatus.FINISHING_BY_DRIVER.equals(serviceManager.getService().getSubStatus())) {
                drActivity.uiManager.lockScreen(true);
                drActivity.uiManager.setLoadingText("Esperando confimación del cliente, por favor espera un momento...");
            } else {
                drActivity.uiManager.unlockScreen();
            }
        }

        // The client photo loads for every status except REQUESTED when a client exists, with
        // nofoto_2 as the fallback. onPreLoad fades the spinner and the image to alpha 0 over 300
        // ms and runs the task handed in by ImageViews only after the image fade ends. onPostLoad
        // fades the image back to 1.
        if (!Service.Status.REQUESTED.equals(serviceManager.getService().getStatus()) && serviceManager.getClient() != null)
            ImageViews.loadDrawable(clientPhotoImageView, serviceManager.getClient().getPhoto(), R.drawable.nofoto_2, new ImageViews.LoadingImageDelegate() {
                @Override
                public void onPreLoad(final ImageView imageView, final Interfaces.TaskNoParamNoReturn task) {
                    drActivity.uiManager.alpha(clientPhotoProgressBar, 300, 0, null);
                    drActivity.uiManager.alpha(imageView, 300, 0, new UIManager.UIManagerAnimationDelegate() {
                        @Override
                        public void onAnimationFinished(boolean finished) {
                            if (task != null)
                                task.run();
                        }
                    });
                }

                @Override
                public void onPostLoad(ImageView imageView) {
                    drActivity.uiManager.alpha(imageView, 300, 1, null);
                }
            });
    }

    /**
     * One listener serves every button in the view, and the view id selects the action.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.chat_button:
                    openChat();
                    break;
                case R.id.show_full_route_button:
                    if (!showingFullRoute)
                        showFullRoute();
                    break;
                // Opens external navigation: to the service origin while RESERVED, otherwise to
                // the last route's destination, which needs at least one route. A latitude or
                // longitude of exactly 0 counts as unset, and then nothing opens. Locale.ENGLISH
                // keeps a decimal point in %f whatever the device locale, so 1.5 and -2.25 format
                // as 1.500000,-2.250000.
                case R.id.map_button:
                    double latitude;
                    double longitude;
                    if (Service.Status.RESERVED.equals(serviceManager.getService().getStatus())) {
                        latitude = serviceManager.getService().getOriginLatitude();
                        longitude = serviceManager.getService().getOriginLongitude();
                    } else {
                        Route route = serviceManager.getRoutes().get(serviceManager.getRoutes().size() - 1);
                        latitude = route.getDestinationLatitude();
                        longitude = route.getDestinationLongitude();
                    }
                    if (latitude != 0 && longitude != 0) {
                        String url = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f", latitude, longitude);
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                        drActivity.startActivity(intent);
                    }
                    break;
                case R.id.service_cancel_button:
                    // For example, taps at 10000 and 11500 differ by 1500, so the second is
                    // dropped. The time is stored before the chooser opens, so the window always
                    // counts from the last accepted tap.
                    long t = new Date().getTime();
                    // ignore repeated taps within two seconds
                    if (t - cancelButtonPressedTime > 2000) {
                        cancelButtonPressedTime = t;

                        // The chooser is placed in cancellation_chooser_container, and
                        // serviceManager.cancel runs only after the driver picks a reason.
                        new CancellationReasonChooserView(drActivity, (ViewGroup) findViewById(R.id.cancellation_chooser_container), OnServiceView.this, CancellationReasonChooserView.Type.DRIVER, new CancellationReasonChooserView.CancellationReasonChooserCompletion() {
                            @Override
                            public void completion(Service.CancellationReason reason) {
                                serviceManager.cancel(reason);
                            }
                        }).show(false, null);
                    }
                    break;
                // Requires the CALL_PHONE permission; without it an alert is shown and the method
                // returns before the call starts. The intent is built first, so a missing client
                // throws inside the try and shows the generic call error.
                case R.id.service_call_button:
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + serviceManager.getClient().getPhone()));
                        if (ActivityCompat.checkSelfPermission(drActivity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            drActivity.uiManager.showAlert("Error", "No se han otorgado los permisos suficientes para realizar esta llamada.");
                            return;
                        }
                        drActivity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        drActivity.uiManager.showAlert("Error", "Lo sentimos, ha ocurrido un error al llamar");
                    }
                    break;
                // Builds a plain-text message with the driver's name, the taxi plate, a tracking
                // link made from SERVICE_ROUTE_URL plus the service id, and the user app link. It
                // is then handed to any app that handles ACTION_SEND.
                case R.id.service_share_button:
                    String msg = "El conductor " + serviceManager.getDriver().getName() + " se encuentra en servicio a bordo de un vehículo de placa " + serviceManager.getTaxi().getPlate() + ".\n\n" + "Sigue su recorrido en " + AppDefines.SERVICE_ROUTE_URL + serviceManager.getService().getId() + "\n\n" + "Descarga " + AppDefines.company.getUserAppName() + " en " + AppDefines.getUserAppUrl();
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    shareIntent.setType("text/plain");
                    drActivity.startActivity(shareIntent);
                    break;
                case R.id.service_start_button:
                    validateCode();
                    break;
                // CENTRAL requests and services with a client id above 0 go straight to
                // finishService(). All other services are priced here: hour-based ones cannot be
                // finished from this button, and the rest need location enabled and a current fix.
                case R.id.service_finish_button:
                    if (!Service.RequestType.CENTRAL.equals(serviceManager.getService().getRequestType()) && serviceManager.getService().getClientId() <= 0) {
                        if (serviceManager.getService().getHours() <= 0) {
                            if (DRActivity.location.isProviderEnabled()) {
                                final LatLng currentLocation = DRActivity.location.getCurrentLocation();
                                if (currentLocation != null) {
                                    Route route = serviceManager.getRoutes().get(serviceManager.getRoutes().size() - 1);
                                    // Compares the current fix with the last route's destination.
                                    // A distance of at most 100 finishes at the service's stored
                                    // cost. Anything farther recomputes the fare for the ride so
                                    // far and asks for confirmation. For example, 80 finishes at
                                    // once, while 250 locks the screen, runs calculateRoute and
                                    // shows the recomputed cost.
                                    double distance = new Sphere(6371000).getDistance(currentLocation.latitude, currentLocation.longitude, route.getDestinationLatitude(), route.getDestinationLongitude());
                                    if (distance <= 100) {
                                        Rate rate = new Rate();
                                        rate.setCost(serviceManager.getService().getCost());
                                        // completed is false here, so a status 1 reply stores the
                                        // partial cost and sets the waiting text instead of
                                        // leaving this view.
                                        finishService(false, rate);
                                    } else {
                                        // The screen stays locked while the route is computed, and
                                        // the callback unlocks it before showing the confirmation.
                                        drActivity.uiManager.lockScreen(true);
                                        calculateRoute(currentLocation, new RateGenerateCompletion() {
                                            @Override
                                            public void rate(final Rate rate) {
                                                drActivity.uiManager.unlockScreen();
                                                drActivity.uiManager.showAlert("Finalización anticipada", "Hasta el momento, el costo del servicio es de $" + NumberFormat.getInstance().format(rate.getCost()) + ".\n\n¿Deseas finalizarlo ahora?", "Si, finalizar", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finishService(false, rate);
                                                    }
                                                }, "No", null);
                                            }
                                        });
                                    }
                                } else {
                                    drActivity.uiManager.showAlert("Error", "No ha sido posible obtener tu ubicación actual, Inténtalo nuevamente.");
                                }
                            } else {
                                drActivity.uiManager.showAlert("GPS desactivado", "Para finalizar el servicio, es necesario conocer tu ubicación actual.\n\nPor favor activa el servicio de localización", "Configuración", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        drActivity.startActivity(myIntent);
                                    }
                                }, "Cancelar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                            }
                        } else {
                            drActivity.uiManager.showAlert("Error", "Contrataste un servicio por horas, no es posible finalizarlo.");
                        }
                    } else {
                        finishService();
                    }
                    break;
            }
        }
    };

    /**
     * Callback through which calculateRoute hands the recomputed Rate back to the finish button's
     * confirmation alert.
     */
    private interface RateGenerateCompletion {
        void rate(Rate rate);
    }

    /**
     * Shows a dialog asking for the service's verification code. A match dismisses the dialog and
     * then either finishes the service at once or starts it. A mismatch shows the error block,
     * which stays until the text changes.
     */
    private void validateCode() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(drActivity);
        View dialogView = drActivity.getLayoutInflater().inflate(R.layout.view_service_start_dialog, null);
        dialogBuilder.setView(dialogView);

        // This local hides the static alertDialog field, and the click handler below closes over
        // this local.
        final AlertDialog alertDialog = dialogBuilder.create();

        final EditText editText = (EditText) dialogView.findViewById(R.id.verification_code_edit_text);
        final View errorContainerView = dialogView.findViewById(R.id.error_container);
        Button backButton = (Button) dialogView.findViewById(R.id.back_button);
        Button acceptButton = (Button) dialogView.findViewById(R.id.accept_button);

        // Any edit hides a visible error, so the error only ever refers to the last submission.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (errorContainerView.getVisibility() == View.VISIBLE)
                    errorContainerView.setVisibility(View.GONE);
            }
        });

        View.OnClickListener verificationOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.back_button:
                        alertDialog.dismiss();
                        break;
                    case R.id.accept_button:
                        // "0042" parses to 42. Text that cannot be parsed throws, the trace is
                        // printed and code stays 0, so it then matches only when the expected code
                        // is 0.
                        int code = 0;
                        try {
                            code = Integer.parseInt(editText.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (code == serviceManager.getService().getVerificationCode()) {
                            alertDialog.dismiss();
                            // These are the same conditions under which updateServiceOptions
                            // relabels the start button, so for those services a valid code
                            // finishes the service rather than starting it.
                            if (Service.RequestType.CENTRAL.equals(serviceManager.getService().getRequestType()) || (AppDefines.simpleRequest && serviceManager.getService().getClientId() > 0)) {
                                finishService();
                            } else {
                                serviceManager.start();
                            }
                        } else {
                            errorContainerView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        };

        backButton.setOnClickListener(verificationOnClickListener);
        acceptButton.setOnClickListener(verificationOnClickListener);

        alertDialog.show();

        // The keyboard request is posted 200 ms after show so the dialog's window is up before
        // showSoftInput is asked to act on the focused field.
        editText.requestFocus();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) drActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    /**
     * Sends the finish with rate's cost, or with the service's own cost when rate is null.
     * completed is true only when the driver accepts the client's early-finish request, and false
     * for a finish started from the finish button.
     */
    private void finishService(final boolean completed, final Rate rate) {
        serviceManager.finish(completed, rate == null ? serviceManager.getService().getCost() : rate.getCost(), new ApiCompletion.ServiceManagerSimpleCompletion() {
            @Override
            public void completion(int status) {
                // Status 1 with completed reads the saved taxi. With a client it shows InquiryView
                // and sets ON_INQUIRY, otherwise StatusView with FREE. It then clears the
                // substatus, saves the taxi back and shows the amount to charge.
                switch (status) {
                    case 1:
                        if (completed) {
                            Taxi taxi = Preferences.getObject(drActivity, Taxi.class, "taxi");
                            if (serviceManager.getService().getClientId() > 0) {
                                drActivity.showView(new InquiryView(drActivity, DRActivity.view, serviceManager.getService()), false, false, null);
                                taxi.setStatus(Taxi.Status.ON_INQUIRY);
                            } else {
                                taxi.setStatus(Taxi.Status.FREE);
                                drActivity.showView(new StatusView(drActivity, DRActivity.view), false, false, null);
                            }

                            serviceManager.getService().setSubStatus(null);

                            Preferences.saveObject(drActivity, "taxi", taxi);

                            drActivity.uiManager.showAlert("Finalizado", "El valor a cobrar es $" + NumberFormat.getInstance().format(serviceManager.getService().getCost()));
                        } else {
                            serviceManager.getService().setPartialCost(rate.getCost());

                            drActivity.uiManager.setLoadingText("Esperando confimación del cliente, por favor espera un momento...");
                        }
                        break;
                    // Status 2 returns to StatusView with the third showView argument set to true.
                    case 2:
                        drActivity.showView(new StatusView(drActivity, DRActivity.view), false, true, null);
                        break;
                    // Any other status unlocks the screen and offers a retry that repeats the call
                    // with the same completed flag and rate.
                    default:
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud, intentalo nuevamente.", "Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishService(completed, rate);
                            }
                        }, "Cancelar", null);
                        break;
                }
            }
        });
    }

    /**
     * Finishes without sending a cost; it is used after code validation and for CENTRAL or client
     * services from the finish button. On status 1, a client with simpleRequest off leads to
     * InquiryView and ON_INQUIRY. Otherwise it leads to StatusView and FREE, and a client under
     * simpleRequest gets the Validado alert instead of the amount.
     */
    private void finishService() {
        serviceManager.finish(new ApiCompletion.ServiceManagerSimpleCompletion() {
            @Override
            public void completion(int status) {
                switch (status) {
                    case 1:
                        Taxi taxi = Preferences.getObject(drActivity, Taxi.class, "taxi");
                        if (serviceManager.getService().getClientId() > 0 && !AppDefines.simpleRequest) {
                            drActivity.showView(new InquiryView(drActivity, DRActivity.view, serviceManager.getService()), false, false, null);
                            taxi.setStatus(Taxi.Status.ON_INQUIRY);
                            drActivity.uiManager.showAlert("Finalizado", "El valor a cobrar es $" + NumberFormat.getInstance().format(serviceManager.getService().getCost()));
                        } else {
                            taxi.setStatus(Taxi.Status.FREE);
                            drActivity.showView(new StatusView(drActivity, DRActivity.view), false, false, null);
                            if (serviceManager.getService().getClientId() <= 0)
                                drActivity.uiManager.showAlert("Finalizado", "El valor a cobrar es $" + NumberFormat.getInstance().format(serviceManager.getService().getCost()));
                            else
                                drActivity.uiManager.showAlert("Validado", "Deberás aplicar la tarifa mediante el método asignado por la empresa.");
                        }
                        // Both branches clear the substatus and save the updated taxi back to
                        // Preferences under taxi.
                        serviceManager.getService().setSubStatus(null);

                        Preferences.saveObject(drActivity, "taxi", taxi);
                        break;
                    // Status 2 and the retry path behave as in the priced finishService.
                    case 2:
                        drActivity.showView(new StatusView(drActivity, DRActivity.view), false, true, null);
                        break;
                    default:
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud, intentalo nuevamente.", "Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishService();
                            }
                        }, "Cancelar", null);
                        break;
                }
            }
        });
    }

    /**
     * Runs when the driver declines the client's early finish. Status 4 clears the finishing
     * substatus and unlocks the screen so the ride continues. Status 5 returns to StatusView. Any
     * other status offers a retry.
     */
    private void notFinishService() {
        serviceManager.notFinish(new ApiCompletion.ServiceManagerSimpleCompletion() {
            @Override
            public void completion(int status) {
                switch (status) {
                    case 4:
                        serviceManager.getService().setSubStatus(null);
                        drActivity.uiManager.unlockScreen();
                        break;
                    case 5:
                        drActivity.showView(new StatusView(drActivity, DRActivity.view), false, true, null);
                        break;
                    default:
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud, intentalo nuevamente.", "Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notFinishService();
                            }
                        }, "Cancelar", null);
                        break;
                }
            }
        });
    }

    /**
     * Recomputes the fare for a ride that ends early. It copies the routes, drops the last leg and
     * asks routeManager for a route from that leg's origin to the current location. For example,
     * legs [A→B, B→C] with the driver at X become [A→B, B→X]. Working on a copy leaves
     * serviceManager's list untouched, and if no route comes back the rate is computed from the
     * remaining legs only.
     */
    private void calculateRoute(LatLng currentLocation, final RateGenerateCompletion completion) {
        final List<Route> routes = new ArrayList<>();
        routes.addAll(serviceManager.getRoutes());

        Route route = routes.get(routes.size() - 1);
        LatLng originLatLng = new LatLng(route.getOriginLatitude(), route.getOriginLongitude());
        routes.remove(routes.size() - 1);
        routeManager.calculateRoute(originLatLng, currentLocation, true, false, 0, new RouteManager.RouteCompletion() {
            @Override
            public void onRoutesGenerated(com.renneren.location.Route locationRoute) {
                if (locationRoute != null) {
                    Route r = new Route();
                    r.setOriginAddress(locationRoute.getOriginAddress());
                    r.setDestinationAddress(locationRoute.getDestinationAddress());
                    r.setOriginLatitude(locationRoute.getOriginCoordinate().latitude);
                    r.setOriginLongitude(locationRoute.getOriginCoordinate().longitude);
                    r.setDestinationLatitude(locationRoute.getDestinationCoordinate().latitude);
                    r.setDestinationLongitude(locationRoute.getDestinationCoordinate().longitude);
                    r.setDistance((float) locationRoute.getTotalDistanceInKilometers());
                    // The duration is stored in minutes, which matches the multiplication by 60 in
                    // updateServiceOptions.
                    r.setDuration(locationRoute.getTotalDurationInSeconds() / 60);
                    r.setSteps(locationRoute.getSteps());
                    routes.add(r);
                }
                calculateRate(routes, completion);
            }
        });
    }

    /**
     * Prices the legs using the server time, the taxi's premium flag and the service's
     * door-to-door flag, then hands the Rate to the caller synchronously.
     */
    private void calculateRate(List<Route> routes, RateGenerateCompletion completion) {
        Rate rate = RateManager.calculateRate(routes, DRActivity.getServerTime(), serviceManager.getTaxi().isPremium(), serviceManager.getService().isDoorToDoor());
        completion.rate(rate);
    }

    //region Animations
    private void showFullRoute() {
        // centered is cleared so that location fixes stop moving the camera while the full route
        // is framed.
        centered = false;
        showingFullRoute = true;
        showFullRouteButton.setVisibility(View.GONE);
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        // originMapMarker must already be set because it is always included. The destination and
        // taxi are added only when present and not at (0,0), which is treated as unset.
        b.include(originMapMarker.getPosition());
        if (destinationMapMarker != null && !new LatLng(0, 0).equals(destinationMapMarker.getPosition()))
            b.include(destinationMapMarker.getPosition());
        if (taxiMapMarker != null && !new LatLng(0, 0).equals(taxiMapMarker.getPosition()))
            b.include(taxiMapMarker.getPosition());
        LatLngBounds bounds = b.build();
        try {
            // The 100 px padding keeps markers away from the map edges. newLatLngBounds throws if
            // the map has not been laid out yet, so the move is wrapped in a try, and a failure is
            // only printed.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
            mapManager.getMap().animateCamera(cu, 300, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Chat
    private void openChat() {
        // Clears any chat push notification and shows chatView over this view, scrolling to the
        // newest message once it is shown. It then resets the unread count, so the badge hides.
        PushNotification.cancelNotification(drActivity, MessagingService.CHAT_MESSAGE);
        drActivity.showViewOver(chatView, true, false, new Interfaces.TaskNoParamNoReturn() {
            @Override
            public void run() {
                chatView.scrollDown();
            }
        });
        chatView.resetUnreadMessagesCount();
        setChatBadgeNumber(chatView.getUnreadMessagesCount());
    }

    /**
     * With openChat set, the chat opens first, which resets the count. Otherwise the unread count
     * goes up by one. didReceiveChatMessage gets the inverse of openChat, and the badge then shows
     * the new count, so two unseen messages pick m2.
     */
    public void onChatMessageReceived(ChatMessage message, boolean openChat) {
        if (openChat)
            openChat();
        else
            chatView.addUnreadMessageCount();
        chatView.didReceiveChatMessage(message, !openChat);
        setChatBadgeNumber(chatView.getUnreadMessagesCount());
    }

    /**
     * A count of 0 hides the badge. Counts 1 to 9 pick m1 to m9, anything above 9 picks mm9, and
     * negative values fall through to mm. Any non-zero count makes the badge visible.
     */
    private void setChatBadgeNumber(int number) {

        Log.e("gettingintent3", number + "");
        if (number == 0) {
            chatBadgeImageView.setVisibility(View.GONE);
        } else {
            if (number == 1) {
                Log.e("gettingintent4", number + "");
                chatBadgeImageView.setImageResource(R.drawable.m1);
            } else if (number == 2) {
                chatBadgeImageView.setImageResource(R.drawable.m2);
            } else if (number == 3) {
                chatBadgeImageView.setImageResource(R.drawable.m3);
            } else if (number == 4) {
                chatBadgeImageView.setImageResource(R.drawable.m4);
            } else if (number == 5) {
                chatBadgeImageView.setImageResource(R.drawable.m5);
            } else if (number == 6) {
                chatBadgeImageView.setImageResource(R.drawable.m6);
            }else if (number == 7) {
                chatBadgeImageView.setImageResource(R.drawable.m7);
            }else if (number == 8) {
                chatBadgeImageView.setImageResource(R.drawable.m8);
            } else if (number == 9) {
                chatBadgeImageView.setImageResource(R.drawable.m9);
            } else if (number > 9) {
                chatBadgeImageView.setImageResource(R.drawable.mm9);
            }else{
                chatBadgeImageView.setImageResource(R.drawable.mm);
            }
            Log.e("gettingintent5", number + "");
            chatBadgeImageView.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    public void onServiceFinishReceived(final int cost) {
        // The substatus is set before the prompt, matching the state that updateServiceOptions
        // uses to show this prompt again. Yes sets the service cost to the client's figure and
        // finishes with completed true, and No calls notFinishService.
        serviceManager.getService().setSubStatus(Service.SubStatus.FINISHING_BY_CLIENT);
        drActivity.uiManager.showAlert("Finalización anticipada", "El cliente desea finalizar el servicio.\n\nHasta el momento, el costo es de $" + NumberFormat.getInstance().format(cost) + ".\n\n¿Deseas finalizarlo ahora?", "Si, finalizar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                serviceManager.getService().setCost(cost);
                Rate rate = new Rate();
                rate.setCost(cost);
                finishService(true, rate);
            }
        }, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notFinishService();
            }
        });
    }

    /**
     * Asks once per started service for the passenger count. Any dialog held in the static field
     * is dismissed first. The id of the last service answered is kept under
     * numberOfPassengersServiceId, and the dialog appears only while the service is STARTED and
     * its id differs from that value.
     */
    private void showNumberOfPassengersDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        String serviceId = Preferences.getValue(drActivity, "numberOfPassengersServiceId");

        if (Service.Status.STARTED.equals(serviceManager.getService().getStatus()) && !("" + serviceManager.getService().getId()).equals(serviceId)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(drActivity);
            View dialogView = drActivity.getLayoutInflater().inflate(R.layout.view_service_number_of_passengers_dialog, null);
            dialogBuilder.setView(dialogView);

            alertDialog = dialogBuilder.create();
            // It cannot be cancelled, and it has no back button, so the driver must enter a valid
            // value to close it.
            alertDialog.setCancelable(false);

            final EditText editText = (EditText) dialogView.findViewById(R.id.number_edit_text);
            final View errorContainerView = dialogView.findViewById(R.id.error_container);

            Button acceptButton = (Button) dialogView.findViewById(R.id.accept_button);

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (errorContainerView.getVisibility() == View.VISIBLE)
                        errorContainerView.setVisibility(View.GONE);
                }
            });

            View.OnClickListener verificationOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.accept_button:
                            try {
                                int number = Integer.parseInt(editText.getText().toString());
                                // Accepts 1 to 9 only: 4 passes, while 0, 12 or text shows the
                                // error block.
                                if (number > 0 && number < 10) {
                                    // The dialog is closed before the request is sent. Status 0
                                    // reopens it through a fresh call, because no id was saved.
                                    // Any other status unlocks the screen and records this service
                                    // id so the dialog is not shown again.
                                    alertDialog.dismiss();
                                    alertDialog = null;
                                    serviceManager.saveNumberOfPassengers(number, new ApiCompletion.ServiceManagerSimpleCompletion() {
                                        @Override
                                        public void completion(int status) {
                                            if (status == 0)
                                                showNumberOfPassengersDialog();
                                            else {
                                                drActivity.uiManager.unlockScreen();
                                                try {
                                                    Preferences.saveValue(drActivity, "numberOfPassengersServiceId", "" + serviceManager.getService().getId());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                } else
                                    errorContainerView.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorContainerView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
            };

            acceptButton.setOnClickListener(verificationOnClickListener);

            alertDialog.show();

            editText.requestFocus();
            // The keyboard request is posted 200 ms after show, as in validateCode, so the
            // dialog's window exists before showSoftInput runs.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager) drActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);

        }
    }
}
