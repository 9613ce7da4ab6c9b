/*
 * Drives the main screen of a logged-in driver: it shows the driver's name and rating, the taxi
 * plate, a free/busy button, a list of available services and an options menu. It reads and writes
 * the shared driver, taxi and service held statically in MainActivity and their stored copies in
 * Preferences under the keys "taxi", "service" and "driver". Building it resets the taxi to FREE
 * and loads the service list; taps then go through StatusManager, ServiceManager and
 * ServiceApiManager. Most request paths lock the screen before sending and unlock it in their
 * callbacks.
 */
package com.renneren.taxi.ui.view.status;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.client.entity.Client;
import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.location.Coordinate;
import com.renneren.server.Communicator;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.taxi.MainActivity;
import com.renneren.taxi.R;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.firebase.MessagingService;
import com.renneren.taxi.ui.view.OccasionalTravelCard.OccasionalTravelCardView;
import com.renneren.taxi.ui.view.login.LoginManager;
import com.renneren.taxi.ui.view.login.LoginView;
import com.renneren.taxi.ui.view.map.MapView;
import com.renneren.taxi.ui.view.onservice.OnServiceView;
import com.renneren.taxi.ui.view.profile.ProfileView;
import com.renneren.taxi.ui.view.request.RequestView;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRListView;
import com.renneren.ui.view.DRView;
import com.renneren.util.Images;
import com.renneren.util.JSONSerializer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;

