/*
 * Runs the driver's screen for one active taxi service. It shows a map with taxi and client
 * markers, swaps the bottom cards as the service moves from reserved to started, and sends cancel,
 * start and complete requests through ServiceManager. The screen shares state with the rest of the
 * app through the static MainActivity.service and MainActivity.taxi, and Preferences saves both
 * after every change. When a service ends or disappears, most paths set the service to null, set
 * the taxi to FREE and show StatusView. The constructor builds the ServiceManager, viewWillLoad
 * sets up the map, markers and a 10-second status poller, viewDidLoad picks the card from the
 * service status, and viewDidUnload stops the timers and the location listener.
 */
package com.renneren.taxi.ui.view.map;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.renneren.data.api.service.ApiCompletion;
import com.renneren.entity.ChatMessage;
import com.renneren.entity.Rate;
import com.renneren.entity.Service;
import com.renneren.location.Coordinate;
import com.renneren.location.Route;
import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.taxi.MainActivity;
import com.renneren.taxi.R;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.firebase.MessagingService;
import com.renneren.taxi.ui.view.Inquiry.InquiryView;
import com.renneren.taxi.ui.view.status.ServiceManager;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;
import com.renneren.ui.view.ChatManager;
import com.renneren.ui.view.ChatView;
import com.renneren.ui.view.DRView;
import com.renneren.ui.view.manager.RateManager;
import com.renneren.ui.view.manager.RouteManager;
import com.renneren.util.JSONSerializer;
import com.renneren.util.PushNotification;
import com.renneren.util.Sphere;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the map camera listener (which does nothing), as the location listener registered on
 * MainActivity.location, and as the click handler for the navigate, share, cancel and finish
 * buttons.
 */
public class MapView extends DRView implements GoogleMap.OnCameraChangeListener, LocationListener, View.OnClickListener {

    /**
     * The hosted map widget. init forwards onCreate and onResume to it; viewDidUnload sets it to
     * null.
     */
    private com.google.android.gms.maps.MapView mapView;
    private GoogleMap map;
    private FloatingActionButton navigateButton;
    private Button shareButton;
    private OnServiceCardView onServiceCardView;
    private ServiceInfoCardView serviceInfoCardView;
    private ViewGroup serviceInfoCardViewContainer;
    private ViewGroup chatContainer;
    private StartServiceCardView startServiceCardView;
    /**
     * Drives the 15-second countdown on the share button after an arrival notice. It is cancelled
     * when the on-service card appears and when the view unloads.
     */
    private Timer arrivalButtonTimer;

    /**
     * Placed once at the service origin, and only when both origin coordinates are non-zero. Its
     * position is the target of the first taxi-to-client route and is handed to OnServiceCardView.
     */
    private Marker userMarker;
    /**
     * Created on the first usable fix and animated to each later one by addMarker, which returns
     * the marker that must be stored back here.
     */
    private Marker taxiMarker;
    /**
     * Null means no poller is running. startServiceStatusTimer checks it, so repeated calls never
     * stack timers.
     */
    private Timer serviceStatusTimer;
    /**
     * Non-null while the cancel card is shown. The cancel button reads it to decide whether a tap
     * opens the card or confirms the cancellation.
     */
    private CancelServiceCardView cancelServiceCardView;
    private Button finishServiceButton;
    private View finishServiceButtonContainer;
    /**
     * Draws and calculates routes on this map. It is created at the end of init and used only by
     * calculateRoute.
     */
    private RouteManager routeManager;
    /**
     * True until the first fix with both markers asks for the taxi-to-client route.
     */
    private boolean firstShowingLocation = true;
    /**
     * The taxi-to-client route whose polyline is on the map. It is removed before a new one
     * replaces it, so only one is drawn.
     */
    private com.renneren.location.Route currentRoute;
    private ChatView chatView;
    /**
     * Found inside the service info card's layout and set to null when that card hides. While it
     * is null, setChatBadgeNumber's calls throw and are caught.
     */
    private ImageView badgeNumberImageView;

