/*
 * Runs the driver's side of one taxi service through the server. The action methods (cancel,
 * start, both finish variants, notFinish, saveNumberOfPassengers) all lock the screen and then
 * call ServiceApiManager with the current service id. When a result code comes back, they update
 * the shared Service and Taxi objects, swap the activity's view or show an alert. A static Timer
 * polls the server status every 5 seconds and forwards changes to MainActivity callbacks, so
 * startStatusTimer and a matching stopStatusTimer or destroy must bracket the time the service is
 * on screen.
 */
package com.renneren.taxi.ui.view.onservice;

import android.content.DialogInterface;
import android.util.Log;
import android.view.ViewGroup;

import com.renneren.client.entity.Client;
import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.settings.Preferences;
import com.renneren.taxi.MainActivity;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.ui.DRActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;

public class ServiceManager {

    /**
     * These defaults are overwritten by the constructor arguments, so they hold whatever the
     * caller passes, null included.
     */
    private Driver driver = new Driver();
    private Taxi taxi = new Taxi();
    private DRActivity drActivity;
    private Service service;
    private List<Route> routes;
    private Client client;

    /**
     * Static, so one timer is shared by every ServiceManager; starting polling on any instance
     * cancels the previous instance's timer.
     */
    private static Timer statusTimer;

