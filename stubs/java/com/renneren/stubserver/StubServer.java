/*
 * Stand-in for the backend server (the dispatch platform's HTTP API) that the driver app talks to,
 * and for the Google web services it calls: a plain HTTP server on 127.0.0.1 keeping its state in
 * memory, seeded from a JSON data file (stubs/server-data.json).
 */
package com.renneren.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Endpoints: the app's Strings constants at "/" + their lower-case name (form bodies unencoded,
 * replies mostly plain-text codes), the API managers' calls under /api/, chat, location updates,
 * uploaded images under /images/ and Google's services under /google/maps/api/.
 * <p>
 * The state is one JSON object of collections (drivers, taxis, services, ...), each a JSONArray of
 * records keyed like the app's entities plus a few server-side keys (password, state, token,
 * driverIds, currentServiceId, routes). Tests read it, or change it to play the client's side, with
 * getState() while holding the server's lock (synchronized (server) { ... }).
 */
@SuppressWarnings("unchecked")
public class StubServer {

    private static final String SERVICE = "com.renneren.entity.Service";
    private static final String ROUTE = "com.renneren.entity.Route";
    private static final String CHAT_MESSAGE = "com.renneren.entity.ChatMessage";
    private static final String CLIENT = "com.renneren.client.entity.Client";
    private static final String DRIVER = "com.renneren.taxi.entity.Driver";
    private static final String TAXI = "com.renneren.taxi.entity.Taxi";

    /** Record keys the app's entities do not have. */
    private static final Set<String> INTERNAL = Set.of("password", "state", "token", "driverIds", "currentServiceId", "routes");
    private static final List<String> ACTIVE = List.of("REQUESTED", "TAKEN", "RESERVED", "STARTED");
    private static final List<String> PAST = List.of("COMPLETED", "CANCELED_BY_CLIENT", "CANCELED_BY_SERVER");
    private static final List<String> TAXI_STATUSES = List.of("FREE", "BUSY", "ON_THE_WAY", "ON_SERVICE", "ON_INQUIRY");
    private static final List<String> CANCELLATION_REASONS = List.of("CLIENT_DOES_NOT_RESPOND", "WRONG_ADDRESS", "MECHANICAL_FAILURES", "HARD_TRAFFIC", "DONT_NEED_ONE");

