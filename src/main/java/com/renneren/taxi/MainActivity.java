/*
 * Drives the taxi driver's app: after a splash image it restores the stored driver, taxi and
 * service, registers the Firebase push token, checks the driver's and taxi's state with the server
 * and opens the matching screen (login, status list, on-service, inquiry or street rate
 * calculator). Push events arrive either as callbacks or as intent extras that onResume turns into
 * the same handler calls. The public static service, taxi and driver fields are the session shared
 * with the rest of the app, mirrored in Preferences under the keys "driver", "taxi" and "service".
 * Most handlers reload taxi and driver from Preferences, act only when the taxi status and the
 * current view match, and save the taxi again after changing its status. updateStatus is the
 * single dispatcher for the start-up and login flows; create must have loaded the statics before
 * it runs.
 */
package com.renneren.taxi;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.renneren.client.entity.Client;
import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.ChatMessage;
import com.renneren.entity.Entity;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.firebase.MessagingService;
import com.renneren.taxi.ui.view.Inquiry.InquiryView;
import com.renneren.taxi.ui.view.login.LoginView;
import com.renneren.taxi.ui.view.map.MapView;
import com.renneren.taxi.ui.view.map.ratecalculator.RateCalculatorManager;
import com.renneren.taxi.ui.view.map.ratecalculator.RateCalculatorView;
import com.renneren.taxi.ui.view.onservice.OnServiceView;
import com.renneren.taxi.ui.view.status.ServiceManager;
import com.renneren.taxi.ui.view.status.StatusManager;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;
import com.renneren.ui.view.chat.ChatView;
import com.renneren.util.Interfaces;
import com.renneren.util.JSONSerializer;
import com.renneren.util.PushNotification;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;

/**
 * Handles both the start-up flow and the push-driven service events; create hands MessagingService
 * a reference to this instance.
 */
public class MainActivity extends DRActivity implements NotificationReceiver {

    /**
     * Current service of the session, or null when none is active; replaced and stored whenever a
     * street request or a completion changes it.
     */
    public static Service service;
    /**
     * Session taxi, loaded in create and read by most handlers; methods that reload the taxi from
     * Preferences work on their own copy, not on this field.
     */
    public static Taxi taxi;
    /**
     * Session driver; tokenReceiver also reads it to decide whether a new push token is sent to
     * the server.
     */
    public static Driver driver;

