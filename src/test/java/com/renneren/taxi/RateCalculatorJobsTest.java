/*
 * Exercises the street fare calculator opened by a STREET service request push. A map tap or a
 * place picked in the address autocomplete sets the destination, and the start, finish and
 * change-destination buttons act on the test server. Some tests start with no service, others
 * resume street service 301 of taxi 5 through openStreetService301. Server records are cloned
 * while holding the server's monitor before they are asserted. noLocation clears the last known
 * positions, so tests can check the message shown when the vehicle position is unknown.
 */
package com.renneren.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.ui.view.map.ratecalculator.RateCalculatorView;
import com.renneren.taxi.ui.view.onservice.OnServiceView;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.util.BasicRate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The street fare calculator (RateCalculatorView), opened by a STREET service request push. */
public class RateCalculatorJobsTest extends AppTest {

    private static final String WAITING = "Esperando confirmación del usuario";

    /** The street request that opens the calculator, as its push carries it. */
    private void openCalculator(long taxiId) {
        // Hand-built JSON carrying only requestType and taxiId; the long id is written unquoted.
        push("type", "SERVICE_REQUEST", "service", "{\"requestType\":\"STREET\",\"taxiId\":" + taxiId + "}");
        waitUntil(() -> activity.currentView instanceof RateCalculatorView && !shows("Cargando"));
    }

    /** Taxi 5's street service 301 in course, resumed in the calculator. */
    private void openStreetService301() {
        storeSession(2, 5);
        launch();
        waitUntil(() -> activity.currentView instanceof OnServiceView && !shows("Cargando"));
        // The calculator is opened over the resumed OnServiceView, and its address text shows it
        // loaded service 301.
        openCalculator(5);
        waitUntil(() -> shows("Calle 63 #68-95"));
    }

    private JSONObject serverService(long id) {
        synchronized (server) {
            // The clone is shallow, so nested arrays such as routes are still the server's own
            // objects.
            return (JSONObject) server.find("services", id).clone();
        }
    }

    /** A tap on the calculator's map at a fraction of its size. */
    private void tapMap(float fx, float fy) {
        View map = activity.findViewById(R.id.map_fragment_container);
        long t = SystemClock.uptimeMillis();
        // fx and fy are fractions of the view size, so 0.5 and 0.2 on a 1000x800 map give (500,
        // 160). The width check rejects a map that is not laid out, where every tap would land at
        // (0, 0).
        float x = map.getWidth() * fx, y = map.getHeight() * fy;
        assertTrue(map.getWidth() > 0);
        // A down and an up at the same point, 50 ms apart, make one tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void destinationOnTheMapIsPricedAndTheServiceCreated() {
        storeSession(1, 1);
        launch();
        waitUntil(() -> !shows("Cargando"));
        openCalculator(1);
        assertTrue(shows("Selecciona el punto de destino"));
        // Opening the calculator already stores the taxi as ON_SERVICE.
        assertEquals(Taxi.Status.ON_SERVICE, stored(Taxi.class, "taxi").getStatus());

        click(R.id.start_service_button);
        // Start without a destination only shows the warning.
        assertTrue("no destination yet", activity.findViewById(R.id.warning_text_view).isShown());

        tapMap(0.5f, 0.2f);
        // Pricing finishes later than the tap, so the wait also requires a cost above zero.
        waitUntil(() -> shows("Listo") && MainActivity.service.getCost() > 0);
        int cost = MainActivity.service.getCost();
        assertTrue(shows("$" + cost));
        click(R.id.start_service_button);
        // An id above zero means the server created the service.
        waitUntil(() -> MainActivity.service.getId() > 0);

        JSONObject created = serverService(MainActivity.service.getId());
        assertEquals("STREET", created.get("requestType"));
        assertEquals("TAKEN", created.get("status"));
        // JSON numbers are Long, hence the cast of the int cost.
        assertEquals((long) cost, created.get("cost"));
        assertEquals(1, ((JSONArray) created.get("routes")).size());
    }

    @Test
    public void destinationChangedThroughThePlacesIsSentAgain() {
        openStreetService301();

        click(R.id.change_destination_button);
        waitUntil(() -> shows("Hasta el momento, el costo del servicio es de:") && !shows("Calculando"));
        AutoCompleteTextView address = activity.findViewById(R.id.address_edit_text);
        address.setText("Parque de la 93");
        waitUntil(() -> address.getAdapter().getCount() > 0);
        ListView list = new ListView(activity);
        list.setAdapter(address.getAdapter());
        // A fresh ListView wired to the autocomplete adapter lets the listener resolve position 0
        // to the first suggestion, with no dropdown shown.
        address.getOnItemClickListener().onItemClick(list, null, 0, 0);
        waitUntil(() -> !shows("Calculando") && !shows("Buscando"));
        click(R.id.start_service_button);
        waitUntil(() -> shows(WAITING));

        JSONObject service = serverService(301);
        assertEquals("TAKEN", service.get("status"));
        assertTrue(((String) service.get("destinationAddress")).startsWith("Parque de la 93"));
        JSONArray routes = (JSONArray) service.get("routes");
        JSONObject last = (JSONObject) routes.get(routes.size() - 1);
        // The last leg must end at the chosen place's latitude.
        assertEquals(4.6767, (Double) last.get("destinationLatitude"), 1e-4);

        // the legs price as one trip of the same length: the start (and night) charge once
        long cost = 0, minutes = 0;
        double km = 0;
        for (Object leg : routes) {
            cost += (Long) ((JSONObject) leg).get("cost");
            km += ((Number) ((JSONObject) leg).get("distance")).doubleValue();
            minutes += (Long) ((JSONObject) leg).get("duration");
        }
        // More than one leg proves the change added a leg rather than replacing the route.
        assertTrue(routes.size() > 1);
        // BasicRate is built from the summed kilometres and minutes at the current time, with the
        // flags as passed. The summed leg costs must be within 100 of it.
        assertEquals(new BasicRate((float) km, (int) minutes, System.currentTimeMillis(), true, false).getCost(), cost, 100);
    }