    private final Path dataFile;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "StubServer");
        thread.setDaemon(true);
        return thread;
    });
    private JSONObject state;
    private Map<String, byte[]> images;
    /** Bodies to reply once to the next call of a path instead of its answer, as a failing server does. */
    private final Map<String, String> nextReplies = new HashMap<>();
    private Geo geo;

    /** Binds 127.0.0.1:port (0 = a free port) and loads the seed; start() begins serving. */
    public StubServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        reset();
    }

    /** Arguments: port [data file, default stubs/server-data.json]. */
    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/server-data.json"));
        stub.start();
        System.out.println("Stub server on " + stub.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The live state; hold the server's lock while reading or changing it. */
    public JSONObject getState() {
        return state;
    }

    /** The record with this id in a collection of the state, or null. */
    public synchronized JSONObject find(String collection, long id) {
        for (Object record : list(collection))
            if (num((JSONObject) record, "id") == id)
                return (JSONObject) record;
        return null;
    }

    /** The bytes stored under an image name (as in /images/NAME), or null. */
    public synchronized byte[] getImage(String name) {
        return images.get(name);
    }

    /** The next call to path gets body (empty: an unreadable reply) instead of its answer. */
    public synchronized void answerNext(String path, String body) {
        nextReplies.put(path, body);
    }

    /** Reloads the seed state from the data file, dropping everything recorded since. */
    public synchronized void reset() {
        nextReplies.clear();
        try {
            state = (JSONObject) JSONValue.parseWithException(Files.readString(dataFile, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable " + dataFile, e);
        }
        images = new HashMap<>();
        ((JSONObject) state.remove("images")).forEach((name, data) -> images.put((String) name, Base64.getMimeDecoder().decode((String) data)));
        resolveImages(state);
        JSONObject settings = (JSONObject) state.get("settings");
        geo = new Geo(list("places"), dbl(settings, "citySpeedKmh"), dbl(settings, "geocodeRadiusMeters"));
        for (Object item : list("services"))
            prepareSeededService((JSONObject) item);
    }

    /** Turns every "images/NAME" string of the seed into this server's URL for it. */
    private void resolveImages(Object json) {
        if (json instanceof Map)
            ((Map<Object, Object>) json).replaceAll((key, value) -> value instanceof String && ((String) value).startsWith("images/") ? getUrl() + "/" + value : value);
        if (json instanceof Map || json instanceof List)
            (json instanceof Map ? ((Map<?, ?>) json).values() : (List<?>) json).forEach(this::resolveImages);
    }

    /** Fills in what a seeded service leaves out: client, addresses, route, distance, time and fare. */
    private void prepareSeededService(JSONObject service) {
        service.putIfAbsent("creationTime", System.currentTimeMillis());
        JSONObject client = find("clients", num(service, "clientId"));
        if (client != null) {
            service.putIfAbsent("clientName", client.get("name"));
            service.putIfAbsent("clientRating", client.get("rating"));
        }
        double[] origin = {dbl(service, "originLatitude"), dbl(service, "originLongitude")};
        double[] destination = {dbl(service, "destinationLatitude"), dbl(service, "destinationLongitude")};
        service.putIfAbsent("originAddress", geo.address(origin[0], origin[1]));
        service.putIfAbsent("destinationAddress", geo.address(destination[0], destination[1]));
        if (service.containsKey("routes"))
            return;
        JSONObject leg = (JSONObject) ((JSONArray) geo.route(origin, destination, true).get("legs")).get(0);
        double km = num((JSONObject) leg.get("distance"), "value") / 1000.0;
        long minutes = Math.round(num((JSONObject) leg.get("duration"), "value") / 60.0);
        JSONObject route = new JSONObject();
        route.put("originAddress", service.get("originAddress"));
        route.put("originLatitude", origin[0]);
        route.put("originLongitude", origin[1]);
        route.put("destinationAddress", service.get("destinationAddress"));
        route.put("destinationLatitude", destination[0]);
        route.put("destinationLongitude", destination[1]);
        route.put("distance", km);
        route.put("duration", minutes);
        route.put("cost", price((String) service.get("type"), km, minutes));
        route.put("steps", leg.get("steps"));
        route.put("creationTime", service.get("creationTime"));
        JSONArray routes = new JSONArray();
        routes.add(route);
        service.put("routes", routes);
        service.putIfAbsent("distance", km);
        service.putIfAbsent("duration", minutes);
        service.putIfAbsent("cost", route.get("cost"));
    }

    /** The fare of a trip by the rate of a service type: base + per km + per minute, at least the minimum, in hundreds. */
    private long price(String type, double km, long minutes) {
        JSONObject rate = (JSONObject) ((JSONObject) state.get("rates")).get(type == null ? "BASIC" : type);
        double fare = Math.max(dbl(rate, "minimum"), dbl(rate, "base") + dbl(rate, "perKm") * km + dbl(rate, "perMinute") * minutes);
        return Math.round(fare / 100) * 100;
    }

    // HTTP

    private record Reply(int code, String type, byte[] body) {
    }

    private static Reply text(Object text) {
        return new Reply(200, "text/plain; charset=utf-8", String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(JSONAware json) {
        return new Reply(200, "application/json; charset=utf-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String message) {
        JSONObject error = new JSONObject();
        error.put("error", message);
        return new Reply(code, "application/json; charset=utf-8", error.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject object(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            if (keysAndValues[i + 1] != null)
                object.put(keysAndValues[i], keysAndValues[i + 1]);
        return object;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Object json = body.startsWith("{") || body.startsWith("[") ? JSONValue.parse(body) : null;
            if (json == null)
                params.putAll(form(body));
            synchronized (this) {
                String next = nextReplies.remove(path);
                reply = next != null ? new Reply(200, "application/json; charset=utf-8", next.getBytes(StandardCharsets.UTF_8)) : route(path, params, body, json);
            }
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    /** Splits on '&' and the first '=', and URL-decodes as a server does ('+' is a space); a value is decoded only when it decodes cleanly. */
    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty())
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private Reply route(String path, Map<String, String> p, String body, Object json) {
        if (path.startsWith("/images/")) {
            byte[] image = images.get(path.substring(8));
            return image == null ? error(404, "No image " + path) : new Reply(200, path.endsWith(".png") ? "image/png" : "image/jpeg", image);
        }
        switch (path) {
            // Session
            case "/session_driver_in": return login(p.get("document"), p.get("pass"), p.get("company"), p.get("token"));
            case "/session_driver_taxi_assignment": return assignPlate(find("drivers", num(p, "id")), p.get("plate"));
            case "/session_driver_out": return logout(find("drivers", num(p, "id")), find("taxis", num(p, "taxiId")));
            case "/session_driver_password_recovery": return recoverPassword(p.get("email"));
            case "/api/session/change_password": return changePassword(find("drivers", num(p, "driverId")), p.get("currentPassword"), p.get("newPassword"));
            case "/api/session/driver_image": return driverImage(find("drivers", num(p, "driverId")), p.get("url"));
            case "/server_driver_token": return token(find("drivers", num(p, "id")), p.get("t"));
            case "/session_occasional_card": return record("travelSheets", json);
            case "/session_control_card": return record("controlCards", json);
            // Registration
            case "/session_reg_info": return registrationInfo();
            case "/session_reg_upload_image": return uploadImage(body);
            case "/session_full_reg": return register(p, true);
            case "/session_driver_reg": return register(p, false);
            case "/session_taxi_reg": return registerTaxi(find("drivers", num(p, "driverId")), p);
            // Driver and taxi status
            case "/app_driver_status": return driverStatus(find("drivers", num(p, "id")));
            case "/app_taxi_status": return taxiStatus(find("taxis", num(p, "id")));
            case "/session_taxi_status": return changeTaxiStatus(find("taxis", num(p, "id")), p.get("status"));
            case "/session_company_image_url": return companyImage(find("companies", num(p, "id")));
            // Offered services and the taxi's service
            case "/api/service/available": {
                JSONObject taxi = find("taxis", num(p, "taxiId"));
                return json(taxi == null ? new JSONArray() : available(dbl(p, "lat"), dbl(p, "lng"), (String) taxi.get("serviceType"), bool(taxi, "premium"), bool(taxi, "plus")));
            }
            case "/service_get_available": return json(available(dbl(p, "lat"), dbl(p, "lng"), p.get("type"), Boolean.parseBoolean(p.get("premium")), Boolean.parseBoolean(p.get("plus"))));
            case "/api/service/taxi_service": return taxiService(find("taxis", num(p, "taxiId")));
            case "/service_get_driver": {
                JSONObject service = currentService(find("taxis", num(p, "taxiId")));
                return service == null ? text("0") : json(entity(service, SERVICE));
            }
            case "/api/service/confirm": return json(object("status", confirm(find("services", num(p, "serviceId")), find("taxis", num(p, "taxiId")), num(p, "driverId"))));
            case "/service_confirm": {
                JSONObject service = find("services", num(p, "id"));
                long result = confirm(service, find("taxis", num(p, "taxiId")), num(p, "driverId"));
                if (result == 1)
                    service.put("arrivalTime", num(p, "time"));
                return text(result == 3 ? 0 : result);
            }
            case "/service_arrival_notification": return arrival(find("services", num(p, "id")));
            // A service's course
            case "/api/service/start": return json(object("status", start(find("services", num(p, "serviceId")))));
            case "/service_start": {
                long result = start(find("services", num(p, "id")));
                return text(result == 2 ? 3 : result);
            }
            case "/api/service/finish": return json(object("status", finish(find("services", num(p, "serviceId")), p.get("origin"), Boolean.parseBoolean(p.get("completed")), num(p, "fareValue"))));
            case "/api/service/not_finish": return json(object("status", notFinish(find("services", num(p, "serviceId")))));
            case "/api/service/passengers": return json(object("status", passengers(find("services", num(p, "serviceId")), num(p, "numberOfPassengers"))));
            case "/api/service/status": return json(status(find("services", num(p, "serviceId"))));
            case "/service_get_status": {
                JSONObject service = find("services", num(p, "id"));
                return text(service == null ? "0" : service.get("status"));
            }
            case "/api/service/driver_cancel": return json(object("status", cancel(find("services", num(p, "serviceId")), p.get("reason"))));
            case "/service_driver_cancel": return text(cancel(find("services", num(p, "id")), p.get("reason")));
            case "/service_complete": return complete(find("services", num(p, "id")));
            case "/api/service/driver_request": return driverRequest((JSONObject) json);
            // Street services (fare calculator)
            case "/service_get_street": return streetService(find("taxis", num(p, "taxiId")));
            case "/service_request_new": return requestStreetService((JSONObject) json);
            case "/service_change_destination": return changeDestination((JSONObject) json);
            case "/service_finish_driver": return text(finish(find("services", num(p, "id")), "DRIVER", false, num(p, "cost")) == 1 ? 1 : 0);
            case "/service_continue_driver": return text(notFinish(find("services", num(p, "id"))) == 4 ? 1 : 0);
            // After and around services
            case "/service_get_driver_history": return json(history(num(p, "id")));
            case "/inquiry_save": return saveInquiry((JSONObject) json);
            case "/chat_get_messages": return json(chat(num(p, "serviceId")));
            case "/chat_send_message": return sendChatMessage((JSONObject) json, num(p, "serviceId"));
            case "/location_update": return record("locations", json);
            // Google web services
            case "/google/maps/api/place/details/json": return json(geo.placeDetails(p.get("placeid")));
            // Google's Place Autocomplete returns at most five predictions and also honours
            // parameters such as radius, components and language. Here every place that matches is
            // returned, and only input and location are read.
            case "/google/maps/api/place/autocomplete/json": return json(geo.autocomplete(p.get("input"), p.containsKey("location") ? Geo.point(p.get("location")) : null));
            case "/google/maps/api/geocode/json": return json(geo.geocode(Geo.point(p.getOrDefault("latlng", ""))));
            case "/google/maps/api/directions/json":
                // Google's Directions service routes over the road network and honours mode,
                // waypoints and avoid. Here those parameters are ignored. The reply is Geo's
                // three-step grid route, plus at most one alternative when alternatives is true.
                return json(geo.directions(Geo.point(p.getOrDefault("origin", "")), Geo.point(p.getOrDefault("destination", "")), Boolean.parseBoolean(p.get("alternatives"))));
            default: return error(404, "No endpoint " + path);
        }
    }

    // State access

    private JSONArray list(String collection) {
        return (JSONArray) state.computeIfAbsent(collection, key -> new JSONArray());
    }

    /** Adds a record to a collection, with the next free id. */
    private JSONObject add(String collection, JSONObject record) {
        long id = 0;
        for (Object item : list(collection))
            id = Math.max(id, num((JSONObject) item, "id"));
        record.put("id", id + 1);
        list(collection).add(record);
        return record;
    }

    private JSONObject findBy(String collection, String key, String value) {
        for (Object record : list(collection))
            if (value != null && value.equalsIgnoreCase(String.valueOf(((JSONObject) record).get(key))))
                return (JSONObject) record;
        return null;
    }

    private static long num(Map<?, ?> map, String key) {
        Object value = map.get(key);
        try {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double dbl(Map<?, ?> map, String key) {
        Object value = map.get(key);
        try {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean bool(JSONObject record, String key) {
        return Boolean.TRUE.equals(record.get(key));
    }

    private static boolean is(JSONObject record, String key, String value) {
        return value.equals(record.get(key));
    }

    /** A record as the app's entity: its keys without the server's own, and the class name. */
    private static JSONObject entity(JSONObject record, String className) {
        JSONObject entity = new JSONObject();
        record.forEach((key, value) -> {
            if (!INTERNAL.contains(key))
                entity.put(key, value);
        });
        entity.put("className", className);
        return entity;
    }

    private static JSONArray entities(List<?> records, String className) {
        JSONArray array = new JSONArray();
        for (Object record : records)
            array.add(entity((JSONObject) record, className));
        return array;
    }

    private static boolean drives(JSONObject driver, JSONObject taxi) {
        return taxi != null && ((JSONArray) taxi.get("driverIds")).contains(driver.get("id"));
    }

    private JSONObject currentService(JSONObject taxi) {
        return taxi == null ? null : find("services", num(taxi, "currentServiceId"));
    }

    private void setTaxiStatus(JSONObject service, String status) {
        JSONObject taxi = find("taxis", num(service, "taxiId"));
        if (taxi != null)
            taxi.put("status", status);
    }

    /** Stores a JSON body, with the time received, in a collection: "1", or "0" without a body. */
    private Reply record(String collection, Object json) {
        if (!(json instanceof JSONObject))
            return text("0");
        ((JSONObject) json).put("receivedTime", System.currentTimeMillis());
        list(collection).add(json);
        return text("1");
    }

    // Session

    private Reply login(String document, String password, String company, String token) {
        JSONObject driver = findBy("drivers", "document", document);
        if (driver == null)
            return text("1");
        if (!String.valueOf(password).equals(driver.get("password")))
            return text("2");
        if (is(driver, "state", "LOCKED"))
            return text("9");
        if (is(driver, "state", "DISABLED"))
            return text("10");
        // A company with its own driver app admits its drivers only through that app
        JSONObject driverCompany = find("companies", num(driver, "companyId"));
        if (driverCompany != null && driverCompany.get("app") != null && !driverCompany.get("app").equals(company))
            return json(object("WRONG_COMPANY", driverCompany.get("app")));
        if (token != null && !token.isEmpty())
            token(driver, token);
        driver.put("status", "TAXI_ASSIGNMENT");
        JSONArray plates = new JSONArray();
        for (Object taxi : list("taxis"))
            if (drives(driver, (JSONObject) taxi))
                plates.add(((JSONObject) taxi).get("plate"));
        return json(object("driver", entity(driver, DRIVER), "plates", plates));
    }

    private Reply assignPlate(JSONObject driver, String plate) {
        if (driver == null)
            return text("0");
        JSONObject taxi = findBy("taxis", "plate", plate);
        if (!drives(driver, taxi))
            return text("7");
        taxi.put("driverId", driver.get("id"));
        driver.put("taxiId", taxi.get("id"));
        driver.put("status", "LOGGED");
        return json(entity(taxi, TAXI));
    }

    private Reply logout(JSONObject driver, JSONObject taxi) {
        if (driver == null)
            return text("0");
        driver.put("status", "UNLOGGED");
        driver.remove("taxiId");
        if (taxi != null && taxi.get("driverId") != null && taxi.get("driverId").equals(driver.get("id")))
            taxi.remove("driverId");
        return text("8");
    }

    private Reply recoverPassword(String email) {
        JSONObject driver = findBy("drivers", "email", email);
        if (driver == null)
            return text("1");
        add("passwordRecoveries", object("driverId", driver.get("id"), "email", driver.get("email"), "time", System.currentTimeMillis()));
        return text("2");
    }

    private Reply changePassword(JSONObject driver, String current, String password) {
        if (driver == null || password == null || password.isEmpty())
            return json(object("status", 3));
        if (!driver.get("password").equals(current))
            return json(object("status", 2));
        driver.put("password", password);
        return json(object("status", 1));
    }

    private Reply driverImage(JSONObject driver, String url) {
        if (driver == null)
            return error(404, "Unknown driver");
        driver.put("photoUrl", url);
        return json(object("status", 1));
    }

    private Reply token(JSONObject driver, String token) {
        if (driver == null)
            return text("0");
        driver.put("token", token);
        add("tokens", object("driverId", driver.get("id"), "token", token, "time", System.currentTimeMillis()));
        return text("1");
    }

    // Registration

    private Reply registrationInfo() {
        JSONObject info = (JSONObject) state.get("registration");
        JSONArray companies = new JSONArray(), types = new JSONArray();
        for (Object company : list("companies"))
            companies.add(((JSONObject) company).get("name"));
        for (Object type : (JSONArray) info.get("vehicleTypes"))
            types.add(((JSONObject) type).get("label"));
        return json(object("cities", info.get("cities"), "companies", companies, "brands", info.get("brands"), "models", info.get("models"), "types", types));
    }

    /** The body is the image's Base64; the reply is the URL it is served back from. */
    private Reply uploadImage(String body) {
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(body);
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (image.length == 0)
            return text("0");
        String name = "upload" + (images.size() + 1) + ".jpg";
        images.put(name, image);
        return text(getUrl() + "/images/" + name);
    }

    /**
     * A driver and, with full, the taxi of the same form: "3" e-mail taken, "5" document taken,
     * "6" done; without full (driver only) "11" when the plate is not known yet.
     */
    private Reply register(Map<String, String> p, boolean full) {
        if (findBy("drivers", "email", p.get("email")) != null)
            return json(object("status", "3"));
        if (findBy("drivers", "document", p.get("document")) != null)
            return json(object("status", "5"));
        JSONObject driver = add("drivers", object("name", p.get("name"), "document", p.get("document"), "email", p.get("email"),
                "phone", p.get("phone"), "password", p.get("pass"), "arl", p.get("arl"), "eps", p.get("eps"), "photoUrl", p.get("photo"),
                "documentUrl", p.get("docPhoto"), "document2Url", p.get("docPhoto2"), "licenceUrl", p.get("licence"),
                "licence2Url", p.get("licence2"), "cardUrl", p.get("card"), "rating", 0.0, "status", "UNLOGGED", "state", "ACTIVE",
                "token", p.get("token")));
        JSONObject taxi = full ? taxiOfPlate(p) : findBy("taxis", "plate", p.get("plate"));
        if (taxi != null) {
            ((JSONArray) taxi.get("driverIds")).add(driver.get("id"));
            driver.put("companyId", taxi.get("companyId"));
        }
        recordRegistration(driver, taxi, p);
        return json(object("status", taxi == null ? "11" : "6", "id", driver.get("id")));
    }

    private void recordRegistration(JSONObject driver, JSONObject taxi, Map<String, String> p) {
        add("registrations", object("driverId", driver.get("id"), "taxiId", taxi == null ? null : taxi.get("id"), "plate", p.get("plate"),
                "city", p.get("city"), "app", p.get("app"), "time", System.currentTimeMillis()));
    }

    private Reply registerTaxi(JSONObject driver, Map<String, String> p) {
        if (driver == null)
            return text("0");
        JSONObject taxi = taxiOfPlate(p);
        if (!drives(driver, taxi))
            ((JSONArray) taxi.get("driverIds")).add(driver.get("id"));
        recordRegistration(driver, taxi, p);
        return text("6");
    }

    /** The taxi of a plate, registered from the form's fields when new. */
    private JSONObject taxiOfPlate(Map<String, String> p) {
        String plate = p.get("plate");
        JSONObject taxi = findBy("taxis", "plate", plate);
        if (taxi != null)
            return taxi;
        JSONObject company = findBy("companies", "name", p.get("originCompany"));
        if (company == null)
            company = findBy("companies", "app", p.get("originCompany"));
        String vehicleType = null;
        for (Object type : (JSONArray) ((JSONObject) state.get("registration")).get("vehicleTypes"))
            if (((JSONObject) type).get("label").equals(p.get("vehicleType")))
                vehicleType = (String) ((JSONObject) type).get("name");
        return add("taxis", object("plate", plate == null ? null : plate.toUpperCase(), "brand", p.get("brand"), "model", num(p, "model"),
                "vehicleType", vehicleType, "companyId", company == null ? 0L : company.get("id"), "originCompany", p.get("originCompany"),
                "city", p.get("city"), "serviceType", "BASIC", "status", "FREE", "rating", 0.0, "entertainment", false, "plus", false,
                "premium", false, "operationCardUrl", p.get("operationCard"), "propertyCardUrl", p.get("propertyCard"),
                "propertyCard2Url", p.get("propertyCard2"), "state", "ACTIVE", "driverIds", new JSONArray()));
    }

    // Driver and taxi status

    private Reply driverStatus(JSONObject driver) {
        if (driver == null)
            return json(object("status", 0));
        if (is(driver, "state", "LOCKED") || is(driver, "state", "DISABLED"))
            return json(object("status", is(driver, "state", "LOCKED") ? 2 : 3));
        return json(object("status", 1, "driverStatus", driver.getOrDefault("status", "UNLOGGED"), "rating", driver.get("rating")));
    }

    private Reply taxiStatus(JSONObject taxi) {
        if (taxi == null)
            return json(object("status", 0));
        if (is(taxi, "state", "LOCKED") || is(taxi, "state", "DISABLED"))
            return json(object("status", is(taxi, "state", "LOCKED") ? 2 : 3));
        return json(object("status", 1, "taxiStatus", taxi.get("status"), "rating", taxi.get("rating"), "entertainment", bool(taxi, "entertainment")));
    }

    private Reply changeTaxiStatus(JSONObject taxi, String status) {
        if (taxi == null || !TAXI_STATUSES.contains(status))
            return text("0");
        taxi.put("status", status);
        return text("1");
    }

    private Reply companyImage(JSONObject company) {
        return text(company == null || company.get("image") == null ? "0" : company.get("image"));
    }

    // Services

    /** The offered services of a type within the search radius of a position, nearest first. */
    private JSONArray available(double lat, double lng, String type, boolean premium, boolean plus) {
        double radius = dbl((JSONObject) state.get("settings"), "searchRadiusKm") * 1000;
        JSONArray services = new JSONArray();
        for (Object item : list("services")) {
            JSONObject service = (JSONObject) item;
            if (is(service, "status", "REQUESTED") && (type == null || is(service, "type", type)) && (premium || !bool(service, "premium"))
                    && (plus || !bool(service, "plus")) && Geo.distance(lat, lng, dbl(service, "originLatitude"), dbl(service, "originLongitude")) <= radius)
                services.add(service);
        }
        services.sort(Comparator.comparingDouble(s -> Geo.distance(lat, lng, dbl((JSONObject) s, "originLatitude"), dbl((JSONObject) s, "originLongitude"))));
        return entities(services, SERVICE);
    }

    /** The taxi's latest service with its routes and client; status 0 when none or cancelled. */
    private Reply taxiService(JSONObject taxi) {
        JSONObject service = currentService(taxi);
        if (service == null || ((String) service.get("status")).startsWith("CANCELED"))
            return json(object("status", 0));
        JSONObject client = find("clients", num(service, "clientId"));
        return json(object("status", 1, "service", entity(service, SERVICE), "routes", entities((JSONArray) service.getOrDefault("routes", new JSONArray()), ROUTE),
                "client", client == null ? null : entity(client, CLIENT)));
    }

    /** 1 the taxi gets the service, 2 no longer offered, 3 unknown taxi. */
    private long confirm(JSONObject service, JSONObject taxi, long driverId) {
        if (taxi == null)
            return 3;
        if (service == null || !is(service, "status", "REQUESTED"))
            return 2;
        service.put("status", "RESERVED");
        service.put("taxiId", taxi.get("id"));
        service.put("driverId", driverId != 0 ? driverId : num(taxi, "driverId"));
        service.put("confirmationTime", System.currentTimeMillis());
        taxi.put("status", "ON_THE_WAY");
        taxi.put("currentServiceId", service.get("id"));
        return 1;
    }

    private Reply arrival(JSONObject service) {
        if (service == null || !is(service, "status", "RESERVED"))
            return text("0");
        service.put("arrivalNotificationTime", System.currentTimeMillis());
        return text("1");
    }

    /** 1 started, 2 refused, 3 cancelled by the client. */
    private long start(JSONObject service) {
        if (service != null && is(service, "status", "CANCELED_BY_CLIENT"))
            return 3;
        if (service == null || !(is(service, "status", "RESERVED") || is(service, "status", "STARTED")))
            return 2;
        service.put("status", "STARTED");
        service.putIfAbsent("startTime", System.currentTimeMillis());
        setTaxiStatus(service, "ON_SERVICE");
        return 1;
    }

    /**
     * 1 done, 2 the service is not in course. Without an origin, or completed, the service ends at
     * its cost or the given fare; otherwise the driver asks to finish at fareValue and the client
     * confirms.
     */
    private long finish(JSONObject service, String origin, boolean completed, long fareValue) {
        if (service == null || !(is(service, "status", "RESERVED") || is(service, "status", "STARTED")))
            return 2;
        if (origin == null || completed) {
            end(service, origin == null ? num(service, "cost") : fareValue);
        } else {
            service.put("subStatus", "FINISHING_BY_DRIVER");
            service.put("partialCost", fareValue);
        }
        return 1;
    }

    /** The service ends at a cost; its taxi waits for the inquiry when there is a client, else is free. */
    private void end(JSONObject service, long cost) {
        service.put("status", "COMPLETED");
        service.put("cost", cost);
        service.remove("subStatus");
        service.put("finishTime", System.currentTimeMillis());
        setTaxiStatus(service, num(service, "clientId") > 0 ? "ON_INQUIRY" : "FREE");
    }

    /** 4 the service goes on, any request to finish it withdrawn; 5 not in course. */
    private long notFinish(JSONObject service) {
        if (service == null || !is(service, "status", "STARTED"))
            return 5;
        service.remove("subStatus");
        return 4;
    }

    private long passengers(JSONObject service, long count) {
        if (service == null || count <= 0)
            return 0;
        service.put("numberOfPassengers", count);
        return 1;
    }

    /** The fare is the pending one while finishing is asked, else the cost. */
    private JSONObject status(JSONObject service) {
        if (service == null)
            return object("status", 0);
        return object("status", 1, "serviceId", service.get("id"), "serviceStatus", service.get("status"), "subStatus", service.get("subStatus"),
                "fareValue", service.get(service.get("subStatus") != null ? "partialCost" : "cost"), "clientExists", num(service, "clientId") > 0);
    }

    /** 1 cancelled (or already), 2 not possible: unknown service or reason, or an ended service. */
    private long cancel(JSONObject service, String reason) {
        if (service == null || !CANCELLATION_REASONS.contains(reason) || is(service, "status", "COMPLETED"))
            return 2;
        if (ACTIVE.contains(service.get("status"))) {
            service.put("status", "CANCELED_BY_SERVER");
            service.put("cancellationReason", reason);
            service.put("cancellationTime", System.currentTimeMillis());
            setTaxiStatus(service, "FREE");
        }
        return 1;
    }

    /** "1" ended at the fare asked while finishing (else its cost), "3" no longer available. */
    private Reply complete(JSONObject service) {
        if (service == null || !(is(service, "status", "RESERVED") || is(service, "status", "STARTED")))
            return text("3");
        end(service, num(service, service.get("subStatus") != null ? "partialCost" : "cost"));
        return text("1");
    }

    /** Copies a service sent by the app into a new record with its routes, for a taxi. */
    private JSONObject newService(JSONObject sent, JSONArray routes, JSONObject taxi, String status) {
        JSONObject service = entityFields(sent);
        service.put("status", status);
        service.put("taxiId", taxi.get("id"));
        service.putIfAbsent("driverId", taxi.get("driverId"));
        service.putIfAbsent("creationTime", System.currentTimeMillis());
        add("services", service);
        setRoutes(service, routes);
        taxi.put("status", "ON_SERVICE");
        taxi.put("currentServiceId", service.get("id"));
        return service;
    }

    private static JSONObject entityFields(JSONObject sent) {
        JSONObject copy = new JSONObject();
        copy.putAll(sent);
        copy.remove("className");
        copy.remove("id");
        return copy;
    }

    /** Stores the routes of a service and takes its origin from the first, its destination from the last. */
    private void setRoutes(JSONObject service, JSONArray routes) {
        JSONArray stored = new JSONArray();
        for (Object route : routes)
            stored.add(entityFields((JSONObject) route));
        service.put("routes", stored);
        if (stored.isEmpty())
            return;
        JSONObject first = (JSONObject) stored.get(0), last = (JSONObject) stored.get(stored.size() - 1);
        service.put("originLatitude", first.get("originLatitude"));
        service.put("originLongitude", first.get("originLongitude"));
        if (service.get("originAddress") == null || "".equals(service.get("originAddress")))
            service.put("originAddress", first.get("originAddress"));
        service.put("destinationLatitude", last.get("destinationLatitude"));
        service.put("destinationLongitude", last.get("destinationLongitude"));
        service.putIfAbsent("destinationAddress", last.get("destinationAddress"));
    }

    /**
     * A service the driver creates for a passenger on board: reserved until the passenger confirms
     * it, priced by the rate sent. 1 with its id, 2 the taxi is already in a service, 3 unknown taxi.
     */
    private Reply driverRequest(JSONObject request) {
        JSONObject sent = request == null ? null : (JSONObject) request.get("service");
        JSONObject taxi = sent == null ? null : find("taxis", num(sent, "taxiId"));
        if (taxi == null)
            return json(object("status", 3));
        JSONObject current = currentService(taxi);
        if (current != null && ACTIVE.contains(current.get("status")))
            return json(object("status", 2));
        JSONObject rate = (JSONObject) request.get("rate");
        if (rate != null)
            for (String key : new String[]{"cost", "distance", "duration"})
                sent.put(key, rate.get(key));
        JSONObject service = newService(sent, (JSONArray) request.getOrDefault("routes", new JSONArray()), taxi, "RESERVED");
        return json(object("status", 1, "id", service.get("id")));
    }

    /** The taxi's street service in course, with the taxi and its driver (no "service" when none). */
    private Reply streetService(JSONObject taxi) {
        if (taxi == null)
            return text("0");
        JSONObject service = currentService(taxi);
        boolean street = service != null && is(service, "requestType", "STREET") && ACTIVE.contains(service.get("status"));
        JSONObject driver = find("drivers", num(taxi, "driverId"));
        return json(object("service", street ? entity(service, SERVICE) : null, "routes", street ? entities((JSONArray) service.get("routes"), ROUTE) : new JSONArray(),
                "taxi", entity(taxi, TAXI), "driver", driver == null ? null : entity(driver, DRIVER)));
    }

    /** A street service taken from the fare calculator, waiting for the passenger's confirmation: "1", "4" taxi busy. */
    private Reply requestStreetService(JSONObject request) {
        JSONObject sent = request == null ? null : (JSONObject) request.get("service");
        JSONObject taxi = sent == null ? null : find("taxis", num(sent, "taxiId"));
        if (taxi == null)
            return json(object("status", "0"));
        JSONObject current = currentService(taxi);
        if (is(taxi, "status", "BUSY") || current != null && ACTIVE.contains(current.get("status")))
            return json(object("status", "4"));
        sent.put("requestType", "STREET");
        JSONObject service = newService(sent, (JSONArray) request.getOrDefault("routes", new JSONArray()), taxi, "TAKEN");
        JSONObject driver = find("drivers", num(taxi, "driverId"));
        return json(object("status", "1", "service", entity(service, SERVICE), "taxi", entity(taxi, TAXI), "driver", driver == null ? null : entity(driver, DRIVER)));
    }

    /** New destination, routes and fare of a street service, again waiting for the passenger's confirmation. */
    private Reply changeDestination(JSONObject request) {
        JSONObject sent = request == null ? null : (JSONObject) request.get("service");
        JSONObject service = sent == null ? null : find("services", num(sent, "id"));
        if (service == null || !ACTIVE.contains(service.get("status")))
            return json(object("status", "0"));
        for (String key : new String[]{"destinationAddress", "cost", "distance", "duration"})
            service.put(key, sent.get(key));
        setRoutes(service, (JSONArray) request.getOrDefault("routes", new JSONArray()));
        service.put("status", "TAKEN");
        return json(object("status", "1"));
    }

    /** A driver's ended services, newest first. */
    private JSONArray history(long driverId) {
        JSONArray services = new JSONArray();
        for (Object item : list("services"))
            if (num((JSONObject) item, "driverId") == driverId && PAST.contains(((JSONObject) item).get("status")))
                services.add(item);
        services.sort(Comparator.comparingLong(s -> -num((JSONObject) s, "creationTime")));
        return entities(services, SERVICE);
    }

    /** Records the driver's rating of the client; the taxi is free again. */
    private Reply saveInquiry(JSONObject inquiry) {
        JSONObject service = inquiry == null ? null : find("services", num(inquiry, "serviceId"));
        if (service == null)
            return text("0");
        JSONObject taxi = find("taxis", num(service, "taxiId"));
        if (taxi != null && is(taxi, "status", "ON_INQUIRY"))
            taxi.put("status", "FREE");
        inquiry.put("driverId", service.get("driverId"));
        return record("inquiries", inquiry);
    }

    private JSONArray chat(long serviceId) {
        JSONArray messages = new JSONArray();
        for (Object message : list("chats"))
            if (num((JSONObject) message, "serviceId") == serviceId)
                messages.add(message);
        messages.sort(Comparator.comparingLong(m -> num((JSONObject) m, "creationTime")));
        return entities(messages, CHAT_MESSAGE);
    }

    private Reply sendChatMessage(JSONObject message, long serviceId) {
        if (message == null)
            return text("0");
        JSONObject stored = entityFields(message);
        if (num(stored, "serviceId") == 0)
            stored.put("serviceId", serviceId);
        if (find("services", num(stored, "serviceId")) == null)
            return text("0");
        if (num(stored, "creationTime") == 0)
            stored.put("creationTime", System.currentTimeMillis());
        add("chats", stored);
        return text("1");
    }
}
