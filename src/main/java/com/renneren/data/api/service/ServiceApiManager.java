/*
 * Sends the driver app's service requests to the server and turns each reply into typed completion
 * arguments. GET calls build a query string and POST calls a form body, or JSON text for
 * driverRequest. Each call passes ApiManager.delegate a lambda that maps the parsed reply, or null
 * on failure, to the completion. When an ErrorHandler is given, a failure goes to it alone and the
 * completion never runs, so callers that rely on the failure code must pass null. Status-only
 * calls go through ApiManager.post, whose failure argument is the code used in place of a missing
 * reply.
 */
package com.renneren.data.api.service;

import com.renneren.client.entity.Client;
import com.renneren.data.api.ApiManager;
import com.renneren.data.api.ErrorHandler;
import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;
import com.renneren.taxi.entity.Taxi;
import com.renneren.util.JSONSerializer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The service calls: offered services, the taxi's current service and its life cycle. Without an
 * ErrorHandler, a failure reaches the completion as the code its callers read as a connection
 * failure (0 where they have none).
 */
public class ServiceApiManager extends ApiManager {

    /**
     * Every endpoint below is this prefix plus one path segment; GET calls append a query string
     * that starts with "?".
     */
    private static final String SERVICE_URL = AppDefines.SERVER_URL + "/api/service/";
    private static final String AVAILABLE = SERVICE_URL + "available";
    private static final String TAXI_SERVICE = SERVICE_URL + "taxi_service";
    private static final String CONFIRM = SERVICE_URL + "confirm";
    private static final String START = SERVICE_URL + "start";
    private static final String FINISH = SERVICE_URL + "finish";
    private static final String NOT_FINISH = SERVICE_URL + "not_finish";
    private static final String PASSENGERS = SERVICE_URL + "passengers";
    private static final String STATUS = SERVICE_URL + "status";
    private static final String DRIVER_CANCEL = SERVICE_URL + "driver_cancel";
    private static final String DRIVER_REQUEST = SERVICE_URL + "driver_request";

    /**
     * Created once when the class loads; the manager has no fields of its own, so one instance
     * serves every caller.
     */
    private static final ServiceApiManager instance = new ServiceApiManager();

    public static ServiceApiManager getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public void available(Taxi taxi, double lat, double lng, final ApiCompletion.ServiceManagerAvailableServicesCompletion completion, ErrorHandler errorHandler) {
        // Coordinates go into the query as Java's default double text, so lat 4.6 becomes "4.6". A
        // failure without an ErrorHandler yields an empty list rather than null, so callers can
        // iterate over the result at once.
        Communicator.sendGetRequest(AVAILABLE, "?taxiId=" + taxi.getId() + "&lat=" + lat + "&lng=" + lng, delegate(errorHandler,
                json -> completion.completion(json == null ? new ArrayList<Service>() : JSONSerializer.toObject(json.toString(), ArrayList.class))));
    }

    @SuppressWarnings("unchecked")
    public void taxiService(int taxiId, final ApiCompletion.ServiceManagerDriverServiceAllCompletion completion, ErrorHandler errorHandler) {
        // Same request as the shorter overload, but it also reads "routes" and "client". A missing
        // key or a failure gives null, and a missing "status" gives 0 through number's default.
        // Example: {"status":1,"service":{...}} gives 1, a Service, null routes and a null client.
        Communicator.sendGetRequest(TAXI_SERVICE, "?taxiId=" + taxiId, delegate(errorHandler,
                json -> completion.completion(json == null ? 0 : number(json, "status"), entity(json, "service", Service.class),
                        entity(json, "routes", ArrayList.class), entity(json, "client", Client.class))));
    }

    /**
     * For callers that need only the status and the service; on failure the status is 0 and the
     * service null.
     */
    public void taxiService(int taxiId, final ApiCompletion.ServiceManagerServiceCompletion completion, ErrorHandler errorHandler) {
        Communicator.sendGetRequest(TAXI_SERVICE, "?taxiId=" + taxiId, delegate(errorHandler,
                json -> completion.completion(json == null ? 0 : number(json, "status"), entity(json, "service", Service.class))));
    }