    public ServiceManager(DRActivity drActivity, Service service, List<Route> routes, Taxi taxi, Driver driver, Client client) {
        this.drActivity = drActivity;
        // Only the service gets a fallback: a null service becomes an empty Service so later
        // service.getId() calls do not throw, while the other arguments are stored as given.
        this.service = service == null ? new Service() : service;
        this.routes = routes;
        this.taxi = taxi;
        this.driver = driver;
        this.client = client;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public Service getService() {
        return service;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public Taxi getTaxi() {
        return taxi;
    }

    public void setTaxi(Taxi taxi) {
        this.taxi = taxi;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    /**
     * Result 1 clears the local status, returns to StatusView and confirms; result 2 offers a
     * retry dialog; any other code only unlocks the screen.
     */
    public void cancel(final Service.CancellationReason reason) {

        drActivity.uiManager.lockScreen(true);

        ServiceApiManager.getInstance().driverCancel(
                service.getId(), reason,
                new ApiCompletion.ServiceManagerSimpleCompletion() {
                    @Override
                    public void completion(int result) {
                        switch (result) {
                            case 1: {

                                service.setStatus(null);
                                drActivity.showView(new StatusView(drActivity, drActivity.view), false, true, null);
                                drActivity.uiManager.showAlert("Cancelado", "El servicio ha sido cancelado satisfactoriamente.");

                            } break;

                            case 2: {
                                showCancelErrorDialog(reason, "No ha sido posible procesar tu solicitud, intentalo nuevamente.");
                            } break;
                        }
                        // Runs after every result code, matched or not, so the screen is never
                        // left locked after a server answer.
                        drActivity.uiManager.unlockScreen();
                    }
                },
                new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                    @Override
                    public boolean handle(JSONObject errorDictionary) {
                        return false;
                    }

                    @Override
                    public void handleNetworkError() {
                        drActivity.uiManager.unlockScreen();
                        // The dialog's retry button calls cancel again with the same reason, which
                        // locks the screen anew.
                        showCancelErrorDialog(reason, "No ha sido posible procesar tu solicitud.\n\nAsegúrate de que tienes una conexión estable a internet e inténtalo nuevamente.");
                    }
                })
        );

    }

    /**
     * Result 1 marks the service STARTED, shows OnServiceView and marks the taxi ON_SERVICE;
     * result 3 means the client cancelled, so the local status is cleared and StatusView is shown.
     */
    public void start() {

        drActivity.uiManager.lockScreen(true);

        ServiceApiManager.getInstance().start(
                service.getId(),
                new ApiCompletion.ServiceManagerSimpleCompletion() {
                    @Override
                    public void completion(int result) {
                        switch (result) {
                            case 1: {

                                service.setStatus(Service.Status.STARTED);
                                drActivity.showView(new OnServiceView(drActivity, drActivity.view, service, routes, taxi, driver, client), false, false, null);
                                taxi.setStatus(Taxi.Status.ON_SERVICE);
                                // Persisting the taxi under "taxi" matters: the status poll reads
                                // this saved copy to decide whether a COMPLETED status should be
                                // reported.
                                Preferences.saveObject(drActivity, "taxi", taxi);
                                drActivity.uiManager.unlockScreen();

                            } break;

                            case 2: {
                                drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud.\n\nAsegúrate de que tienes una conexión estable a internet e inténtalo nuevamente.");
                            } break;

                            case 3: {

                                service.setStatus(null);
                                drActivity.showView(new StatusView(drActivity, drActivity.view), false, true, null);
                                drActivity.uiManager.showAlert("Cancelado", "El servicio ha sido cancelado por el cliente.");
                            } break;
                        }

                        drActivity.uiManager.unlockScreen();
                    }
                },
                new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                    @Override
                    public boolean handle(JSONObject errorDictionary) {
                        return false;
                    }

                    @Override
                    public void handleNetworkError() {
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud.\n\nAsegúrate de que tienes una conexión estable a internet e inténtalo nuevamente.");

                    }
                })
        );
    }

    /**
     * The caller's completion is passed straight through, so on a server answer the caller must
     * unlock the screen itself; only a network error unlocks here.
     */
    public void finish(ApiCompletion.ServiceManagerSimpleCompletion completion) {

        drActivity.uiManager.lockScreen(true);

        ServiceApiManager.getInstance().finish(
                service.getId(),
                completion,
                new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                    @Override
                    public boolean handle(JSONObject errorDictionary) {
                        return false;
                    }

                    @Override
                    public void handleNetworkError() {
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
                    }
                })
        );
    }

    /**
     * Sends "DRIVER" as the finishing party together with the completed flag and fare; as with the
     * other finish, the caller's completion must unlock the screen.
     */
    public void finish(boolean completed, int fareValue, ApiCompletion.ServiceManagerSimpleCompletion completion) {

        drActivity.uiManager.lockScreen(true);

        ServiceApiManager.getInstance().finish(
                service.getId(), "DRIVER", completed, fareValue, false,
                completion,
                new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                    @Override
                    public boolean handle(JSONObject errorDictionary) {
                        return false;
                    }

                    @Override
                    public void handleNetworkError() {
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
                    }
                })
        );
    }

    /**
     * Reports the service as not finished by "DRIVER"; the caller's completion handles the result
     * and the unlocking.
     */
    public void notFinish(ApiCompletion.ServiceManagerSimpleCompletion completion) {

        drActivity.uiManager.lockScreen(true);

        ServiceApiManager.getInstance().notFinish(
                service.getId(), "DRIVER",
                completion,
                new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                    @Override
                    public boolean handle(JSONObject errorDictionary) {
                        return false;
                    }

                    @Override
                    public void handleNetworkError() {
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
                    }
                })
        );
    }

    /**
     * On a network error the caller's completion receives 0 before the alert, so the caller always
     * hears back, with 0 as the failure code.
     */
    public void saveNumberOfPassengers(int numberOfPassengers, final ApiCompletion.ServiceManagerSimpleCompletion completion) {

        drActivity.uiManager.lockScreen(true);

        ServiceApiManager.getInstance().saveNumberOfPassengers(
                numberOfPassengers, service.getId(),
                completion,
                new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                    @Override
                    public boolean handle(JSONObject errorDictionary) {
                        return false;
                    }

                    @Override
                    public void handleNetworkError() {
                        completion.completion(0);
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
                    }
                })
        );

    }

    /**
     * "Reintentar" repeats cancel with the same reason; "Continuar" has no listener, so no request
     * is re-sent.
     */
    private void showCancelErrorDialog(final Service.CancellationReason reason, String message) {

        drActivity.uiManager.showAlert("Error", message, "Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { cancel(reason); }

        }, "Continuar", null);

    }

    /**
     * Stopping first guarantees a single polling timer; the first poll fires after 5000 ms and
     * then every 5000 ms on the Timer's own background thread.
     */
    public void startStatusTimer() {

        stopStatusTimer();

        statusTimer = new Timer();
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ServiceApiManager.getInstance().status(service.getId(), new ApiCompletion.ServiceManagerStatusCompletion() {
                    @Override
                    public void completion(int serviceId, Service.Status status, Service.SubStatus subStatus, int fareValue, boolean clientExists) {

                        Log.d("serviceManagerTimer", "curr: " + service.getStatus() + " - new: " + status);

                        // A serviceId of 0 means the server sent no id, so the current one is
                        // kept.
                        if (serviceId != 0) {
                            service.setId(serviceId);
                        }

                        // When the server status differs from the local one, the new status
                        // chooses the callback; when it matches, only the sub-status is checked.
                        // Example: local STARTED, server COMPLETED, saved taxi ON_SERVICE leads to
                        // onServiceCompleteReceived(fareValue).
                        if (status != null) {
                            try {
                                // After a cancellation sets the local status to null, this call
                                // throws; the catch below swallows it, so no callback fires while
                                // the status is null.
                                if (!service.getStatus().equals(status)) {
                                    if (Service.Status.CANCELED_BY_CLIENT.equals(status)) {
                                        ((MainActivity) drActivity).onServiceCancellationReceived((Service.CancellationReason) null);
                                    } else if (Service.Status.COMPLETED.equals(status)) {
                                        // Reads the persisted taxi rather than the field, so
                                        // completion is reported only once start() has saved it as
                                        // ON_SERVICE.
                                        Taxi taxi = Preferences.getObject(drActivity, Taxi.class, "taxi");
                                        if (taxi != null && Taxi.Status.ON_SERVICE.equals(taxi.getStatus())) {
                                            ((MainActivity) drActivity).onServiceCompleteReceived(fareValue);
                                        }
                                    } else if (Service.Status.STARTED.equals(status)) {
                                        ((MainActivity) drActivity).onServiceStartReceived();
                                    }
                                } else {
                                    // Only FINISHING_BY_CLIENT is stored and reported; storing it
                                    // means the next poll sees no change and the callback fires
                                    // once per transition.
                                    if (subStatus != null && !subStatus.equals(service.getSubStatus())) {
                                        if (Service.SubStatus.FINISHING_BY_CLIENT.equals(subStatus)) {
                                            service.setSubStatus(subStatus);
                                            ((MainActivity) drActivity).onServiceFinishReceived(fareValue);
                                        }
                                    }
                                }
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    }
                }, null);
            }

        }, 5000, 5000);
    }

    /**
     * Nulling the field after cancel makes repeated calls harmless no-ops.
     */
    public void stopStatusTimer() {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    /**
     * Stops the shared status timer, so it must be called when this manager is discarded or
     * polling continues.
     */
    public void destroy() {
        stopStatusTimer();
    }

}
