/*
 * Talks to the server about the lifecycle of a taxi service. Static methods send a GET or POST
 * through Communicator and turn the reply text into calls on small callback interfaces. Instance
 * methods act on the service, taxi and driver given to the constructor through ServiceApiManager,
 * and report through an ApiCompletion and an ErrorHandler. On a network error those handlers
 * unlock the screen and show a retry alert. The two download methods pass the success flag on,
 * while the other static methods go only by the reply text.
 */
package com.renneren.taxi.ui.view.status;

import android.util.Log;

import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.location.Coordinate;
import com.renneren.server.Communicator;
import com.renneren.settings.Strings;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.ui.DRActivity;
import com.renneren.util.JSONSerializer;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class ServiceManager {

    private DRActivity drActivity;
    private Service service;
    private Taxi taxi;
    private Driver driver;
    private List<Route> routes;

    public ServiceManager(DRActivity drActivity, Service service, Taxi taxi, Driver driver, List<Route> routes) {
        this.drActivity = drActivity;
        // A null service becomes a new Service, so getService never returns null; its id is then
        // whatever Service sets by default.
        this.service = (service == null) ? new Service() : service;
        this.taxi = taxi;
        this.driver = driver;
        this.routes = routes;
    }

    public Service getService() {
        return service;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public void setRoutes(List<Route> routes) {
        this.routes = routes;
    }

    public static void getAvailableServices(Coordinate location, Service.Type serviceType, boolean isPremium, boolean isPlus, final ServicesDownloading servicesDownloading) {
        // Parameters are joined into the query without URL encoding. The list stays empty when
        // there is no reply or the reply fails to parse. success is passed on unchanged, so a
        // callback can see success with no services.
        Communicator.sendGetRequest(Strings.SERVICE_GET_AVAILABLE, "?lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&type=" + serviceType.toString() + "&premium=" + isPremium + "&plus=" + isPlus, new Communicator.CommunicatorDelegate() {
            @SuppressWarnings("unchecked")
            @Override
            public void handle(boolean success, String result) {
                Log.i("getAvailableServices", "result: " + result);
                List<Service> serviceList = new ArrayList<>();
                if (result != null) {
                    try {
                        serviceList = JSONSerializer.toObject(result, ArrayList.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                servicesDownloading.onServicesDownload(success, serviceList);
            }
        });
    }

    public static void getService(int taxiId, final ServiceDownloading serviceDownloading) {
        // The service stays null for a missing or unparsable reply, and the callback receives the
        // flag together with that possibly null service.
        Communicator.sendGetRequest(Strings.SERVICE_GET_DRIVER, "?taxiId=" + taxiId, new Communicator.CommunicatorDelegate() {
            @SuppressWarnings("unchecked")
            @Override
            public void handle(boolean success, String result) {
                Log.i("getAvailableServices", "result: " + result);
                Service service = null;
                if (result != null) {
                    try {
                        service = JSONSerializer.toObject(result, Service.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                serviceDownloading.onServiceDownload(success, service);
            }
        });
    }

    public void confirm(ApiCompletion.ServiceManagerSimpleCompletion completion) {
        // Uses the ids of the stored service, taxi and driver. On a network failure the screen is
        // unlocked before the alert, so the user can act on its retry message.
        ServiceApiManager.getInstance().confirm(service.getId(), taxi.getId(), driver.getId(), completion, new ErrorHandler(drActivity, new ErrorHandler.Handler() {
            @Override
            public boolean handle(JSONObject json) {
                return false;
            }

            @Override
            public void handleNetworkError() {
                drActivity.uiManager.unlockScreen();
                drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
            }
        }));
    }

    public static void confirm(final Service service, int taxiId, int driverId, String plate, final int arrivalTime, final ServiceConfirming serviceConfirming) {
        // Only the reply text counts and the success flag is ignored: '1' reports confirmed, '2'
        // not available, and anything else, including no reply, reports failure. The plate and the
        // other values go into the body without encoding.
        Communicator.sendPostRequest(Strings.SERVICE_CONFIRM, "id=" + service.getId() + "&time=" + arrivalTime + "&taxiId=" + taxiId + "&driverId=" + driverId + "&plate=" + plate, false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if (result != null) {
                    if (result.equals("1")) {
                        serviceConfirming.onServiceConfirmed(service);
                    } else if (result.equals("2")) {
                        serviceConfirming.onServiceConfirmNotAvailable(service);
                    } else {
                        Log.e("ServiceManager.confirm error result: ", "" + result);
                        serviceConfirming.onServiceConfirmFailed();
                    }
                } else {
                    Log.e("ServiceManager.confirm error result: ", "" + result);
                    serviceConfirming.onServiceConfirmFailed();
                }
            }
        });
    }

    public void cancel(Service.CancellationReason cancellationReason, ApiCompletion.ServiceManagerSimpleCompletion completion) {
        // Same error handling as the instance confirm; the stored service's id and the given
        // reason go to ServiceApiManager.
        ServiceApiManager.getInstance().driverCancel(service.getId(), cancellationReason, completion, new ErrorHandler(drActivity, new ErrorHandler.Handler() {
            @Override
            public boolean handle(JSONObject json) {
                return false;
            }

            @Override
            public void handleNetworkError() {
                drActivity.uiManager.unlockScreen();
                drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
            }
        }));
    }

    public void finish(boolean completed, int cost, ApiCompletion.ServiceManagerSimpleCompletion completion) {
        // Sends the finish as the DRIVER side with the given completion flag and cost; the other
        // boolean is always false.
        ServiceApiManager.getInstance().finish(service.getId(), "DRIVER", completed, cost, false, completion, new ErrorHandler(drActivity, new ErrorHandler.Handler() {
            @Override
            public boolean handle(JSONObject json) {
                return false;
            }

            @Override
            public void handleNetworkError() {
                drActivity.uiManager.unlockScreen();
                drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
            }
        }));
    }

    public static void cancel(final Service service, Service.CancellationReason cancellationReason, final ServiceCancelling serviceCancelling) {
        // Maps '1' to cancelled with notified false, '2' to not available, and anything else,
        // including no reply, to failure.
        Communicator.sendPostRequest(Strings.SERVICE_DRIVER_CANCEL, "id=" + service.getId() + "&reason=" + cancellationReason.toString(), false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if (result != null) {
                    if (result.equals("1")) {
                        serviceCancelling.onServiceCancelled(service, false);
                    } else if (result.equals("2")) {
                        serviceCancelling.onServiceCancelNotAvailable(service);
                    } else {
                        Log.e("ServiceManager.cancel error result: ", "" + result);
                        serviceCancelling.onServiceCancelFailed();
                    }
                } else {
                    Log.e("ServiceManager.cancel error result: ", "" + result);
                    serviceCancelling.onServiceCancelFailed();
                }
            }
        });
    }

    public static void start(final Service service, final ServiceStarting serviceStarting) {
        // Unlike confirm and cancel, here '3' rather than '2' means not available. '1' means
        // started, and any other reply, or none, means failure.
        Communicator.sendPostRequest(Strings.SERVICE_START, "id=" + service.getId(), false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if (result != null) {
                    if (result.equals("1")) {
                        serviceStarting.onServiceStarted(service);
                    } else if (result.equals("3")) {
                        serviceStarting.onServiceStartNotAvailable(service);
                    } else {
                        Log.e("ServiceManager.start error result: ", "" + result);
                        serviceStarting.onServiceStartFailed();
                    }
                } else {
                    Log.e("ServiceManager.start error result: ", "" + result);
                    serviceStarting.onServiceStartFailed();
                }
            }
        });
    }

    public static void complete(final Service service, final ServiceCompleting serviceCompleting) {
        // Uses the same codes as start: '1' completed, '3' not available, and any other reply, or
        // none, failed.
        Communicator.sendPostRequest(Strings.SERVICE_COMPLETE, "id=" + service.getId(), false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if (result != null) {
                    if (result.equals("1")) {
                        serviceCompleting.onServiceCompleted(service);
                    } else if (result.equals("3")) {
                        serviceCompleting.onServiceCompleteNotAvailable(service);
                    } else {
                        Log.e("ServiceManager.complete error result: ", "" + result);
                        serviceCompleting.onServiceCompleteFailed();
                    }
                } else {
                    Log.e("ServiceManager.complete error result: ", "" + result);
                    serviceCompleting.onServiceCompleteFailed();
                }
            }
        });
    }

    public static void sendArrivalNotification(int serviceId, final ArrivalNotificationDelegate delegate) {
        Communicator.sendPostRequest(Strings.SERVICE_ARRIVAL_NOTIFICATION, "id=" + serviceId, false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                // True only for a reply of exactly '1'. A null reply gives false, because the
                // literal is the receiver of equals.
                delegate.notified("1".equals(result));
            }
        });
    }

    /**
     * Receives the list download; without a usable reply the list is empty.
     */
    public interface ServicesDownloading {
        void onServicesDownload(boolean success, List<Service> serviceList);
    }

    public interface ServiceDownloading {
        void onServiceDownload(boolean success, Service service);
    }

    public interface ServiceConfirming {
        void onServiceConfirmed(Service service);
        void onServiceConfirmNotAvailable(Service service);
        void onServiceConfirmFailed();
    }

    public interface ServiceCancelling {
        /**
         * The static cancel in this class always passes false for notified.
         */
        void onServiceCancelled(Service service, boolean notified);
        void onServiceCancelNotAvailable(Service service);
        void onServiceCancelFailed();
    }

    public interface ServiceStarting {
        void onServiceStarted(Service service);
        void onServiceStartNotAvailable(Service service);
        void onServiceStartFailed();
    }

    public interface ServiceCompleting {
        void onServiceCompleted(Service service);
        void onServiceCompleteNotAvailable(Service service);
        void onServiceCompleteFailed();
    }

    public interface ArrivalNotificationDelegate {
        void notified(boolean notified);
    }
}