    @Test
    public void finishingWaitsForTheClientAndContinuingReopens() {
        openStreetService301();

        click(R.id.finish_button);
        waitUntil(() -> dialogText().contains("¿Deseas finalizar ahora?"));
        int cost = MainActivity.service.getCost();
        clickDialog("Finalizar");
        waitUntil(() -> "FINISHING_BY_DRIVER".equals(serverService(301).get("subStatus")));
        // The partial cost sent to the server equals the cost the app held when finishing.
        assertEquals((long) cost, serverService(301).get("partialCost"));
        assertTrue(shows(WAITING));

        // Kept so the test can prove that continuing builds a new calculator instead of reusing
        // this one.
        RateCalculatorView calculator = (RateCalculatorView) activity.currentView;
        push("type", "SERVICE_FINISH", "cost", "" + cost);
        waitUntil(() -> dialogText().contains("Seguir en servicio") && dialogText().contains("$" + cost));
        clickDialog("Seguir en servicio");
        waitUntil(() -> activity.currentView instanceof RateCalculatorView && activity.currentView != calculator && !shows(WAITING));
        // Continuing must clear the finishing subStatus on the server.
        assertNull(serverService(301).get("subStatus"));
    }

    @Test
    public void clientsFinishInTheBackgroundEndsTheStreetServiceOnResume() {
        openStreetService301();

        controller.pause();
        // Pushed while paused, the client's finish is shown only after resume, with the pushed
        // 15000.
        push("type", "SERVICE_FINISH", "cost", "15000");
        controller.resume();
        waitUntil(() -> dialogText().contains("$15000"));
        clickDialog("Finalizar");
        waitUntil(() -> activity.currentView instanceof StatusView);
        assertEquals("COMPLETED", serverService(301).get("status"));
        // Finishing completes service 301 and frees taxi 5 on the server.
        assertEquals("FREE", record("taxis", 5, "status"));
    }

    private static final String NO_LOCATION = "No hemos podido obtener la ubicación del vehículo";

    /** The device has no position yet: no provider knows one. */
    private static void noLocation() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are given a null last known location, so neither can supply a position.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
    }

    @Test
    public void aDestinationTappedBeforeAnyLocationSaysSo() {
        noLocation();
        storeSession(1, 1);
        launch();
        waitUntil(() -> !shows("Cargando"));
        openCalculator(1);

        tapMap(0.5f, 0.2f);
        waitUntil(() -> dialogText().contains(NO_LOCATION));
        // The missing position must keep the driver in the calculator.
        assertTrue(activity.currentView instanceof RateCalculatorView);
    }

    @Test
    public void finishingOrChangingTheDestinationBeforeAnyLocationSaysSo() {
        noLocation();
        openStreetService301();

        click(R.id.finish_button);
        waitUntil(() -> dialogText().contains(NO_LOCATION));
        // The dialog is dismissed first, so the next click reaches the button.
        clickDialog("Aceptar");
        click(R.id.change_destination_button);
        waitUntil(() -> dialogText().contains(NO_LOCATION));
    }

    @Test
    public void aRefusedDestinationChangeIsReported() {
        openStreetService301();
        click(R.id.change_destination_button);
        waitUntil(() -> shows("Hasta el momento, el costo del servicio es de:") && !shows("Calculando"));
        AutoCompleteTextView address = activity.findViewById(R.id.address_edit_text);
        tapMap(0.5f, 0.2f);
        // Waits until the tap has filled the address field and any pricing has finished.
        waitUntil(() -> !address.getText().toString().isEmpty() && !shows("Calculando"));

        // the client cancelled meanwhile, so the server refuses the change
        serverSet("services", 301, "status", "CANCELED_BY_CLIENT");
        RateCalculatorView calculator = (RateCalculatorView) activity.currentView;
        click(R.id.start_service_button);
        waitUntil(() -> dialogText().contains("error al cambiar el destino"));
        // A refused change must keep the same calculator instance on screen.
        assertSame(calculator, activity.currentView);
    }
}