public class StatusView extends DRView implements
        ServiceAdapter.OnServiceItemClickListener,
        ServiceManager.ServiceConfirming {

    /**
     * Static, so its value is shared by every StatusView; it turns false after the first
     * successful fetch of available services.
     */
    private static boolean loadByFirstTime = true;

    private FloatingActionButton statusButton;
    private FloatingActionButton newServiceButton;

    /**
     * Null until a fetch completes, an empty list is built or addService runs; addService and both
     * removeService overloads check for null, while other callers use it directly.
     */
    private ServiceAdapter serviceAdapter;
    private ServiceManager serviceManager;

    private CollapsingToolbarLayout collapsingToolbarLayout;

    /**
     * Builds the view from the shared MainActivity driver and taxi, so both must be set before
     * this screen is shown.
     */
    public StatusView(final DRActivity drActivity, ViewGroup parentView) {
        super(drActivity, parentView, R.layout.view_status);

        drActivity.unlockOrientationMode();

        collapsingToolbarLayout = view.findViewById(R.id.toolbar_layout);

        TextView driverNameTextView = view.findViewById(R.id.driver_name_text_view);
        driverNameTextView.setText(MainActivity.driver.getName());

        RatingBar driverRatingBar = view.findViewById(R.id.driver_rating_bar);
        driverRatingBar.setRating(MainActivity.driver.getRating());

        collapsingToolbarLayout.setTitle(MainActivity.taxi.getPlate());

        statusButton = view.findViewById(R.id.status_fab_button);
        newServiceButton = view.findViewById(R.id.new_service_fab_button);

        // The stored copy of the taxi, not the static one, decides whether a driver may create a
        // service; INVISIBLE hides the button but keeps its place in the layout.
        Taxi taxi = Preferences.getObject(drActivity, Taxi.class, "taxi");
        if (!taxi.isEntertainment()){
            newServiceButton.setVisibility(View.INVISIBLE);
        }

        statusButton.setOnClickListener(new View.OnClickListener() {
            // One callback instance is created with the listener and reused for every tap; both of
            // its paths unlock the screen locked in onClick.
            StatusManager.ChangeStatus changeStatus = new StatusManager.ChangeStatus() {
                @Override
                public void onChangeStatusSuccess(Taxi.Status status) {
                    drActivity.uiManager.unlockScreen();
                    MainActivity.taxi.setStatus(status);
                    Preferences.saveObject(drActivity, "taxi", MainActivity.taxi);
                    // The static taxi, its stored copy and the button are all updated only after
                    // the server has accepted the change.
                    setStatus(status);
                }

                @Override
                public void onChangeStatusSuccessFailed() {
                    drActivity.uiManager.unlockScreen();
                    drActivity.uiManager.showAlert("Error","No ha sido posible cambiar el estado, intente nuevamente.");
                }
            };
            @Override
            public void onClick(View v) {

                // The lock is released by one of the changeStatus callbacks above.
                drActivity.uiManager.lockScreen(true);

                // Only FREE and BUSY toggle; for any other status no request is sent from this
                // tap.
                if (Taxi.Status.FREE.equals(MainActivity.taxi.getStatus()))
                    StatusManager.changeStatus(MainActivity.taxi.getId(), Taxi.Status.BUSY, changeStatus);
                if (Taxi.Status.BUSY.equals(MainActivity.taxi.getStatus()))
                    StatusManager.changeStatus(MainActivity.taxi.getId(), Taxi.Status.FREE, changeStatus);

            }
        });

        // Opens RequestView for a new service prefilled with the taxi's service type and the
        // driver and taxi ids, and with company id -1; the screen locked here is not unlocked in
        // this listener.
        newServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                drActivity.uiManager.lockScreen(true);

                Service service = new Service();
                service.setType(MainActivity.taxi.getServiceType());
                service.setDriverId(MainActivity.driver.getId());
                service.setTaxiId(MainActivity.taxi.getId());
                service.setCompanyId(-1);
                drActivity.showView(new RequestView(drActivity, DRActivity.view, service, MainActivity.taxi, MainActivity.driver), true, false, null);

            }
        });

        // Opening this screen always resets the taxi to FREE, both locally (the static and the
        // stored copy) and on the server. The null callback means the server's reply is ignored.
        MainActivity.taxi.setStatus(Taxi.Status.FREE);
        Preferences.saveObject(drActivity, "taxi", MainActivity.taxi);

        StatusManager.changeStatus(MainActivity.taxi.getId(), MainActivity.taxi.getStatus(), null);

        // Paints the button for FREE to match the reset just made.
        setStatus(MainActivity.taxi.getStatus());

        // Held until the service list is ready; each branch below, or the fetch callback, releases
        // it.
        drActivity.uiManager.lockScreen(true);

        Log.d("currentView", "loadByFirstTime: " + loadByFirstTime + " - serviceAdapter: " + serviceAdapter);
        if (!loadByFirstTime && serviceAdapter != null) {
            serviceAdapter.rebuild((ViewGroup) view.findViewById(R.id.service_list_container), null);

            drActivity.uiManager.unlockScreen();
        }
        else{
            // Services are fetched only while the taxi is FREE; otherwise an empty adapter fills
            // the list container.
            if (Taxi.Status.FREE.equals(MainActivity.taxi.getStatus()))
                updateServiceListFromServer();
            else{
                serviceAdapter = new ServiceAdapter(drActivity, (ViewGroup) view.findViewById(R.id.service_list_container), new ArrayList<Service>(), this);
                drActivity.uiManager.unlockScreen();
            }
        }

        // A location timer is started each time this view is built, and exit_settings stops it at
        // logout.
        MessagingService.startLocationTimer(drActivity);

        // When no location provider is on, "Activar" opens the system location settings through
        // that action string, and "Cancelar" just closes the dialog.
        if (!DRActivity.location.isProviderEnabled()) {
            drActivity.uiManager.showAlert("GPS desactivado", "El servicio de localización está desactivado.", "Activar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    drActivity.startActivity(intent);
                }
            },"Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

        }

        // A zero value means no logo resource is set, and the layout's own image stays.
        if (MainActivity.statusBackgroundLogo != 0){
            ImageView imageView = view.findViewById(R.id.status_background_logo);
            imageView.setImageResource(MainActivity.statusBackgroundLogo);
        }

    }

    /**
     * The toolbar must become the support action bar here, before the company icon inside it is
     * loaded.
     */
    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        drActivity.setSupportActionBar(toolbar);

        setNavigationIcon();

    }

    /**
     * Fetches the company image URL with a blocking request and downloads the drawable on a
     * background thread, then sets it on the main thread. When no drawable comes back it falls
     * back to a launcher icon picked by service type: DELUXE gets its own icon, every other type
     * gets MainActivity.appLogo.
     */
    private void setNavigationIcon(){
        final ImageView imageView = view.findViewById(R.id.company_icon_image_view);

        new AsyncTask<Void, Void, Drawable>(){
            @Override
            protected Drawable doInBackground(Void... voids) {

                String url = Communicator.sendSyncGetRequest(Strings.SESSION_COMPANY_IMAGE_URL,"?id=" + MainActivity.taxi.getCompanyId());
                return Images.getDrawable(url);

            }

            @Override
            protected void onPostExecute(Drawable drawable) {

                if (drawable != null) {

                    // Lets the image view resize to the downloaded image's aspect ratio.
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageDrawable(drawable);

                }
                else
                    imageView.setImageResource(Service.Type.DELUXE.equals(MainActivity.taxi.getServiceType()) ? R.mipmap.ic_launcher_2 : MainActivity.appLogo);


            }

        }.execute();

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Changes only the button's look: FREE gets one tint and image, every other status shows the
     * busy look.
     */
    private void setStatus(Taxi.Status status) {

        if (Taxi.Status.FREE.equals(status)){
            statusButton.setBackgroundTintList(ColorStateList.valueOf(drActivity.getResources().getColor(R.color.button_background_2)));
            statusButton.setImageResource(R.drawable.libre);
        }
        else{
            statusButton.setBackgroundTintList(ColorStateList.valueOf(drActivity.getResources().getColor(R.color.button_background_4)));
            statusButton.setImageResource(R.drawable.ocupado);
        }

    }

    /**
     * Fetches services near the last known location for the stored taxi. Without a location no
     * request is made and an empty list is shown at once.
     */
    private void updateServiceListFromServer() {


        Coordinate location  = DRActivity.location.getLocation();
        if (location != null) {

            final Taxi taxi = Preferences.getObject(drActivity, Taxi.class, "taxi");

            ServiceApiManager
                    .getInstance()
                    .available(taxi, location.getLatitude(), location.getLongitude(), new ApiCompletion.ServiceManagerAvailableServicesCompletion() {
                @Override
                public void completion(List<Service> services) {

                    // Cleared only on success, so a failed fetch leaves the flag set for the next
                    // StatusView.
                    loadByFirstTime = false;

                    // The adapter is rebuilt inside the list container each time, replacing any
                    // earlier one.
                    serviceAdapter = new ServiceAdapter(drActivity, (ViewGroup) view.findViewById(R.id.service_list_container), services, StatusView.this);

                    drActivity.uiManager.unlockScreen();

                }

            }, new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                @Override
                public boolean handle(JSONObject result) {

                    return false;

                }

                @Override
                public void handleNetworkError() {

                    // A network error ends with the screen unlocked and the list left as it was.
                    drActivity.uiManager.unlockScreen();

                }

            }));

        }
        else {

            serviceAdapter = new ServiceAdapter(drActivity, (ViewGroup) view.findViewById(R.id.service_list_container), new ArrayList<Service>(), this);
            drActivity.uiManager.unlockScreen();

        }

    }

    /**
     * The first added service creates the adapter with a one-item list; later ones are passed to
     * the existing adapter.
     */
    public void addService(Service service) {

        List<Service> serviceList = new ArrayList<>();
        if (serviceAdapter == null) {
            serviceList.add(service);
            serviceAdapter = new ServiceAdapter(drActivity, (ViewGroup) view.findViewById(R.id.service_list_container), serviceList, StatusView.this);
        }
        else{
            serviceAdapter.addService(service);
        }

    }

    /**
     * Does nothing while no adapter exists; the same holds for the id-based overload below.
     */
    public void removeService(Service aService) {

        if (serviceAdapter != null)
            serviceAdapter.removeService(aService);

    }

    public void removeService(int id) {

        if (serviceAdapter != null)
            serviceAdapter.removeService(id);

    }

    /**
     * Confirms the tapped service through ServiceManager, whose completion code picks the path: 1
     * loads the taxi's current service and opens OnServiceView, 2 removes it as taken and alerts,
     * 3 reports a connection error. No other code is handled here.
     */
    @Override
    public void onServiceItemSelected(Service selectedService) {

        if (selectedService != null) {

            drActivity.uiManager.lockScreen(true);

            Log.i("selectedService", "" + selectedService);

            // The manager is kept in a field so it stays referenced while its confirm request
            // runs.
            serviceManager = new ServiceManager(drActivity, selectedService, MainActivity.taxi, MainActivity.driver, null);
            serviceManager.confirm(new ApiCompletion.ServiceManagerSimpleCompletion() {
                @Override
                public void completion(int status) {

                    switch (status) {

                        case 1: {

                            final Taxi taxi = Preferences.getObject(drActivity, Taxi.class, "taxi");
                            final Driver driver = Preferences.getObject(drActivity, Driver.class, "driver");

                            ServiceApiManager
                                    .getInstance()
                                    .taxiService(taxi.getId(), new ApiCompletion.ServiceManagerDriverServiceAllCompletion() {
                                        @Override
                                        public void completion(int status, Service service, List<Route> routes, Client client) {
                                            // On code 1 the service returned by the server, not
                                            // the tapped one, is removed from the list; the stored
                                            // taxi copy is set to ON_THE_WAY, while
                                            // MainActivity.taxi is not changed in this path.
                                            if (status == 1) {

                                                serviceAdapter.removeService(service);

                                                drActivity.showView(new OnServiceView(drActivity, DRActivity.view, service, routes, taxi, driver, client), false, false, null);

                                                taxi.setStatus(Taxi.Status.ON_THE_WAY);
                                                Preferences.saveObject(drActivity, "taxi", taxi);

                                            }

                                            // Unlocks whatever the lookup's code was, so a code
                                            // other than 1 just returns to this screen.
                                            drActivity.uiManager.unlockScreen();

                                        }

                                    }, null);

                            break;
                        }
                        case 2:

                            serviceAdapter.removeService(selectedService);

                            drActivity.uiManager.showAlert("No disponible", "Lo sentimos, el servicio seleccionado ya no se encuentra disponible.");
                            drActivity.uiManager.unlockScreen();

                            break;

                        case 3:

                            drActivity.uiManager.unlockScreen();
                            drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");

                            break;

                    }

                }

            });

        }
        else{

            // A null selection is treated as no longer available and is also passed to the
            // adapter's removal.
            drActivity.uiManager.showAlert("No disponible", "Lo sentimos, el servicio seleccionado ya no se encuentra disponible.");
            serviceAdapter.removeService(selectedService);
        }

    }

    /**
     * Called by ServiceManager once a service is confirmed: it marks the service RESERVED and the
     * taxi ON_THE_WAY in both the static and stored copies, then opens the map for the trip.
     */
    @Override
    public void onServiceConfirmed(final Service aService) {

        drActivity.uiManager.unlockScreen();

        serviceAdapter.removeService(aService);

        aService.setStatus(Service.Status.RESERVED);

        MainActivity.service = aService;
        MainActivity.taxi.setStatus(Taxi.Status.ON_THE_WAY);

        Preferences.saveObject(drActivity, "service", aService);
        Preferences.saveObject(drActivity, "taxi", MainActivity.taxi);

        drActivity.showView(new MapView(drActivity, DRActivity.view, null, null), true, false, null);

    }

    @Override
    public void onServiceConfirmNotAvailable(Service aService) {

        // The service is taken out of the list before the alert so the driver cannot select it
        // again.
        serviceAdapter.removeService(aService);

        drActivity.uiManager.showAlert("No disponible", "Lo sentimos, el servicio seleccionado ya no se encuentra disponible.");
        drActivity.uiManager.unlockScreen();

    }

    @Override
    public void onServiceConfirmFailed() {

        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

    }

    /**
     * Each menu id opens its own screen: profile, occasional travel card, service history, or
     * logout.
     */
    @Override
    public void onOptionsItemSelected(int id) {
        super.onOptionsItemSelected(id);

        switch (id){
            case R.id.profile_settings:{

                drActivity.showView(new ProfileView(drActivity, DRActivity.view), true, false, null);

            }break;
            case R.id.occasional_travel_card_settings:
                drActivity.showView(new OccasionalTravelCardView(drActivity, DRActivity.view), true, false, null);
                break;
            case R.id.service_history_settings:{

                // Renders one history row per service, writing "No definido" for any field that is
                // zero, null or, for the destination, empty.
                DRListView.DRAdapter adapter = new DRListView.DRAdapter<Service>(drActivity, R.layout.view_history_service_item) {

                    @Override
                    public void setView(View view, Service service) {

                        TextView dateTextView = view.findViewById(R.id.date_text_view);
                        // The creation time is read as epoch milliseconds and shown on a 12-hour
                        // clock with AM/PM, using the device's default locale for day and month
                        // names.
                        dateTextView.setText(service.getCreationTime() != 0 ? new SimpleDateFormat("EEE dd MMM yyyy - hh:mm aa").format(new Date(service.getCreationTime())) : "No definido");

                        TextView originTextView = view.findViewById(R.id.origin_text_view);
                        originTextView.setText(service.getOriginAddress() != null ? service.getOriginAddress() : "No definido");

                        TextView destinationTextView = view.findViewById(R.id.destination_text_view);
                        destinationTextView.setText(service.getDestinationAddress() != null && !service.getDestinationAddress().isEmpty() ? service.getDestinationAddress() : "No definido");

                        TextView costTextView = view.findViewById(R.id.cost_text_view);
                        costTextView.setText(service.getCost() != 0 ? "$" + service.getCost() : "No definido");

                        TextView clientNameTextView = view.findViewById(R.id.client_name_text_view);
                        clientNameTextView.setText(service.getClientName() != null ? service.getClientName() : "No definido");

                        TextView serviceStatusTextView = view.findViewById(R.id.service_status_text_view);
                        serviceStatusTextView.setText(service.getStatus() != null ? service.getStatus().getName() : "No definido");

                        TextView serviceCostTextView = view.findViewById(R.id.cost_text_view);
                        serviceCostTextView.setText(service.getCost() != 0 ? "$" + service.getCost() : "No definido");

                        TextView serviceTimeTextView = view.findViewById(R.id.time_text_view);
                        // The duration is multiplied by 60 before formatting, so a value of 15 is
                        // passed as 900.
                        serviceTimeTextView.setText(service.getDuration() != 0 ? com.renneren.location.Route.getDurationString(service.getDuration() * 60) : "No definido");

                        TextView serviceDistanceTextView = view.findViewById(R.id.distance_text_view);
                        // Locale.US forces a dot as decimal separator, so 3.456 is shown as "3.5
                        // Km.".
                        serviceDistanceTextView.setText(service.getDistance() != 0 ? String.format(Locale.US, "%.1f", service.getDistance()) + " Km." : "No definido");

                    }

                };

                // Back returns to this StatusView as it is: a new one would repeat every constructor
                // side effect (the taxi reset to FREE on the server, the screen locked, services
                // fetched, another location timer started).
                DRListView drListView = new DRListView(drActivity, DRActivity.view, adapter, this);
                    drListView.setTitle("Historial de servicios");
                    drActivity.showView(drListView, true, false, null);
                    // The list is reversed and shows its loading state until the history request
                    // below answers.
                    drListView.setReverse(true);
                    drListView.loading(true);

                // The endpoint and query are joined here and sent through the single-argument
                // overload of sendGetRequest.
                String urlParameters = Strings.SERVICE_GET_DRIVER_HISTORY+"?id="+MainActivity.driver.getId();
                Communicator.sendGetRequest(urlParameters, new Communicator.CommunicatorDelegate() {
                    @Override
                    public void handle(boolean ok, String result) {

                        // A parse failure is only logged. The list stays empty after it or a failed
                        // request, but the loading state is still cleared.
                        if (result != null) {

                            try {
                                // The reply is read as a plain ArrayList and handed to the list
                                // unchanged.
                                List<Service> services = JSONSerializer.toObject(result, ArrayList.class);

                                drListView.setObjects(services);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        drListView.loading(false);
                        
                    }

                });

            }break;
            // Logs out on the server first; only after it succeeds are the stored and static
            // driver, taxi and service cleared, the location timer stopped and the login screen
            // shown.
            case R.id.exit_settings:
                drActivity.uiManager.lockScreen(true);
                LoginManager.logout(MainActivity.driver, MainActivity.taxi, new LoginManager.LogoutDelegate() {
                    @Override
                    public void logout() {

                        // The stored copies are cleared before the static ones, so a restart after
                        // this point finds no saved session.
                        Preferences.saveObject(drActivity, "service", null);
                        Preferences.saveObject(drActivity, "driver", null);
                        Preferences.saveObject(drActivity, "taxi", null);

                        MainActivity.service = null;
                        MainActivity.driver = null;
                        MainActivity.taxi = null;

                        drActivity.uiManager.unlockScreen();

                        MessagingService.stopLocationTimer();

                        drActivity.showView(new LoginView(drActivity, DRActivity.view), true, true, null);

                    }

                    @Override
                    public void onLogoutError() {

                        // On a logout error nothing is cleared and the driver stays on this
                        // screen.
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");

                    }

                });

            break;

        }

    }

}