    /**
     * One speech engine for the whole app: each new announcement stops and shuts down the previous
     * engine before building another, and onDestroy shuts down the last one.
     */
    public static TextToSpeech tts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the preferences name before the superclass's onCreate runs, so that any stored
        // value read from then on comes from this store.
        Preferences.setPrefsName(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Per-company images chosen once, at class load, from AppDefines.company by the static block
     * below.
     */
    public static int statusBackgroundLogo;
    public static int presentationRes;
    public static int appLogo;

    static {
        // Set before the switch because only one company branch overrides it; every other branch
        // keeps this background.
        statusBackgroundLogo = R.drawable.presentation_logo_renneren_user;
        switch (AppDefines.company) {
            case RADIO_TAXI:
                presentationRes = R.drawable.presentation_logo_radio_taxi;
                appLogo = R.mipmap.ic_launcher_radio_taxi;
                break;
            case CITYTAXI:
                presentationRes = R.drawable.presentation_logo_city_taxi;
                appLogo = R.mipmap.ic_launcher_city_taxi;
                break;
            case TAXI_CUPOS:
                presentationRes = R.drawable.presentation_logo_taxi_cupos;
                appLogo = R.mipmap.ic_launcher_taxi_cupos;
                break;
            case PROTURISMO:
                presentationRes = R.drawable.presentation_logo_proturismo;
                appLogo = R.mipmap.ic_launcher_proturismo;
                break;
            case TAXIS_A_LA_MANO:
                presentationRes = R.drawable.presentation_logo_taxis_a_la_mano;
                appLogo = R.mipmap.ic_launcher_taxis_a_la_mano;
                break;
            case CAR_TAXIS:
                presentationRes = R.drawable.presentation_logo_car_taxis;
                appLogo = R.mipmap.ic_launcher_car_taxis;
                break;
            case ARROBA:
                presentationRes = R.drawable.presentation_logo_arroba;
                appLogo = R.mipmap.ic_launcher_arroba;
                break;
            case TAXI_EJECUTIVO:
                presentationRes = R.drawable.presentation_logo_taxi_ejecutivo;
                appLogo = R.mipmap.ic_launcher_taxi_ejecutivo;
                break;
            case MEGA_TAXI_VIP:
                presentationRes = R.drawable.presentation_logo_mega_taxi_vip;
                appLogo = R.mipmap.ic_launcher_mega_taxi_vip;
                // This case alone swaps the status background as well as the presentation image
                // and icon.
                statusBackgroundLogo = R.drawable.presentation_logo_mega_taxi_vip_user;
                break;
            case TAXI_CONTIGO:
                presentationRes = R.drawable.presentation_logo_taxi_contigo;
                appLogo = R.mipmap.ic_launcher_taxi_contigo;
                break;
            default:
                // Any company without its own case falls back to the test image and the default
                // launcher icon.
                presentationRes = R.drawable.presentation_logo_test;
                appLogo = R.mipmap.ic_launcher;
                break;
        }
    }

    /**
     * Splash image shown while the stored session is restored; hidePresentation at the end of
     * updateStatus takes it down.
     */
    private ImageView presentationImageView;
    /**
     * Kept in a field so onDestroy can cancel the pending splash task when the activity closes
     * within the delay.
     */
    private Timer timer;

    @Override
    protected void create() {
        // The superclass sets up the containers first; presentationViewContainer must exist before
        // the inflate below.
        super.create();

        // With a root given, inflate attaches the layout to presentationViewContainer and returns
        // that container, so findViewById searches the newly attached layout.
        presentationImageView = (ImageView) getLayoutInflater().inflate(
                R.layout.view_presentation,
                presentationViewContainer).findViewById(R.id.presentation_image_view);
        presentationImageView.setImageResource(presentationRes);

        // The presentation image stays up for 2000 ms before the stored session is loaded.
        // TimerTask runs on the Timer's own thread, hence the hop to the UI thread below. The timer
        // is cancelled in onDestroy.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Points MessagingService at this activity before any push handling relies
                        // on it.
                        MessagingService.mainActivity = MainActivity.this;

                        // Restores the three session fields before the status checks below read
                        // them.
                        driver = Preferences.getObject(MainActivity.this, Driver.class, "driver");
                        taxi = Preferences.getObject(MainActivity.this, Taxi.class, "taxi");
                        service = Preferences.getObject(MainActivity.this, Service.class, "service");

                        // Registered here, after the splash delay, and unregistered in onDestroy;
                        // it handles tokens broadcast with the "tokenReceiver" action.
                        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
                        // getToken returns null while no token has been issued yet; in that case
                        // nothing is saved or sent here and only tokenReceiver can store a later
                        // token.
                        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

                        Log.d("Firebase", "onCreate token: " + (refreshedToken != null ? "received" : "null"));

                        // Read again into a final local so the nested callbacks can capture it;
                        // this local shadows the static driver inside this block.
                        final Driver driver = Preferences.getObject(MainActivity.this, Driver.class, "driver");
                        if (refreshedToken != null) {
                            // The token is stored under "gcmToken" and sent as the query
                            // parameters t and id only when a driver is logged in, so a signed-out
                            // device only stores it.
                            Preferences.saveValue(MainActivity.this, "gcmToken", refreshedToken);
                            if (driver != null)
                                Communicator.sendGetRequest(Strings.SERVER_DRIVER_TOKEN + "?t=" + refreshedToken + "&id=" + driver.getId(), null);
                        }

                        // The status check is passed to checkForUpdate as the runnable to run
                        // afterwards, so the next screen is chosen only after that step.
                        MainActivity.this.checkForUpdate(new Runnable() {
                            @Override
                            public void run() {
                                if (driver != null) {
                                    // Only a connected answer with a non-null status leads
                                    // anywhere; a blocked driver gets the blocked alert before the
                                    // disabled check, and only an active driver reaches
                                    // updateStatus.
                                    StatusManager.updateStatusFromServer(driver.getId(), new Interfaces.DriverStatus() {
                                        @Override
                                        public void onStatusUpdated(boolean connected, boolean locked, boolean disabled, Driver.Status status, float rating) {

                                            if (connected && status != null) {

                                                if (locked) {
                                                    uiManager.showAlert("Bloqueado", "Tu usuario ha sido bloqueado. Comunícate con la empresa para más información");
                                                } else if (disabled) {
                                                    uiManager.showAlert("Inhabilitado", "Tu usuario no ha sido habilitado. Comunícate con la empresa para más información");
                                                } else {
                                                    // Rereads the stored driver rather than the captured
                                                    // one so that only the rating changes before the
                                                    // object is written back.
                                                    final Driver d = Preferences.getObject(MainActivity.this, Driver.class, "driver");
                                                    d.setRating(rating);
                                                    Preferences.saveObject(MainActivity.this, "driver", d);

                                                    updateStatus(status);
                                                }

                                            } else {
                                                uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor");
                                            }
                                        }
                                    });
                                } else {
                                    // Without a stored driver the login flow starts at once, with
                                    // no server call.
                                    updateStatus(Driver.Status.UNLOGGED);
                                }

                            }
                        });

                    }
                });

            }
        }, 2000);

    }

    /**
     * Routes a status to a screen: UNLOGGED and TAXI_ASSIGNMENT clear the stored session and show
     * login, LOGGED checks the taxi with the server, and UNDEFINED resolves to the driver's own
     * status and recurses.
     */
    @Override
    public void updateStatus(Entity.EnumInterface status) {

        if (status.equals(Driver.Status.UNLOGGED) || status.equals(Driver.Status.TAXI_ASSIGNMENT)) {
            // Only the stored copies are cleared here; the static fields keep their objects until
            // they are reloaded or replaced.
            Preferences.saveObject(this, "driver", null);
            Preferences.saveObject(this, "taxi", null);
            Preferences.saveObject(this, "service", null);

            showView(new LoginView(this, view), false, false, null);

        } else if (status.equals(Driver.Status.LOGGED)) {

            // When either static is null the session is reset. Otherwise the server is queried
            // with taxi.
            if (driver == null || taxi == null) {

                Preferences.saveObject(this, "driver", null);
                Preferences.saveObject(this, "taxi", null);
                updateStatus(Driver.Status.UNLOGGED);

            } else {

                // The taxi's status, rating and entertainment flag come from the server; a blocked
                // or disabled taxi shows its plate in the alert and drops the driver to login.
                StatusManager.updateTaxiStatusFromServer(taxi.getId(), new Interfaces.TaxiStatus() {

                    @Override
                    public void onStatusUpdated(boolean connected, boolean locked, boolean disabled, Taxi.Status taxiStatus, float rating, boolean entertainment) {

                        if (connected && taxiStatus != null) {

                            if (locked) {
                                uiManager.showAlert("Error", "El vehículo de placa " + taxi.getPlate() + " ha sido bloqueado. Comunícate con la empresa para más información");
                                updateStatus(Driver.Status.UNLOGGED);
                                // Returns before the save below, so a blocked or disabled taxi is
                                // never written back.
                                return;
                            } else if (disabled) {
                                uiManager.showAlert("Error", "El vehículo de placa " + taxi.getPlate() + " ha sido inhabilitado. Comunícate con la empresa para más información");
                                updateStatus(Driver.Status.UNLOGGED);
                                return;
                            } else {
                                // Copies the server's answer onto the static taxi, so the dispatch
                                // that follows uses the fresh status.
                                taxi.setRating(rating);
                                taxi.setEntertainment(entertainment);
                                taxi.setStatus(taxiStatus);

                            }

                        } else {
                            MainActivity.this.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor");
                        }

                        // The taxi is saved whether or not the server answered. After a failed
                        // response, the stored copy is the unchanged static taxi.
                        Preferences.saveObject(MainActivity.this, "taxi", taxi);
                        // Picks the screen from the taxi status: ON_THE_WAY and ON_SERVICE fetch
                        // the service with routes and client, ON_INQUIRY fetches only the service,
                        // and any other status shows the status list.
                        if (Taxi.Status.ON_THE_WAY.equals(taxi.getStatus()) || Taxi.Status.ON_SERVICE.equals(taxi.getStatus()))
                            ServiceApiManager.getInstance().taxiService(taxi.getId(), new ApiCompletion.ServiceManagerDriverServiceAllCompletion() {
                                @Override
                                public void completion(int requestStatus, Service service, List<Route> routes, Client client) {

                                    // Only request status 1 opens the on-service view; any other
                                    // value falls back to the status list.
                                    switch (requestStatus) {
                                        case 1:
                                            showView(new OnServiceView(MainActivity.this, view, service, routes, taxi, driver, client), false, false, null);
                                            break;
                                        default:
                                            showView(new StatusView(MainActivity.this, view), false, false, null);
                                    }

                                }
                            }, new ErrorHandler(MainActivity.this, new ErrorHandler.Handler() {
                                @Override
                                public boolean handle(JSONObject json) {
                                    return false;
                                }

                                @Override
                                public void handleNetworkError() {
                                    // The retry calls updateStatus again with the same status, so
                                    // the whole taxi check repeats, including the server call.
                                    uiManager.showAlert("Error de internet", "Asegúrate de que tienes una conexión estable a internet e inténtalo nuevamente.", "Reintentar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            updateStatus(status);
                                        }
                                    });
                                }
                            }));
                        else if (Taxi.Status.ON_INQUIRY.equals(taxi.getStatus()))
                            ServiceApiManager.getInstance().taxiService(taxi.getId(), new ApiCompletion.ServiceManagerServiceCompletion() {
                                @Override
                                public void completion(int requestStatus, Service service) {

                                    switch (requestStatus) {
                                        case 1:

                                            // A positive client id opens the inquiry view; for
                                            // example, a client id of 0 falls through to the
                                            // status list.
                                            if (service.getClientId() > 0)
                                                showView(new InquiryView(MainActivity.this, view, service), true, false, null);
                                            else
                                                showView(new StatusView(MainActivity.this, view), false, false, null);
                                            break;
                                        default:
                                            showView(new StatusView(MainActivity.this, view), false, false, null);
                                    }

                                }
                            }, new ErrorHandler(MainActivity.this, new ErrorHandler.Handler() {
                                @Override
                                public boolean handle(JSONObject json) {
                                    return false;
                                }

                                @Override
                                public void handleNetworkError() {
                                    uiManager.showAlert("Error de internet", "Asegúrate de que tienes una conexión estable a internet e inténtalo nuevamente.", "Reintentar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            updateStatus(status);
                                        }
                                    });
                                }
                            }));
                        else
                            showView(new StatusView(MainActivity.this, view), false, false, null);

                        // Saved a second time once the dispatch above has been started; the
                        // completions run later and do not change the taxi in this method.
                        Preferences.saveObject(MainActivity.this, "taxi", taxi);
                    }

                });
            }

        } else if (status.equals(Driver.Status.UNDEFINED)) {

            // Defaults to UNLOGGED; the driver's own status is used only when both driver and taxi
            // are loaded, and a null status also maps to UNLOGGED.
            Driver.Status s = Driver.Status.UNLOGGED;

            if (driver != null && taxi != null) {
                Driver.Status c = driver.getStatus();
                s = c != null ? c : Driver.Status.UNLOGGED;
            }

            // For example, a stored driver whose status is LOGGED sends this call into the LOGGED
            // branch above.
            updateStatus(s);
        }

        // Runs at the end of every call, recursive ones included, so the splash is hidden
        // whichever screen was chosen.
        hidePresentation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracks whether the activity is showing; onPause sets it back to true.
        isInBackground = false;

        unlockScreen();

        // Each push type is handled in its own try block, so a failure in one does not stop the
        // others; a key is removed only after its handler returns, so a thrown exception leaves
        // the extras in place for the next resume.
        if (getIntent().getExtras() != null) {
            try {
                if (getIntent().getExtras().get("SERVICE_REQUEST") != null) {
                    // The SERVICE extra holds the service as a JSON string, parsed here into a
                    // Service object.
                    onServiceRequestedReceived(JSONSerializer.toObject((String) getIntent().getExtras().get("SERVICE"), Service.class));
                    getIntent().removeExtra("SERVICE_REQUEST");
                    getIntent().removeExtra("SERVICE");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (getIntent().getExtras().get("SERVICE_START") != null) {
                    onServiceStartReceived();
                    getIntent().removeExtra("SERVICE_START");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (getIntent().getExtras().get("SERVICE_CANCEL") != null) {
                    // REASON must equal the name of a CancellationReason constant; any other
                    // value, or a missing one, makes valueOf throw, which the catch absorbs.
                    onServiceCancellationReceived(Service.CancellationReason.valueOf(getIntent().getExtras().getString("REASON")));
                    getIntent().removeExtra("SERVICE_CANCEL");
                    getIntent().removeExtra("REASON");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (getIntent().getExtras().get("SERVICE_FINISH") != null) {
                    // COST is read as an int; Bundle.getInt returns 0 when the key is missing or
                    // holds another type.
                    onServiceFinishReceived(getIntent().getExtras().getInt("COST"));
                    getIntent().removeExtra("SERVICE_FINISH");
                    getIntent().removeExtra("COST");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (getIntent().getExtras().get("CHAT_MESSAGE") != null) {
                    // Passes true so the views know the message came from a notification tap.
                    onChatMessageReceived(JSONSerializer.toObject((String) getIntent().getExtras().get("MESSAGE"), ChatMessage.class), true);
                    getIntent().removeExtra("CHAT_MESSAGE");
                    getIntent().removeExtra("MESSAGE");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (getIntent().getExtras().get("SERVICE_COMPLETE") != null) {
                    onServiceCompleteReceived(getIntent().getExtras().getInt("COST"));
                    getIntent().removeExtra("SERVICE_COMPLETE");
                    getIntent().removeExtra("COST");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (getIntent().getExtras().get("SERVICE_CONTINUE") != null) {
                    onServiceContinueReceived();
                    getIntent().removeExtra("SERVICE_CONTINUE");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (getIntent().getExtras().get("SERVICE_DESTINATION_CHANGED") != null) {
                    onServiceDestinationChangedReceived();
                    getIntent().removeExtra("SERVICE_DESTINATION_CHANGED");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Reads SERVICE_FINISH as a string; the block above removes that key once its
                // handler returns, so this path is taken only when the key is still present, and
                // getString gives null when the value is not a string.
                final String request = getIntent().getExtras().getString("SERVICE_FINISH");
                final String cost = getIntent().getExtras().getString("COST");
                // Confirmation counts as set whenever the key holds a string, whatever that string
                // is.
                final boolean confirmation = getIntent().getExtras().getString("confirmation") != null;

                // Not removed here; the dialog's buttons remove SERVICE_FINISH when the driver
                // answers.
                if (request != null)
                    onServiceFinishReceived(cost, confirmation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Clears any notifications still shown for these push types, since the activity is now in
        // front.
        PushNotification.cancelNotification(this, MessagingService.SERVICE_START);
        PushNotification.cancelNotification(this, MessagingService.SERVICE_CANCEL);
        PushNotification.cancelNotification(this, MessagingService.SERVICE_FINISH);
        PushNotification.cancelNotification(this, MessagingService.SERVICE_COMPLETE);
        PushNotification.cancelNotification(this, MessagingService.SERVICE_CONTINUE);

        PushNotification.cancelNotification(this, MessagingService.SERVICE_DESTINATION_CHANGED);

        try {
            // A missing or non-numeric ALERT value throws and is caught; only a positive id is
            // handed to onAlertReceived.
            final int alertId = Integer.parseInt(Preferences.getValue(this, "ALERT"));
            if (alertId > 0)
                onAlertReceived(alertId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the activity as not showing until the next onResume.
        isInBackground = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated before the superclass adds to it; returning true keeps it visible.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The current action listener sees every selected id first, whatever the switch below
        // does.
        getActivityActionListener().onOptionsItemSelected(id);

        // The three settings entries are consumed here with true; any other item goes to the
        // superclass.
        switch (id) {
            case R.id.profile_settings:
                break;
            case R.id.service_history_settings:
                break;
            case R.id.exit_settings:
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public synchronized void onServiceRequestedReceived(final Service service) {

        if (driver == null || taxi == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (currentView == null) return;

                // A street request becomes the current service right away: the taxi turns
                // ON_SERVICE, the rate calculator opens, the destination is spoken and the sound
                // and vibration play.
                if (service.getRequestType().equals(Service.RequestType.STREET)) {

                    MainActivity.service = service;
                    Preferences.saveObject(MainActivity.this, "service", service);
                    taxi.setStatus(Taxi.Status.ON_SERVICE);
                    Preferences.saveObject(MainActivity.this, "taxi", taxi);

                    // A map view is quit first, and the calculator is shown only once its exit
                    // animation has finished.
                    if (currentView instanceof MapView) {
                        currentView.quit(false, new UIManager.UIManagerAnimationDelegate() {
                            @Override
                            public void onAnimationFinished(boolean animated) {
                                showView(new RateCalculatorView(MainActivity.this, view), true, false, null);
                            }
                        });
                    } else {
                        showView(new RateCalculatorView(MainActivity.this, view), true, false, null);
                    }

                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }

                    // Speech waits for onInit because the engine cannot speak before it is ready;
                    // QUEUE_FLUSH drops anything still queued.
                    tts = new TextToSpeech(MainActivity.this, new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            if (status != TextToSpeech.ERROR) {
                                tts.setLanguage(Locale.getDefault());
                                tts.speak(service.getDestinationAddress(), TextToSpeech.QUEUE_FLUSH, null);
                            }
                        }
                    });

                    // Each player is released once its sound has played.
                    MediaPlayer player = MediaPlayer.create(MainActivity.this, R.raw.new_service);
                    player.setOnCompletionListener(MediaPlayer::release);
                    player.start();
                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000);

                } else {

                    // A company id of -1 is handled as a service start; other requests are only
                    // added to the list when the taxi is FREE and the status list is showing.
                    if (service.getCompanyId() == -1) {

                        onServiceStartReceived();

                    } else if (Taxi.Status.FREE.equals(taxi.getStatus()) && currentView instanceof StatusView) {
                        ((StatusView) currentView).addService(service);
                    }

                }

            }
        });
    }

    /**
     * Reloads taxi and driver from Preferences and does nothing when no taxi is stored or it is
     * already ON_THE_WAY.
     */
    public synchronized void onServiceStartReceived() {

        final Taxi taxi = Preferences.getObject(this, Taxi.class, "taxi");
        final Driver driver = Preferences.getObject(this, Driver.class, "driver");

        if (taxi == null || Taxi.Status.ON_THE_WAY.equals(taxi.getStatus()))
            return;

        // With no error handler passed, only request status 1 has any effect: it opens the
        // on-service view and stores the taxi as ON_SERVICE.
        ServiceApiManager.getInstance().taxiService(taxi.getId(), new ApiCompletion.ServiceManagerDriverServiceAllCompletion() {
            @Override
            public void completion(int requestStatus, Service service, List<Route> routes, Client client) {

                switch (requestStatus) {
                    case 1:

                        showView(new OnServiceView(MainActivity.this, view, service, routes, taxi, driver, client), false, false, null);
                        taxi.setStatus(Taxi.Status.ON_SERVICE);
                        Preferences.saveObject(MainActivity.this, "taxi", taxi);

                        break;
                }

            }
        }, null);
    }

    @Override
    public void onServiceCancellationReceived(final Service service) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (driver == null || taxi == null)
                    return;

                if (Taxi.Status.FREE.equals(taxi.getStatus())
                        || Taxi.Status.ON_THE_WAY.equals(taxi.getStatus())
                        || Taxi.Status.BUSY.equals(taxi.getStatus())) {
                    Log.d("SERVICE_CANCEL", "onServiceCancellationReceived 1");

                    if (currentView instanceof StatusView) {
                        ((StatusView) currentView).removeService(service);
                    }else if(currentView instanceof MapView){
                        ((MapView) currentView).serviceCancelling.onServiceCancelled(service,true);
                    }

                }

            }
        });

    }

    /**
     * A client cancellation takes effect only while the taxi is on the way or in service and the
     * on-service view is showing; the taxi then goes back to FREE and the status list.
     */
    public synchronized void onServiceCancellationReceived(Service.CancellationReason reason) {

        final Taxi taxi = Preferences.getObject(this, Taxi.class, "taxi");
        final Driver driver = Preferences.getObject(this, Driver.class, "driver");

        if (driver == null || taxi == null)
            return;

        if ((Taxi.Status.ON_THE_WAY.equals(taxi.getStatus()) || Taxi.Status.ON_SERVICE.equals(taxi.getStatus())) && currentView instanceof OnServiceView) {

            showView(new StatusView(this, view), false, false, null);

            taxi.setStatus(Taxi.Status.FREE);
            Preferences.saveObject(this, "taxi", taxi);

            String msg = "El servicio ha sido cancelado por el cliente.";

            // For example, a null reason leaves only the first sentence; otherwise the reason's
            // name is appended after a blank line.
            if (reason != null) msg += "\n\nMotivo: " + reason.getName();

            uiManager.showAlert("Cancelación", msg);
        }

    }

    /**
     * Removes the service by id only when the taxi is FREE or BUSY and the status list is showing.
     */
    public synchronized void onServiceRemoveReceived(int serviceId) {

        final Taxi taxi = Preferences.getObject(this, Taxi.class, "taxi");
        final Driver driver = Preferences.getObject(this, Driver.class, "driver");

        if (driver == null || taxi == null)
            return;

        if ((Taxi.Status.FREE.equals(taxi.getStatus()) || Taxi.Status.BUSY.equals(taxi.getStatus()))
                && currentView instanceof StatusView) {

            ((StatusView) currentView).removeService(serviceId);
        }

    }

    /**
     * Chat messages are handled only while the taxi is ON_THE_WAY; the map, on-service and chat
     * views each get them through their own method.
     */
    public synchronized void onChatMessageReceived(ChatMessage message, boolean fromPush) {

        final Taxi taxi = Preferences.getObject(this, Taxi.class, "taxi");

        if (taxi == null || !Taxi.Status.ON_THE_WAY.equals(taxi.getStatus()))
            return;

        if (currentView instanceof MapView) {
            ((MapView) currentView).onChatMessageReceived(message);
        } else if (currentView instanceof OnServiceView) {
            ((OnServiceView) currentView).onChatMessageReceived(message, fromPush);
        } else if (currentView instanceof ChatView) {
            ((ChatView) currentView).didReceiveChatMessage(message, false);
        }

    }

    /**
     * Reached when the client declines to finish; it only unlocks the screen and tells the driver,
     * and only during ON_SERVICE on the on-service view.
     */
    public void onServiceContinueReceived() {

        final Taxi taxi = Preferences.getObject(this, Taxi.class, "taxi");

        if (taxi == null || !Taxi.Status.ON_SERVICE.equals(taxi.getStatus()))
            return;

        if (currentView instanceof OnServiceView) {
            uiManager.unlockScreen();
            uiManager.showAlert("No finalizado", "El cliente ha decidido continuar con el servicio");
        }

    }

    public void onServiceDestinationChangedReceived() {

        final Taxi taxi = Preferences.getObject(this, Taxi.class, "taxi");

        if (taxi == null || !Taxi.Status.ON_SERVICE.equals(taxi.getStatus()))
            return;

        if (currentView instanceof OnServiceView) {

            // The screen stays locked while the service is fetched again.
            uiManager.lockScreen(true);

            ServiceApiManager.getInstance().taxiService(taxi.getId(), new ApiCompletion.ServiceManagerDriverServiceAllCompletion() {
                @Override
                public void completion(int requestStatus, Service service, List<Route> routes, Client client) {

                    switch (requestStatus) {
                        case 1:
                            // The view is rebuilt with the new routes and the static driver, since
                            // this method loads only the taxi.
                            showView(new OnServiceView(MainActivity.this, view, service, routes, taxi, driver, client), false, false, null);
                            // The new partial cost is formatted with the default locale; for
                            // example 12500 becomes "12,500" under an English locale, giving
                            // "$12,500".
                            uiManager.showAlert("Cambio de destino", "El cliente cambió su destino:\n\nEl valor a cobrar es $" + NumberFormat.getInstance().format(service.getPartialCost()) + ".");
                            break;
                        default:
                            showView(new StatusView(MainActivity.this, view), false, false, null);
                    }

                }
            }, new ErrorHandler(this, new ErrorHandler.Handler() {
                @Override
                public boolean handle(JSONObject status) {
                    return false;
                }

                @Override
                public void handleNetworkError() {
                    uiManager.showAlert("Error de internet", "Asegúrate de que tienes una conexión estable a internet e inténtalo nuevamente.", "Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry calls this method again, which checks the taxi status and
                            // view afresh before fetching.
                            onServiceDestinationChangedReceived();
                        }
                    });
                }
            }));

        }

    }

    /**
     * The finish request reaches the service view, or the street calculator's handler, only during
     * ON_SERVICE.
     */
    public synchronized void onServiceFinishReceived(final int partialCost) {

        final Taxi taxi = Preferences.getObject(this, Taxi.class, "taxi");

        if (taxi == null || !Taxi.Status.ON_SERVICE.equals(taxi.getStatus()))
            return;

        if (currentView instanceof OnServiceView) {
            ((OnServiceView) currentView).onServiceFinishReceived(partialCost);
        } else if (currentView instanceof RateCalculatorView) {
            // The calculator path converts the cost to text and opens the confirmation dialog with
            // continued false; for example 8000 becomes "8000".
            onServiceFinishReceived(String.valueOf(partialCost), false);
        }

    }

    /**
     * Runs only during ON_SERVICE on the on-service view; the service is fetched to decide whether
     * an inquiry follows.
     */
    public synchronized void onServiceCompleteReceived(final int price) {

        final Taxi taxi = Preferences.getObject(this, Taxi.class, "taxi");
        final Driver driver = Preferences.getObject(this, Driver.class, "driver");

        if (taxi == null || !Taxi.Status.ON_SERVICE.equals(taxi.getStatus()))
            return;

        if (currentView instanceof OnServiceView) {

            ServiceApiManager.getInstance().taxiService(taxi.getId(), new ApiCompletion.ServiceManagerServiceCompletion() {
                @Override
                public void completion(int requestStatus, Service service) {

                    switch (requestStatus) {
                        case 1:

                            // With a client the taxi goes ON_INQUIRY and the inquiry view opens;
                            // without one it goes FREE and the status list shows.
                            if (service.getClientId() > 0) {
                                showView(new InquiryView(MainActivity.this, view, service), false, false, null);
                                taxi.setStatus(Taxi.Status.ON_INQUIRY);
                            } else {
                                taxi.setStatus(Taxi.Status.FREE);
                                showView(new StatusView(MainActivity.this, view), false, false, null);
                            }

                            Preferences.saveObject(MainActivity.this, "taxi", taxi);

                            // The final price comes from the push payload, not from the fetched
                            // service.
                            uiManager.showAlert("Finalizado", "El valor a cobrar es $" + NumberFormat.getInstance().format(price));
                            break;
                        default:

                    }

                }
            }, new ErrorHandler(this, null));


        }

    }

    /**
     * With continued true, the current service is completed locally with no dialog; otherwise a
     * confirmation dialog shows the cost while it is spoken aloud and an alert sound plays.
     */
    public void onServiceFinishReceived(final String partialCost, final boolean continued) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Closes the keyboard before a new view or the dialog appears.
                dismissKeyBoard();

                if (continued) {
                    // Marks the static service COMPLETED and moves the taxi to ON_INQUIRY, saving
                    // both before choosing the screen.
                    service.setStatus(Service.Status.COMPLETED);
                    MainActivity.service = service;

                    taxi.setStatus(Taxi.Status.ON_INQUIRY);

                    Preferences.saveObject(MainActivity.this, "service", service);
                    Preferences.saveObject(MainActivity.this, "taxi", taxi);

                    // Street services have no client inquiry, so they return to the status list;
                    // other types open the inquiry view.
                    if (!Service.RequestType.STREET.equals(service.getRequestType()))
                        showView(new InquiryView(MainActivity.this, view, service), true, false, null);
                    else
                        showView(new StatusView(MainActivity.this, view), false, false, null);

                    return;
                }

                // The "$$$" marker is replaced with "$" plus the cost; for example, "15000" shows
                // as "$15000".
                final String msg = "El usuario desea finalizar el servicio ahora mismo. El valor a cobrar es de: $$$.\n\n¿Quieres finalizar ahora?";

                // The spoken variant names the currency as "pesos" in words, with no sign.
                final String ttsMsg = "El usuario desea finalizar el servicio ahora mismo. El valor a cobrar es de: " + partialCost + " pesos.\n\n¿Quieres finalizar ahora?";

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Finalizar servicio")
                        .setMessage(msg.replace("$$$", "$" + partialCost))
                        .setPositiveButton("Finalizar", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                // Removing SERVICE_FINISH keeps a later onResume from raising this
                                // dialog again.
                                uiManager.lockScreen(true);
                                getIntent().removeExtra("SERVICE_FINISH");

                                ServiceManager.complete(service, new ServiceManager.ServiceCompleting() {

                                    @Override
                                    public void onServiceCompleted(Service updatedService) {

                                        // The server's copy becomes the static service, marked
                                        // COMPLETED, before both objects are saved.
                                        updatedService.setStatus(Service.Status.COMPLETED);
                                        service = updatedService;

                                        taxi.setStatus(Taxi.Status.ON_INQUIRY);

                                        Preferences.saveObject(MainActivity.this, "service", service);
                                        Preferences.saveObject(MainActivity.this, "taxi", taxi);

                                        if (!Service.RequestType.STREET.equals(service.getRequestType()))
                                            showView(new InquiryView(MainActivity.this, view, updatedService), true, false, null);
                                        else
                                            showView(new StatusView(MainActivity.this, view), false, false, null);
                                    }

                                    @Override
                                    public void onServiceCompleteNotAvailable(Service updatedService) {
                                        uiManager.unlockScreen();

                                        // State is cleared only when the unavailable service is
                                        // the current one; otherwise the screen is just unlocked.
                                        if (service != null && service.getId() == updatedService.getId()) {
                                            service = null;
                                            Preferences.saveObject(MainActivity.this, "service", null);

                                            taxi.setStatus(Taxi.Status.FREE);
                                            Preferences.saveObject(MainActivity.this, "taxi", taxi);
                                            showView(new StatusView(MainActivity.this, view), true, false, null);

                                            uiManager.showAlert("No disponible", "Lo sentimos, el servicio seleccionado ya no se encuentra disponible o ha sido cancelado por el usuario.");
                                        }
                                    }

                                    @Override
                                    public void onServiceCompleteFailed() {
                                        // The dialog has already closed, so the service and taxi
                                        // stay as they were.
                                        uiManager.unlockScreen();
                                        uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Seguir en servicio", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                uiManager.lockScreen(true);
                                uiManager.setLoadingText("Continuando con el servicio...");
                                getIntent().removeExtra("SERVICE_FINISH");
                                // Asks the server to keep the service running; the answer arrives
                                // at rateCalculatorInterface.continueInService.
                                RateCalculatorManager.continueInService(service, rateCalculatorInterface);
                            }
                        })
                        .show();

                // Any earlier announcement is stopped before the new engine is built.
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                }

                tts = new TextToSpeech(MainActivity.this, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status != TextToSpeech.ERROR) {
                            tts.setLanguage(Locale.getDefault());
                            tts.speak(ttsMsg, TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                });

                // Each player is created for one playback and released when it completes.
                MediaPlayer player = MediaPlayer.create(MainActivity.this, R.raw.alert);
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        });

    }


    // Calculator interface

    final RateCalculatorManager.RateCalculatorInterface rateCalculatorInterface = new RateCalculatorManager.RateCalculatorInterface() {

        // Only continueInService does any work here; the other four callbacks have empty bodies,
        // so those events are ignored by this activity.
        @Override
        public void serviceDownloaded(Service service, List<Route> routes, Taxi taxi, Driver driver) {

        }

        @Override
        public void serviceRequested(Service service, Taxi taxi, Driver driver) {

        }

        @Override
        public void serviceFinished(boolean connected) {

        }

        @Override
        public void busyTaxi() {

        }

        @Override
        public void continueInService(boolean connected) {
            // Unlocks the screen locked by the "Seguir en servicio" button or by a retry.
            uiManager.unlockScreen();
            // A failed request offers a retry that locks the screen again and repeats the call
            // with this same interface, so the cycle goes on until a connected answer arrives.
            if (!connected)
                new AlertDialog.Builder(MainActivity.this).setTitle("Error").setMessage("Ha ocurrido un error al realizar la petición\n\n¿Deseas intentarlo nuevamente?").setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        uiManager.lockScreen(true);
                        uiManager.setLoadingText("Reintentando...");
                        RateCalculatorManager.continueInService(service, rateCalculatorInterface);
                    }
                }).show();
            else
                showView(new RateCalculatorView(MainActivity.this, view), true, false, null);
        }

    };

    @Override
    public void onDestroy() {

        // Shuts down the last speech engine so it does not outlive the activity.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        // Cancels the splash task if it has not run yet; the null check covers a close before
        // create set the timer.
        if (timer != null)
            timer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);

        super.onDestroy();
    }

    /**
     * Static so the same instance is registered in create and unregistered in onDestroy; it reads
     * the static driver to decide whether the server is told.
     */
    static final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String refreshedToken = intent.getStringExtra("token");
            Log.d("Firebase", "onReceive token: " + (refreshedToken != null ? "received" : "null"));

            if (refreshedToken != null) {
                // Stores the token through the receiving context, the same way create does, and
                // sends it only when a driver is logged in.
                Preferences.saveValue(context, "gcmToken", refreshedToken);

                if (driver != null)
                    Communicator.sendGetRequest(Strings.SERVER_DRIVER_TOKEN + "?t=" + refreshedToken + "&id=" + driver.getId(), null);
            }

        }
    };

}