    /** 1 confirmed, 2 taken by another taxi, 3 no connection. */
    public void confirm(int serviceId, int taxiId, int driverId, ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {
        post(CONFIRM, "serviceId=" + serviceId + "&taxiId=" + taxiId + "&driverId=" + driverId, 3, completion, errorHandler);
    }

    /** 1 started, 2 refused (or no connection), 3 cancelled by the client. */
    public void start(int serviceId, ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {
        post(START, "serviceId=" + serviceId, 2, completion, errorHandler);
    }

    /** 1 finished, 2 no longer the current service. */
    public void finish(int serviceId, ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {
        // Failure becomes 0, which neither documented code uses, so a caller can tell a failed
        // call from result 2.
        post(FINISH, "serviceId=" + serviceId, 0, completion, errorHandler);
    }

    /** 1 finished (or, when not completed, awaiting the client's confirmation), 2 no longer the current service. */
    public void finish(int serviceId, String origin, boolean completed, int fareValue, boolean premium, ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {
        // Same endpoint as the short finish, with the trip's outcome added; the booleans go as
        // "true"/"false" text and fareValue as a plain integer.
        post(FINISH, "serviceId=" + serviceId + "&origin=" + origin + "&completed=" + completed + "&fareValue=" + fareValue + "&premium=" + premium, 0, completion, errorHandler);
    }

    /** 4 the service goes on, 5 no longer the current service. */
    public void notFinish(int serviceId, String origin, ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {
        // Failure becomes 0, outside the 4 and 5 this endpoint answers with.
        post(NOT_FINISH, "serviceId=" + serviceId + "&origin=" + origin, 0, completion, errorHandler);
    }

    /** 1 saved, 0 not saved. */
    public void saveNumberOfPassengers(int numberOfPassengers, int serviceId, ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {
        // Here a failure and "not saved" share the code 0, so a caller cannot tell them apart.
        post(PASSENGERS, "serviceId=" + serviceId + "&numberOfPassengers=" + numberOfPassengers, 0, completion, errorHandler);
    }

    /** A failure reports serviceId 0 and no status. */
    public void status(int serviceId, final ApiCompletion.ServiceManagerStatusCompletion completion, ErrorHandler errorHandler) {
        Communicator.sendGetRequest(STATUS, "?serviceId=" + serviceId, delegate(errorHandler, json -> {
            // A failure is replaced by an empty object so the same reads still run: number gives 0
            // for serviceId and fareValue, enumValue gives null for both statuses, and
            // clientExists is false.
            JSONObject reply = json == null ? new JSONObject() : (JSONObject) json;
            // Statuses arrive as constant names, so "STARTED" maps to Service.Status.STARTED; a
            // name that matches no constant makes Enum.valueOf throw IllegalArgumentException
            // inside the callback.
            completion.completion(number(reply, "serviceId"), enumValue(Service.Status.class, reply.get("serviceStatus")),
                    enumValue(Service.SubStatus.class, reply.get("subStatus")), number(reply, "fareValue"), Boolean.TRUE.equals(reply.get("clientExists")));
        }));
    }

    /** 1 cancelled, 2 to be retried (also on no connection). */
    public void driverCancel(int serviceId, Service.CancellationReason reason, ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {
        // reason.name() sends the constant name, such as HARD_TRAFFIC, not the Spanish text from
        // getName().
        post(DRIVER_CANCEL, "serviceId=" + serviceId + "&reason=" + reason.name(), 2, completion, errorHandler);
    }

    /** Hands over the reply: "status" 1 with the new service's "id", 2, or 3 for no connection. */
    @SuppressWarnings("unchecked")
    public void driverRequest(Service service, List<Route> routes, Rate rate, JSONArray steps, final ApiCompletion.ServiceManagerRequestCompletion completion, ErrorHandler errorHandler) {
        // Each Route becomes a JSONObject so the body is one JSON document; an empty list sends an
        // empty array, and a null list throws NullPointerException here.
        JSONArray routeArray = new JSONArray();
        for (Route route : routes)
            routeArray.add(JSONSerializer.toJSONObject(route));

        // The body has four members (service, routes, rate and steps), and steps is passed through
        // exactly as given.
        JSONObject request = new JSONObject();
        request.put("service", JSONSerializer.toJSONObject(service));
        request.put("routes", routeArray);
        request.put("rate", JSONSerializer.toJSONObject(rate));
        request.put("steps", steps);

        // Unlike post, the body here is JSON text and the third argument is true.
        Communicator.sendPostRequest(DRIVER_REQUEST, request.toJSONString(), true, delegate(errorHandler, json -> {
            JSONObject reply = (JSONObject) json;
            // A failure becomes {"status": 3} holding a Long, the type json-simple gives parsed
            // numbers, so readers that cast to Number see the same shape as a real reply.
            if (reply == null) {
                reply = new JSONObject();
                reply.put("status", 3L);
            }
            completion.completion(reply);
        }));
    }

    /**
     * A null name means the key was absent and gives null instead of throwing.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, Object name) {
        return name == null ? null : Enum.valueOf(type, name.toString());
    }
}