    /**
     * Switches the window to adjust-resize so the layout shrinks above the soft keyboard instead
     * of being covered by it. It also builds the ServiceManager that the cancel and finish buttons
     * rely on, from the given service and routes and the global taxi and driver.
     */
    public MapView(DRActivity drActivity, ViewGroup parentView, Service service, List<com.renneren.entity.Route> routes) {
        super(drActivity, parentView, R.layout.view_map);
        drActivity.unlockOrientationMode();
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        serviceManager = new ServiceManager(drActivity, service, MainActivity.taxi, MainActivity.driver, routes);
    }

    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();
        // Runs after the superclass step, so the inflated layout in view is ready for the lookups
        // in init.
        init();
    }

    /**
     * Wires the buttons, creates the map and its markers, and starts the background work. The map
     * must exist before addMarker and showLocation run, because both draw on it.
     */
    private void init() {

        shareButton = (Button) view.findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);

        navigateButton = (FloatingActionButton) view.findViewById(R.id.navigate_button);
        navigateButton.setOnClickListener(this);

        finishServiceButtonContainer = findViewById(R.id.finish_service_button_container);

        finishServiceButton = (Button) findViewById(R.id.finish_service_button);
        finishServiceButton.setOnClickListener(this);

        // The map widget is looked up in parentView rather than in this view's own layout.
        mapView = (com.google.android.gms.maps.MapView) parentView.findViewById(R.id.map_view);
        mapView.onCreate(drActivity.bundle);
        map = mapView.getMap();
        // Initializes the Maps SDK so that factories such as BitmapDescriptorFactory, used by
        // addMarker below, are ready.
        MapsInitializer.initialize(drActivity);
        // The bottom padding keeps the camera target and markers above the cards that overlay the
        // bottom of the map. It is 230 dp when rotated 90 or 270 degrees and 120 dp otherwise. The
        // map takes padding in pixels, so the other sides are 16 px.
        if ((drActivity.getRotation() == Surface.ROTATION_90) || (drActivity.getRotation() == Surface.ROTATION_270)) {
            // For example, at a density of 2.0 the 230 dp bottom padding becomes 460 px.
            map.setPadding(16, 16, 16, pxFromDp(drActivity, 230));
        } else {
            map.setPadding(16, 16, 16, pxFromDp(drActivity, 120));
        }
        map.setOnCameraChangeListener(this);

        map.getUiSettings().setCompassEnabled(true);
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);

        // If the location provider is off, shows an alert whose button opens the system location
        // settings. Otherwise it clears firstShowingLocation, which stops onLocationChanged from
        // making its one automatic taxi-to-client route request. Returning false keeps the map's
        // default behaviour of moving the camera to the device location.
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                if (!MainActivity.location.isProviderEnabled()) {
                    drActivity.uiManager.showAlert("Error", "Servicio de ubicación desactivado", "Activar",
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            drActivity.startActivity(intent);

                        }
                    });


                }
                else  {
                    firstShowingLocation = false;
                }
                return false;
            }
        });


        // Registers this view for location updates; viewDidUnload unregisters it. A stored
        // coordinate is used to seed the taxi marker at once, and a zero latitude or longitude
        // counts as no fix.
        if (MainActivity.location != null) {
            Log.e("onLocationChanged", "MainActivity.location: " + MainActivity.location);
            MainActivity.location.setLocationListener(this);
            Coordinate coordinate = MainActivity.location.getLocation();
            if (coordinate != null && coordinate.getLatitude() != 0.0 && coordinate.getLongitude() != 0.0) {
                Location location = new Location("");
                location.setLatitude(coordinate.getLatitude());
                location.setLongitude(coordinate.getLongitude());
                taxiMarker = addMarker(location, taxiMarker, R.drawable.punterocarro);
                if (firstShowingLocation) {
                    showLocation(location);
                }
            }
        }

        // The client marker goes at the pickup point only when a service exists and neither origin
        // coordinate is zero.
        if (MainActivity.service != null && (MainActivity.service.getOriginLatitude() != 0 && MainActivity.service.getOriginLongitude() != 0)) {
            Location location = new Location("");
            location.setLatitude(MainActivity.service.getOriginLatitude());
            location.setLongitude(MainActivity.service.getOriginLongitude());
            userMarker = addMarker(location, userMarker, R.drawable.punterousuario);
        }

        // The same button cancels before the ride and completes it after the start, depending on
        // which card is showing; see onClick.
        view.findViewById(R.id.cancel_service_button).setOnClickListener(this);

        // Forwards resume to the map widget, after onCreate, so it starts drawing.
        mapView.onResume();

        MessagingService.startLocationTimer(drActivity);
        // The first status poll runs 10 seconds after this call.
        startServiceStatusTimer();
        routeManager = new RouteManager(drActivity, map);

        drActivity.uiManager.unlockScreen();
    }

    /**
     * Chooses the card from the service status: a reserved service gets the info card and chat,
     * and a started one gets the on-service card. Any other status drops the service as
     * unavailable. MainActivity.service must be non-null here, because getStatus is called on it
     * directly.
     */
    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

            serviceInfoCardViewContainer = (ViewGroup) view.findViewById(R.id.service_info_card_view_container);
            chatContainer = (ViewGroup) view.findViewById(R.id.chat_container);


        // The listener removes itself first, so it runs once, after the first layout, when the
        // view's width is known. Moving the chat container to x = width parks it just off the
        // right edge. Elsewhere the class treats x == 0 as "chat open".
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                view.getHeight();
                chatContainer.setX(view.getWidth());
                Log.e("getViewTreeObserver","1"+view.getWidth());
                Log.e("getViewTreeObserver","2"+chatContainer.getX());

            }
        });


        if (MainActivity.service.getStatus().equals(Service.Status.RESERVED)) {
            showServiceInfoCardView();
            // The chat exists only for a reserved service. Its editor stays unfocusable until
            // chatOperator.open, and earlier messages are loaded asynchronously into it.
            chatView = new ChatView(drActivity, chatContainer, chatOperator, ChatMessage.From.DRIVER);
            chatView.setServiceId(MainActivity.service.getId());
            chatView.setMessageEditTextFocusable(false);

            chatView.showNoAnimation();
            ChatManager.getChatMessages(MainActivity.service.getId(), new ChatManager.ChatDownloadCallback() {
                @Override
                public void onChatsDownload(List<ChatMessage> chatMessages) {
                    chatView.loadChatMessages(chatMessages);
                }
            });

        } else if (MainActivity.service.getStatus().equals(Service.Status.STARTED)) {
            showOnServiceCardView();
            // With no destination (both coordinates zero) there is nothing to navigate to, so the
            // navigate button is hidden.
            if (MainActivity.service.getDestinationLatitude() == 0 && MainActivity.service.getDestinationLongitude() == 0) {

                navigateButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // Any other status means the service can no longer run: both globals are reset and
            // saved, and the driver goes back to the status screen with an alert.
            MainActivity.service = null;
            Preferences.saveObject(drActivity, "service", MainActivity.service);
            MainActivity.taxi.setStatus(Taxi.Status.FREE);
            Preferences.saveObject(drActivity, "taxi", MainActivity.taxi);
            drActivity.showView(new StatusView(drActivity, DRActivity.view), true, false, null);
            drActivity.uiManager.showAlert("No disponible", "Lo sentimos, el servicio seleccionado ya no se encuentra disponible o ha sido cancelado por el usuario.");

        }
    }

    /**
     * This detaches the location listener, drops the map references and stops the status poller
     * and any arrival countdown. Any exception here is caught and printed, so unloading still
     * completes.
     */
    @Override
    protected void viewDidUnload() {
        super.viewDidUnload();
        try {
            if (arrivalButtonTimer != null) {
                arrivalButtonTimer.cancel();
            }
            if (MainActivity.location != null) {
                MainActivity.location.setLocationListener(null);
            }
            map = null;
            mapView = null;
            stopServiceStatusTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Navigates to the pickup point while the taxi is ON_THE_WAY and to the destination
            // otherwise.
            case R.id.navigate_button: {

                double lat;
                double lng;
                String google = "http://maps.google.com/maps?daddr=%f,%f";
                if (MainActivity.taxi.getStatus().equals(Taxi.Status.ON_THE_WAY)) {
                    lat = MainActivity.service.getOriginLatitude();
                    lng = MainActivity.service.getOriginLongitude();
                } else {
                    lat = MainActivity.service.getDestinationLatitude();
                    lng = MainActivity.service.getDestinationLongitude();
                }
                System.out.print(lat + " - " + lng);

                // Locale.ENGLISH forces a dot decimal separator so the URL stays parseable, and %f
                // gives six decimals. For example, lat 4.5 and lng -74.25 become
                // daddr=4.500000,-74.250000.
                String ruta = String.format(Locale.ENGLISH,google, lat, lng);
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(ruta)
                );
                drActivity.startActivity(intent);

            }
            break;
            // Checked in this order: with the info or start card showing and no cancel card, the
            // tap swaps in the cancel card. With the cancel card showing, it sends the chosen
            // reason. Otherwise, once the on-service card is showing, the button reads "Terminar
            // Servicio" and completes the service.
            case R.id.cancel_service_button: {

                if (serviceInfoCardView != null && cancelServiceCardView == null) {
                    hideServiceInfoCardView();
                    showCancelServiceCardView();
                } else if (startServiceCardView != null && cancelServiceCardView == null) {
                    hideStartServiceCardView();
                    showCancelServiceCardView();
                } else if (cancelServiceCardView != null) {

                    // The screen stays locked while the request is in flight; the completion
                    // unlocks it in every case.
                    drActivity.uiManager.lockScreen(true);
                    Log.i("cancelServiceCardView", "reason: " + cancelServiceCardView.getCancellationReason());
                    serviceManager.cancel(cancelServiceCardView.getCancellationReason(), new ApiCompletion.ServiceManagerSimpleCompletion() {
                        @Override
                        public void completion(int error) {
                            drActivity.uiManager.unlockScreen();
                            // Only status 1 is a cancellation; any other keeps the service. The
                            // global state is cleared only if it still holds the service that
                            // was cancelled. A late answer for an earlier service therefore cannot
                            // reset a newer one.
                            if (error != 1) {
                                drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud, intentalo nuevamente.");
                            } else if (MainActivity.service != null && MainActivity.service.getId() == serviceManager.getService().getId()) {
                                MainActivity.service = null;
                                Preferences.saveObject(drActivity, "service", MainActivity.service);
                                MainActivity.taxi.setStatus(Taxi.Status.FREE);
                                Preferences.saveObject(drActivity, "taxi", MainActivity.taxi);
                                drActivity.showView(new StatusView(drActivity, DRActivity.view), true, false, null);
                                drActivity.uiManager.showAlert("Servicio cancelado", "El servicio ha sido cancelado satisfactoriamente");

                            }
                        }
                    });
                } else if (onServiceCardView != null) {
                    // serviceCompleting handles the outcome.
                    drActivity.uiManager.lockScreen(true);
                    Log.i("Completing","Completing");
                    ServiceManager.complete(MainActivity.service, serviceCompleting);
                }
            }
            break;
            // The label sets the role: "Compartir" (set once the service starts) shares a trip
            // text. Any other label means the arrival notice. The share text carries the driver
            // name, the plate, the client name, the trip link built from the service id, and both
            // app links.
            case R.id.share_button: {


                if ("Compartir".equalsIgnoreCase(shareButton.getText().toString())) {
                    String textContent = "El conductor " + MainActivity.driver.getName() + " se encuentra a bordo de un vehículo de placa " + MainActivity.taxi.getPlate() + ", transportando al usuario " + MainActivity.service.getClientName() + "\nMira su recorrido en " + AppDefines.SERVICE_ROUTE_URL + MainActivity.service.getId() + "\n\nDescarga " + AppDefines.company.getDriverAppName() + " en " + AppDefines.getDriverAppUrl() + "\n\ny " + AppDefines.company.getUserAppName() + " en " + AppDefines.getUserAppUrl();

                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            textContent);
                    sharingIntent.setType("text/plain");
                    drActivity.startActivity(sharingIntent);
                } else {
                    // The button is disabled before the request, so a second notice cannot be sent
                    // while one is pending. It is enabled again on failure or when the countdown
                    // ends.
                    shareButton.setEnabled(false);
                    drActivity.uiManager.lockScreen(true);
                    ServiceManager.sendArrivalNotification(MainActivity.service.getId(), new ServiceManager.ArrivalNotificationDelegate() {
                        @Override
                        public void notified(boolean success) {
                            drActivity.uiManager.unlockScreen();
                            if (success) {
                                arrivalButtonTimer = new Timer();
                                // The task cancels this local copy, so it stops its own Timer even
                                // if the field is later replaced or set to null.
                                final Timer timer = arrivalButtonTimer;
                                // The countdown starts at once and ticks every 1000 ms. It shows
                                // 15, 14, ... 1. On the 16th tick (15 s later) it cancels its
                                // Timer and restores the label and the enabled state. Ticks run off
                                // the UI thread, so the button is only touched inside
                                // runOnUiThread.
                                arrivalButtonTimer.schedule(new TimerTask() {
                                    int time = 15;

                                    @Override
                                    public void run() {
                                        drActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (time > 0) {
                                                    shareButton.setText("" + time--);
                                                } else {
                                                    timer.cancel();
                                                    shareButton.setEnabled(true);
                                                    shareButton.setText("Notificar llegada");
                                                }
                                            }
                                        });
                                    }
                                }, 0, 1000);
                            } else {
                                shareButton.setEnabled(true);
                                drActivity.uiManager.showAlert("Error", "Lo sentimos, no ha sido posible notificar al usuario. Intentalo nuevamente.");

                            }
                        }
                    });
                }

            }
            break;
            // Early finish: hourly services (hours > 0) are refused. Otherwise it needs location
            // on and a current position, and refuses within 100 of the last leg's destination, the
            // metre figure its alert quotes. Past that, it prices the trip so far and shows the
            // cost for confirmation.
            case R.id.finish_service_button: {

                if (serviceManager.getService().getHours() > 0) {
                    drActivity.uiManager.showAlert("Error", "Contrataste un servicio por horas, no es posible finalizarlo.");
                } else if (drActivity.location.isProviderEnabled()) {

                    final LatLng currentPosition = drActivity.location.getCurrentLocation();
                    if (currentPosition != null) {

                        List<com.renneren.entity.Route> routes = serviceManager.getRoutes();
                        // Takes the last leg of the service's route list, so that list must not be
                        // empty.
                        com.renneren.entity.Route route = routes.get(routes.size() - 1);
                        Sphere sphere = new Sphere(6.371E06);
                        double distance = sphere.getDistance(currentPosition.latitude, currentPosition.longitude, route.getDestinationLatitude(), route.getDestinationLongitude());
                        if (distance <= 100) {
                            drActivity.uiManager.showAlert("Error", "Estás a menos de 100 metros de tu destino, no es posible finalizar tu servicio ahora.");
                        } else {
                            drActivity.uiManager.lockScreen(true);
                            // The cost is computed asynchronously; the screen stays locked until
                            // rate arrives.
                            calculateRoute(currentPosition, new RateGenerateCompletion() {
                                @Override
                                public void rate(final Rate rate) {
                                    drActivity.uiManager.unlockScreen();
                                    drActivity.uiManager.showAlert("Finalización anticipada", "Hasta el momento, el costo de tu servicio es de $" + NumberFormat.getInstance().format(rate.getCost()) + ".\n\n¿Deseas finalizarlo ahora?", "Si, finalizar",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }, "No", null);
                                }
                            });
                        }
                    } else {
                        drActivity.uiManager.showAlert("Error", "No ha sido posible obtener tu ubicación actual, Inténtalo nuevamente.");
                    }
                } else {
                    // With location off, the alert offers to open the location settings.
                    drActivity.uiManager.showAlert("GPS desactivado", "Para finalizar el servicio, es necesario conocer tu ubicación actual.\n\nPor favor activa el servicio de localización", "Configuración", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            drActivity.startActivity(intent);
                        }
                    }, "Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Creates the info card in the shared card container and takes the chat badge from inside it.
     * It puts the share button into arrival-notice mode. The badge is seeded from the launching
     * intent's MESSAGE_COUNT extra. A missing key gives 0 and hides the badge. No extras at all
     * makes getExtras return null, and the resulting exception is caught, leaving the badge as it
     * was.
     */
    private void showServiceInfoCardView() {
        serviceInfoCardView = new ServiceInfoCardView(drActivity, serviceInfoCardViewContainer, MainActivity.service, chatOperator);
        serviceInfoCardView.setServiceInfoCardViewListener(serviceInfoCardViewListener);
        badgeNumberImageView = (ImageView) serviceInfoCardView.view.findViewById(R.id.chat_badge_number_image_view);
        serviceInfoCardView.show(true, null);

        shareButton.setEnabled(true);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setText("Notificar llegada");
        try {
            Log.e("gettingintent2", "" + drActivity.getIntent().getIntExtra("MESSAGE_COUNT", -1));
            int count = drActivity.getIntent().getExtras().getInt("MESSAGE_COUNT");
            setChatBadgeNumber(count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The badge reference is dropped at once, but the card field clears only when the exit
     * animation finishes, so it stays non-null while the card animates out.
     */
    private void hideServiceInfoCardView() {
        if (serviceInfoCardView != null) {
            badgeNumberImageView = null;
            serviceInfoCardView.quit(true, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    serviceInfoCardView = null;
                }
            });
        }
    }

    /**
     * The cancel card shares the container with the info and start cards.
     */
    private void showCancelServiceCardView() {
        cancelServiceCardView = new CancelServiceCardView(drActivity, serviceInfoCardViewContainer);
        cancelServiceCardView.setCancelServiceCardViewListener(cancelServiceCardViewListener);
        cancelServiceCardView.show(true, null);
    }

    private void hideCancelServiceCardView() {
        if (cancelServiceCardView != null) {
            cancelServiceCardView.quit(true, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    cancelServiceCardView = null;
                }
            });
        }
    }

    /**
     * The start card gets the service's verification code, and its code field becomes focusable so
     * the driver can type.
     */
    private void showStartServiceCardView() {
        startServiceCardView = new StartServiceCardView(drActivity, serviceInfoCardViewContainer, MainActivity.service.getVerificationCode());
        startServiceCardView.setStartServiceCardViewListener(startServiceCardViewListener);
        startServiceCardView.setCodeEditTextFocusable(true);
        startServiceCardView.show(true, null);
    }

    /**
     * Makes the code field unfocusable before the exit animation; the field is cleared only when
     * that animation ends.
     */
    private void hideStartServiceCardView() {
        if (startServiceCardView != null) {
            startServiceCardView.setCodeEditTextFocusable(false);
            startServiceCardView.quit(true, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    startServiceCardView = null;
                }
            });
        }
    }

    /**
     * Hides the three pre-start cards, turns the cancel button into the finish button and shows
     * the finish container. It stops any arrival countdown, whose last tick would otherwise
     * overwrite the "Compartir" label set below.
     */
    private void showOnServiceCardView() {
        hideServiceInfoCardView();
        hideCancelServiceCardView();
        hideStartServiceCardView();
        ((Button) view.findViewById(R.id.cancel_service_button)).setText("Terminar Servicio");
        findViewById(R.id.cancel_service_button).setBackgroundColor(drActivity.getResources().getColor(R.color.button_background_3));
        finishServiceButtonContainer.setVisibility(View.VISIBLE);
        if (arrivalButtonTimer != null) {
            arrivalButtonTimer.cancel();
            arrivalButtonTimer = null;
        }

        shareButton.setEnabled(true);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setText("Compartir");

        // The on-service card receives the map and the client marker.
        onServiceCardView = new OnServiceCardView(drActivity, serviceInfoCardViewContainer, MainActivity.service, map, userMarker);
        onServiceCardView.show(true, null);
    }

    /**
     * Animates the on-service card out and clears the field when the animation ends.
     */
    private void hideOnServiceCardView() {
        if (onServiceCardView != null) {
            onServiceCardView.quit(true, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    onServiceCardView = null;
                }
            });
        }
    }

    /**
     * Backing out of the cancel card returns to the info card.
     */
    private CancelServiceCardView.CancelServiceCardViewListener cancelServiceCardViewListener = new CancelServiceCardView.CancelServiceCardViewListener() {

        @Override
        public void onContinueServiceButtonClick() {
            hideCancelServiceCardView();
            showServiceInfoCardView();
        }
    };


    /**
     * open slides the chat container to x = 0 over 300 ms, clears the unread count and the badge,
     * and cancels notification id 0, the id onChatMessageReceived posts under. close hides the
     * keyboard and slides the container back to x = view width, which is the off-screen position.
     */
    private ChatView.ChatOperator chatOperator = new ChatView.ChatOperator() {
        @Override
        public void open() {
            chatView.setMessageEditTextFocusable(true);
            drActivity.uiManager.translate(chatContainer, 300, 0, 0, null);
            chatView.resetUnreadMessagesCount();
            setChatBadgeNumber(0);
            PushNotification.cancelNotification(drActivity, 0);
        }

        @Override
        public void close() {
            drActivity.dismissKeyBoard();
            chatView.setMessageEditTextFocusable(false);

            drActivity.uiManager.translate(chatContainer, 300, view.getWidth(), 0, null);
        }
    };


    /**
     * Replaces the info card with the verification-code card.
     */
    private ServiceInfoCardView.ServiceInfoCardViewListener serviceInfoCardViewListener = new ServiceInfoCardView.ServiceInfoCardViewListener() {

        @Override
        public void onStartServiceButtonClick() {
            hideServiceInfoCardView();
            showStartServiceCardView();
        }
    };


    /**
     * Locks the screen and sends the start request; serviceStarting handles the outcome and
     * unlocks. onBackButtonClick returns from the code card to the info card.
     */
    private StartServiceCardView.StartServiceCardViewListener startServiceCardViewListener = new StartServiceCardView.StartServiceCardViewListener() {
        @Override
        public void onStartService() {
            drActivity.uiManager.lockScreen(true);
            drActivity.dismissKeyBoard();
            ServiceManager.start(MainActivity.service, serviceStarting);
        }

        @Override
        public void onBackButtonClick() {
            hideStartServiceCardView();
            showServiceInfoCardView();
            drActivity.dismissKeyBoard();
        }
    };

    /**
     * Required by the camera listener interface; camera moves need no handling here.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    /**
     * Each fix moves the taxi marker and recentres the camera. On the first fix where both markers
     * exist, one taxi-to-client route is requested. The flag is cleared before the request, so
     * later fixes never repeat it. Any exception is caught and printed, so a bad update cannot
     * escape the listener.
     */
    @Override
    public void onLocationChanged(final Location location) {
        Log.e("onLocationChanged","onLocationChanged");
        try {
            taxiMarker = addMarker(location, taxiMarker, R.drawable.punterocarro);
            showLocation(location);
            if (firstShowingLocation && taxiMarker != null && userMarker != null) {
                firstShowingLocation = false;
                com.renneren.location.RouteManager routeManager = new com.renneren.location.RouteManager(taxiMarker.getPosition(), userMarker.getPosition(), null);
                routeManager.generateRoutes(new com.renneren.location.RouteManager.RouteCallBack() {
                    @Override
                    public void onRoutesGenerated(String status, boolean success, List<com.renneren.location.Route> routes, com.renneren.location.RouteManager.RouteCompletion completion) {
                        try {
                            Log.e("onLocationChanged","routes: " + routes);
                            // Only the first route returned is used; the loop breaks after drawing
                            // it and removes the previous polyline first.
                            for (com.renneren.location.Route route : routes) {
                                if (currentRoute != null) {
                                    currentRoute.remove();
                                }
                                currentRoute = route;
                                route.generatePolyLine(map, R.color.button_background_3, 15);
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, false, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The provider callbacks are required by LocationListener and are left empty.
     */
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
     * Returns the marker the caller must store. A null location or a zero coordinate leaves the
     * marker unchanged, possibly still null. The first call decodes the icon and scales it to
     * markerHeight px wide and 1.5 times that tall: 40 dp, or 60 dp on tablets. At a density of
     * 2.0 a phone icon becomes 80 x 120 px. Later calls animate the existing marker.
     */
    private Marker addMarker(Location location, Marker marker, int markerResourceId) {
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            LatLng coordinate = new LatLng(location.getLatitude(), location.getLongitude());
            if (marker == null) {
                Bitmap b = BitmapFactory.decodeResource(drActivity.getResources(), markerResourceId);
                int markerHeight = (drActivity.isTablet()) ? pxFromDp(drActivity, 60) : pxFromDp(drActivity, 40);
                Log.e("markerHeight", "" + markerHeight);
                b = Bitmap.createScaledBitmap(b, markerHeight, (int) (markerHeight * 1.5), false);
                MarkerOptions markerOptions = new MarkerOptions().position(coordinate).icon(BitmapDescriptorFactory.fromBitmap(b));
                marker = map.addMarker(markerOptions);
            } else {
                try {
                    animateMarker(marker, coordinate, map, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return marker;
    }

    /**
     * This is the animation on Google Maps
     */
    public static void animateMarker(final Marker marker, final LatLng toPosition, final GoogleMap map, final boolean hideMarker) throws NullPointerException {
        // Moves the marker linearly to toPosition over 800 ms, reposting itself every 16 ms on a
        // Handler bound to the calling thread's looper, so it must be called from a looper thread.
        // t is elapsed / 800, capped at 1. At 400 ms, t = 0.5 and the marker sits at the midpoint.
        // At t = 1 it is shown or hidden per hideMarker. A null marker or map throws before
        // anything is posted.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        // The start point is the marker position projected to integer screen pixels and back, so
        // it may differ slightly from getPosition.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 800;
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / duration));
                    // Latitude and longitude are blended separately: the result is t of the target
                    // plus (1 - t) of the start.
                    double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        if (hideMarker) {
                            marker.setVisible(false);
                        } else {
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



    /**
     * Zoom 16 with a 60 degree tilt. Zero coordinates are ignored, and the camera is left as it
     * is.
     */
    private void showLocation(Location location) {

        Log.i("showLocation", "location: " + location);
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            LatLng coordinate = new LatLng(location.getLatitude(), location.getLongitude());
            CameraPosition cameraPosition = new CameraPosition.Builder().target(coordinate).zoom(16f).tilt(60).build();
            // Animates the camera to the new position rather than jumping.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Divides by the display density and truncates; for example, 300 px at 2.0 gives 150 dp.
     */
    public static int dpFromPx(final Context context, final int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density);
    }

    /**
     * Multiplies by the display density and truncates; for example, 40 dp at 1.5 gives 60 px, and
     * 230 dp at 2.625 gives 603 px.
     */
    public static int pxFromDp(final Context context, final int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Relies on chatView, which viewDidLoad creates only for a reserved service. A message counts
     * as read only when the chat is open (container at x = 0) and the activity is in the
     * foreground. Otherwise a notification with id 0 is posted, the message is kept unread and the
     * badge shows the unread count.
     */
    public void onChatMessageReceived(ChatMessage chatMessage) {
        chatView.addUnreadMessageCount();

        if (chatContainer.getX() == 0 && !drActivity.isInBackground) {
            chatView.didReceiveChatMessage(chatMessage, true);
        } else {

            // The notification's tap reopens this activity with its current intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(drActivity, 0,
                    drActivity.getIntent(), 0);


            new PushNotification()
                    .setTitle("DigiChat")
                    .setMessage("Tienes nuevos mensajes en el " + "DigiChat")
                    .build(drActivity, 0, pendingIntent);

            chatView.didReceiveChatMessage(chatMessage, false);
            setChatBadgeNumber(chatView.getUnreadMessagesCount());



        }

    }

    /**
     * 0 hides the badge, 1 to 9 pick the matching image, any value above 9 shares one overflow
     * image, and negatives fall to the final branch. For example, 12 shows the overflow image.
     * Exceptions, such as the badge view being null while the info card is hidden, are caught and
     * printed.
     */
    private void setChatBadgeNumber(int number) {
        try {
            Log.e("gettingintent3", "" + number);
            if (number == 0) {
                badgeNumberImageView.setVisibility(View.INVISIBLE);
            } else {
                if (number == 1) {
                    Log.e("gettingintent4", "" + number);
                    badgeNumberImageView.setImageResource(R.drawable.m1);
                } else if (number == 2) {
                    badgeNumberImageView.setImageResource(R.drawable.m2);
                } else if (number == 3) {
                    badgeNumberImageView.setImageResource(R.drawable.m3);
                } else if (number == 4) {
                    badgeNumberImageView.setImageResource(R.drawable.m4);
                } else if (number == 5) {
                    badgeNumberImageView.setImageResource(R.drawable.m5);
                } else if (number == 6) {
                    badgeNumberImageView.setImageResource(R.drawable.m6);
                } else if (number == 7) {
                    badgeNumberImageView.setImageResource(R.drawable.m7);
                } else if (number == 8) {
                    badgeNumberImageView.setImageResource(R.drawable.m8);
                } else if (number == 9) {
                    badgeNumberImageView.setImageResource(R.drawable.m9);
                } else if (number > 9) {
                    badgeNumberImageView.setImageResource(R.drawable.mm9);
                } else {
                    badgeNumberImageView.setImageResource(R.drawable.mm);
                }
                Log.e("gettingintent5", "" + number);
                badgeNumberImageView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the chat is open (x == 0), back closes it and returns false instead of passing the
     * press to the superclass.
     */
    @Override
    public boolean onBackPressed() {
        boolean exit = false;
        if (chatContainer != null && chatContainer.getX() == 0 && chatOperator != null) {
            chatOperator.close();
        } else {
            exit = super.onBackPressed();
        }
        return exit;
    }

    /**
     * Polls every 10 seconds on the Timer's thread, starting 10 seconds after the call. If the
     * service is gone, the poller stops itself. On a successful poll, the current service is
     * copied through a JSON round trip and given the polled status, so the global object is not
     * changed before updateStatus compares against it.
     */
    public void startServiceStatusTimer() {
        if (serviceStatusTimer == null) {
            serviceStatusTimer = new Timer();
            serviceStatusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (MainActivity.service == null) {
                        stopServiceStatusTimer();
                    } else {
                        Log.e("startServiceStatusTimer", "getting");
                        getServiceStatus(new GettingServiceStatusDelegate() {
                            @Override
                            public void status(boolean success, Service.Status status) {
                                Log.e("startServiceStatusTimer", "status: " + status);
                                if (success) {
                                    Service s = JSONSerializer.toObject(JSONSerializer.toJSONString(MainActivity.service), Service.class);
                                    s.setStatus(status);
                                    updateStatus(s);
                                }
                            }
                        });
                    }
                }
            }, 10000L, 10000L);
        }
    }

    /**
     * Calling it when no timer runs does nothing. Setting the field to null lets
     * startServiceStatusTimer create a new one.
     */
    public void stopServiceStatusTimer() {
        if (serviceStatusTimer != null) {
            serviceStatusTimer.cancel();
            serviceStatusTimer = null;
        }
    }

    /**
     * Reacts only to a change into a cancelled state; every other polled status is ignored.
     * Comparing with the global status keeps a cancellation already recorded there from being
     * handled again. A client cancellation goes through serviceCancelling. A server cancellation
     * resets the globals here and returns to the status screen.
     */
    public synchronized void updateStatus(Service s) {

        if (MainActivity.service == null) {
            stopServiceStatusTimer();
        } else {
            Service.Status status = s.getStatus();
            Log.e("MessagingService", "updateStatus2: " + status);
            Log.e("MessagingService", "updateStatus3: " + MainActivity.service.getStatus());
            if (status.equals(Service.Status.CANCELED_BY_CLIENT) && !MainActivity.service.getStatus().equals(Service.Status.CANCELED_BY_CLIENT)) {
                serviceCancelling.onServiceCancelled(s, true);
            } else if (status.equals(Service.Status.CANCELED_BY_SERVER) && !MainActivity.service.getStatus().equals(Service.Status.CANCELED_BY_SERVER)) {
                MainActivity.service = null;
                Preferences.saveObject(drActivity, "service", MainActivity.service);
                MainActivity.taxi.setStatus(Taxi.Status.FREE);
                Preferences.saveObject(drActivity, "taxi", MainActivity.taxi);
                drActivity.showView(new StatusView(drActivity, DRActivity.view), true, false, null);
                drActivity.uiManager.showAlert("Error", "Lo sentimos, el servicio ya no se encuentra disponible.");
            }
        }
    }

    /**
     * Sends the service id as a query parameter. The response body must be exactly an enum
     * constant name. For example, "STARTED" gives Status.STARTED, while any other text makes
     * valueOf throw, which is reported as failure. The success flag is ignored; only a null
     * response counts as failure. With no service, the poller stops and the delegate is never
     * called.
     */
    public void getServiceStatus(final GettingServiceStatusDelegate delegate) {
        if (MainActivity.service == null) {
            stopServiceStatusTimer();
        } else {
            Communicator.sendGetRequest(Strings.SERVICE_GET_STATUS, "?id=" + MainActivity.service.getId(), new Communicator.CommunicatorDelegate() {
                @Override
                public void handle(boolean success, String response) {
                    if (response != null) {
                        try {
                            Service.Status status = Service.Status.valueOf(response);
                            delegate.status(true, status);
                        } catch (Exception e) {
                            e.printStackTrace();
                            delegate.status(false, null);
                        }
                    } else {
                        delegate.status(false, null);
                    }
                }
            });
        }
    }


    /**
     * Built in the constructor. It holds the service and its route legs, which cancel, the hours
     * check and the early-finish pricing read.
     */
    private ServiceManager serviceManager;

    /**
     * Public so that other code can deliver cancellations to this screen. When the cancel request
     * finds the service no longer available, that is handled as a finished cancellation without a
     * reason. A failed request only unlocks the screen and alerts, so the service remains active.
     */
    public ServiceManager.ServiceCancelling serviceCancelling = new ServiceManager.ServiceCancelling() {
        @Override
        public void onServiceCancelled(Service service, boolean cancelledByUser) {
            drActivity.uiManager.unlockScreen();
            // The state is cleared only if the cancelled service is still the current one. The
            // reason text is shown only when the user cancelled and the service carries one (the
            // poller's copy does not).
            if (MainActivity.service != null && MainActivity.service.getId() == service.getId()) {
                MainActivity.service = null;
                Preferences.saveObject(drActivity, "service", MainActivity.service);
                MainActivity.taxi.setStatus(Taxi.Status.FREE);
                Preferences.saveObject(drActivity, "taxi", MainActivity.taxi);
                drActivity.showView(new StatusView(drActivity, DRActivity.view), true, false, null);
                if (cancelledByUser) {
                    drActivity.uiManager.showAlert("Servicio cancelado", "El servicio ha sido cancelado por el usuario." + (service.getCancellationReason() != null ? "\n\nMotivo: " + service.getCancellationReason().getName() : ""));
                } else {
                    drActivity.uiManager.showAlert("Servicio cancelado", "El servicio ha sido cancelado satisfactoriamente");
                }
            }
        }

        @Override
        public void onServiceCancelNotAvailable(Service service) {
            onServiceCancelled(service, false);
        }

        @Override
        public void onServiceCancelFailed() {
            drActivity.uiManager.unlockScreen();
            drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
        }
    };

    /**
     * On success it marks the service STARTED and the taxi ON_SERVICE, saves both, hides the
     * navigate button when there is no destination, and switches to the on-service card. If the
     * service is no longer available, the state is cleared only when the ids match. On failure,
     * state is left unchanged.
     */
    private ServiceManager.ServiceStarting serviceStarting = new ServiceManager.ServiceStarting() {
        @Override
        public void onServiceStarted(Service service) {
            drActivity.uiManager.unlockScreen();
            service.setStatus(Service.Status.STARTED);
            MainActivity.service = service;
            MainActivity.taxi.setStatus(Taxi.Status.ON_SERVICE);
            Preferences.saveObject(drActivity, "service", service);
            Preferences.saveObject(drActivity, "taxi", MainActivity.taxi);

            if (MainActivity.service.getDestinationLatitude() == 0 && MainActivity.service.getDestinationLongitude() == 0) {

                navigateButton.setVisibility(View.INVISIBLE);
            }

            showOnServiceCardView();
        }

        @Override
        public void onServiceStartNotAvailable(Service service) {
            drActivity.uiManager.unlockScreen();
            if (MainActivity.service != null && MainActivity.service.getId() == service.getId()) {
                MainActivity.service = null;
                Preferences.saveObject(drActivity, "service", MainActivity.service);
                MainActivity.taxi.setStatus(Taxi.Status.FREE);
                Preferences.saveObject(drActivity, "taxi", MainActivity.taxi);
                drActivity.showView(new StatusView(drActivity, DRActivity.view), true, false, null);
                drActivity.uiManager.showAlert("No disponible", "Lo sentimos, el servicio seleccionado ya no se encuentra disponible o ha sido cancelado por el usuario.");
            }
        }

        @Override
        public void onServiceStartFailed() {
            drActivity.uiManager.unlockScreen();
            drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
        }
    };

    /**
     * On success the service becomes COMPLETED and the taxi ON_INQUIRY, and both are saved. A
     * request that is not a street request goes to InquiryView with the completed service; a
     * street request goes straight back to StatusView. The not-available and failure branches
     * match the ones in serviceStarting.
     */
    ServiceManager.ServiceCompleting serviceCompleting = new ServiceManager.ServiceCompleting() {
        @Override
        public void onServiceCompleted(Service service) {
            service.setStatus(Service.Status.COMPLETED);
            MainActivity.service = service;
            MainActivity.taxi.setStatus(Taxi.Status.ON_INQUIRY);
            Preferences.saveObject(drActivity, "service", MainActivity.service);
            Preferences.saveObject(drActivity, "taxi", MainActivity.taxi);
            if (!Service.RequestType.STREET.equals(MainActivity.service.getRequestType())) {
                drActivity.showView(new InquiryView(drActivity, DRActivity.view, service), true, false, null);
            } else {
                drActivity.showView(new StatusView(drActivity, DRActivity.view), false, false, null);
            }
        }

        @Override
        public void onServiceCompleteNotAvailable(Service service) {
            drActivity.uiManager.unlockScreen();
            if (MainActivity.service != null && MainActivity.service.getId() == service.getId()) {
                MainActivity.service = null;
                Preferences.saveObject(drActivity, "service", MainActivity.service);
                MainActivity.taxi.setStatus(Taxi.Status.FREE);
                Preferences.saveObject(drActivity, "taxi", MainActivity.taxi);
                drActivity.showView(new StatusView(drActivity, DRActivity.view), true, false, null);
                drActivity.uiManager.showAlert("No disponible", "Lo sentimos, el servicio seleccionado ya no se encuentra disponible o ha sido cancelado por el usuario.");
            }
        }

        @Override
        public void onServiceCompleteFailed() {
            drActivity.uiManager.unlockScreen();
            drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
        }
    };

    /**
     * Receives the rate computed from the adjusted route legs.
     */
    private interface RateGenerateCompletion {
        public void rate(Rate rate);
    }


    /**
     * The route list must be non-empty. If the route calculation returns null, the rate is
     * computed from the earlier legs alone, without the replaced last leg. A returned route is
     * converted to an entity leg: its distance in kilometres is cast to float and its duration in
     * seconds is divided by 60.
     */
    private void calculateRoute(final LatLng position, final RateGenerateCompletion completion) {
        final List<com.renneren.entity.Route> routes = new ArrayList<>();
        routes.addAll(serviceManager.getRoutes());
        // The list is a copy, so removing the last leg leaves the manager's list untouched.
        // The new leg starts at the origin of the removed last leg, read before the removal, and
        // ends at the driver's current position.
        LatLng previousCoordinate = new LatLng(routes.get(routes.size() - 1).getOriginLatitude(), routes.get(routes.size() - 1).getOriginLongitude());
        routes.remove(routes.size() - 1);
        routeManager.calculateRoute(previousCoordinate, position, true, false, 0, new RouteManager.RouteCompletion() {
            @Override
            public void onRoutesGenerated(Route route) {
                if (route != null) {
                    com.renneren.entity.Route r = new com.renneren.entity.Route();
                    r.setOriginAddress(route.getOriginAddress());
                    r.setDestinationAddress(route.getDestinationAddress());
                    r.setOriginLatitude(route.getOriginCoordinate().latitude);
                    r.setOriginLongitude(route.getOriginCoordinate().longitude);
                    r.setDestinationLatitude(route.getDestinationCoordinate().latitude);
                    r.setDestinationLongitude(route.getDestinationCoordinate().longitude);
                    r.setDistance((float) route.getTotalDistanceInKilometers());
                    r.setDuration(route.getTotalDurationInSeconds() / 60);
                    r.setSteps(route.getSteps());
                    routes.add(r);
                }
                MapView.this.calculateRate(routes, completion);
            }
        });
    }

    /**
     * Prices the legs synchronously, using the server time, and hands the result straight to the
     * completion.
     */
    private void calculateRate(List<com.renneren.entity.Route> routes, RateGenerateCompletion completion) {
        Rate rate = RateManager.calculateRate(routes, DRActivity.getServerTime(), false, false);
        completion.rate(rate);
    }


    /**
     * success false always comes with a null status.
     */
    public interface GettingServiceStatusDelegate {
        void status(boolean success, Service.Status status);
    }
}
