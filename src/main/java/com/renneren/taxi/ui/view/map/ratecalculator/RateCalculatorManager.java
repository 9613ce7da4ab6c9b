/*
 * Talks to the server about the taxi's current ride: fetching it, requesting a new one, changing
 * its destination, finishing it and continuing it. Each static method builds a request, hands it
 * to Communicator with a delegate, and when the delegate's handle runs, reports back through a
 * callback of the caller's RateCalculatorInterface. Parse errors, missing keys and unexpected
 * replies are printed and fall through to a fallback callback carrying nulls, an empty list or
 * false, so callers read those values as failure.
 */
package com.renneren.taxi.ui.view.map.ratecalculator;

import android.util.Log;

import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.server.Communicator;
import com.renneren.settings.Strings;
import com.renneren.taxi.MainActivity;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.util.JSONSerializer;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RateCalculatorManager {
    /**
     * Callback set a caller implements to receive the outcome of each request; each method in this
     * class reports through its own member, and requestService can also end in busyTaxi.
     */
    public interface RateCalculatorInterface {
        void serviceDownloaded(Service service, List<Route> routes, Taxi taxi, Driver driver);
        void serviceRequested(Service service, Taxi taxi, Driver driver);
        void continueInService(boolean result);
        void serviceFinished(boolean result);
        void busyTaxi();
    }

    /**
     * Asks for the service bound to MainActivity.taxi's id and expects a JSON reply with the keys
     * service, routes, taxi and driver. A missing key makes get return null and toString throw,
     * which is caught.
     */
    public static void getService(final RateCalculatorInterface rateCalculatorInterface) {
        // One-element array so the anonymous delegate can assign it; the fallback call then passes
        // whatever was parsed before a failure, e.g. service parsed but routes missing gives
        // serviceDownloaded(service, empty list, null, null).
        final Service[] service = {null};
        Communicator.sendGetRequest(Strings.SERVICE_GET_STREET, "?taxiId=" + MainActivity.taxi.getId(), new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean status, String result) {
                if (result != null) {
                    try {
                        JSONObject jsonObject = (JSONObject) new JSONParser().parse(result);
                        service[0] = JSONSerializer.toObject(jsonObject.get("service").toString(), Service.class);
                        List<Route> routes = (List<Route>) JSONSerializer.toObject(jsonObject.get("routes").toString(), ArrayList.class);
                        Taxi taxi = JSONSerializer.toObject(jsonObject.get("taxi").toString(), Taxi.class);
                        Driver driver = JSONSerializer.toObject(jsonObject.get("driver").toString(), Driver.class);
                        rateCalculatorInterface.serviceDownloaded(service[0], routes, taxi, driver);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                rateCalculatorInterface.serviceDownloaded(service[0], new ArrayList<Route>(), null, null);
            }
        });
    }

    /**
     * Posts {"service": ..., "routes": [...]} with the routes in list order. Reply status "1"
     * passes the server's service, taxi and driver to serviceRequested, "4" calls busyTaxi, and
     * anything else gives serviceRequested(null, null, null).
     */
    public static void requestService(final Service service, List<Route> routes, final RateCalculatorInterface rateCalculatorInterface) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("service", JSONSerializer.toJSONObject(service));
        JSONArray routesJSON = new JSONArray();
        for (Route route : routes) {
            routesJSON.add(JSONSerializer.toJSONObject(route));
        }
        jsonObject.put("routes", routesJSON);
        Log.d("requestService", jsonObject.toJSONString());
        Communicator.sendPostRequest(Strings.SERVICE_REQUEST_NEW, jsonObject.toJSONString(), true, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean status, String result) {
                if (result != null) {
                    try {
                        JSONObject jsonObject = (JSONObject) new JSONParser().parse(result);
                        // A status sent as a JSON number fails this cast, and a missing one makes
                        // equals throw; both are caught and end in the all-null call.
                        String status2 = (String) jsonObject.get("status");
                        if (status2.equals("1")) {
                            Service service = JSONSerializer.toObject(jsonObject.get("service").toString(), Service.class);
                            Taxi taxi = JSONSerializer.toObject(jsonObject.get("taxi").toString(), Taxi.class);
                            Driver driver = JSONSerializer.toObject(jsonObject.get("driver").toString(), Driver.class);
                            rateCalculatorInterface.serviceRequested(service, taxi, driver);
                            return;
                        } else if (status2.equals("4")) {
                            rateCalculatorInterface.busyTaxi();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                rateCalculatorInterface.serviceRequested(null, null, null);
            }
        });
    }

    /**
     * Same body and reply handling as requestService but sent to the change-destination endpoint;
     * the log tag is shared with requestService.
     */
    public static void changeDestination(final Service service, List<Route> routes, final RateCalculatorInterface rateCalculatorInterface) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("service", JSONSerializer.toJSONObject(service));
        JSONArray routesJSON = new JSONArray();
        for (Route route : routes) {
            routesJSON.add(JSONSerializer.toJSONObject(route));
        }
        jsonObject.put("routes", routesJSON);
        Log.d("requestService", jsonObject.toJSONString());
        Communicator.sendPostRequest(Strings.SERVICE_CHANGE_DESTINATION, jsonObject.toJSONString(), true, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean status, String result) {
                try {
                    if (result != null) {
                        JSONObject jsonObject = (JSONObject) new JSONParser().parse(result);
                        String status2 = (String) jsonObject.get("status");
                        // A change made hands the sent service to serviceRequested; any other
                        // outcome gives the all-null call.
                        if (status2.equals("1")) {
                            // The reply's service is not read; the caller's own object is
                            // returned, with null taxi and driver.
                            rateCalculatorInterface.serviceRequested(service, null, null);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                rateCalculatorInterface.serviceRequested(null, null, null);
            }
        });
    }

    /**
     * Sends a form-style body of id and cost, not JSON, and compares the raw reply text with "1";
     * any other text, null or an exception reports false.
     */
    public static void finishService(final Service service, final RateCalculatorInterface rateCalculatorInterface) {
        Communicator.sendPostRequest(Strings.SERVICE_FINISH_DRIVER, "id=" + service.getId() + "&cost=" + service.getCost(), false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean status, String result) {
                try {
                    if (result != null) {
                        if (result.equals("1")) {
                            rateCalculatorInterface.serviceFinished(true);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                rateCalculatorInterface.serviceFinished(false);
            }
        });
    }

    /**
     * Like finishService but sends only the id and reports through continueInService.
     */
    public static void continueInService(final Service service, final RateCalculatorInterface rateCalculatorInterface) {
        Communicator.sendPostRequest(Strings.SERVICE_CONTINUE_DRIVER, "id=" + service.getId(), false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean status, String result) {
                try {
                    if (result != null) {
                        if (result.equals("1")) {
                            rateCalculatorInterface.continueInService(true);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                rateCalculatorInterface.continueInService(false);
            }
        });
    }
}
