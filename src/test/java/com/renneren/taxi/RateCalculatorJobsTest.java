package com.renneren.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.renneren.taxi.ui.view.map.ratecalculator.RateCalculatorView;
import com.renneren.taxi.ui.view.onservice.OnServiceView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/** The street fare calculator (RateCalculatorView), opened by a STREET service request push. */
public class RateCalculatorJobsTest extends AppTest {

    private static final String WAITING = "Esperando confirmación del usuario";

    /** The street request that opens the calculator, as its push carries it. */
    private void openCalculator(long taxiId) {
        push("type", "SERVICE_REQUEST", "service", "{\"requestType\":\"STREET\",\"taxiId\":" + taxiId + "}");
        waitUntil(() -> activity.currentView instanceof RateCalculatorView && !shows("Cargando"));
    }

    private JSONObject serverService(long id) {
        synchronized (server) {
            return (JSONObject) server.find("services", id).clone();
        }
    }

    /** A tap on the calculator's map at a fraction of its size. */
    private void tapMap(float fx, float fy) {
        View map = activity.findViewById(R.id.map_fragment_container);
        long t = SystemClock.uptimeMillis();
        float x = map.getWidth() * fx, y = map.getHeight() * fy;
        assertTrue(map.getWidth() > 0);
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

        click(R.id.start_service_button);
        assertTrue("no destination yet", activity.findViewById(R.id.warning_text_view).isShown());

        tapMap(0.5f, 0.2f);
        waitUntil(() -> shows("Listo") && MainActivity.service.getCost() > 0);
        int cost = MainActivity.service.getCost();
        assertTrue(shows("$" + cost));
        click(R.id.start_service_button);
        waitUntil(() -> MainActivity.service.getId() > 0);

        JSONObject created = serverService(MainActivity.service.getId());
        assertEquals("STREET", created.get("requestType"));
        assertEquals("TAKEN", created.get("status"));
        assertEquals((long) cost, created.get("cost"));
        assertEquals(1, ((JSONArray) created.get("routes")).size());
    }

    @Test
    public void destinationChangedThroughThePlacesIsSentAgain() {
        storeSession(2, 5);
        launch();
        waitUntil(() -> activity.currentView instanceof OnServiceView && !shows("Cargando"));
        openCalculator(5);
        waitUntil(() -> shows("Calle 63 #68-95"));

        click(R.id.change_destination_button);
        waitUntil(() -> shows("Hasta el momento, el costo del servicio es de:") && !shows("Calculando"));
        AutoCompleteTextView address = activity.findViewById(R.id.address_edit_text);
        address.setText("Parque de la 93");
        waitUntil(() -> address.getAdapter().getCount() > 0);
        ListView list = new ListView(activity);
        list.setAdapter(address.getAdapter());
        address.getOnItemClickListener().onItemClick(list, null, 0, 0);
        waitUntil(() -> !shows("Calculando") && !shows("Buscando"));
        click(R.id.start_service_button);
        waitUntil(() -> shows(WAITING));

        JSONObject service = serverService(301);
        assertEquals("TAKEN", service.get("status"));
        assertTrue(((String) service.get("destinationAddress")).startsWith("Parque de la 93"));
        JSONArray routes = (JSONArray) service.get("routes");
        JSONObject last = (JSONObject) routes.get(routes.size() - 1);
        assertEquals(4.6767, (Double) last.get("destinationLatitude"), 1e-4);
    }

    @Test
    public void finishingWaitsForTheClientAndContinuingReopens() {
        storeSession(2, 5);
        launch();
        waitUntil(() -> activity.currentView instanceof OnServiceView && !shows("Cargando"));
        openCalculator(5);
        waitUntil(() -> shows("Calle 63 #68-95"));

        click(R.id.finish_button);
        waitUntil(() -> dialogText().contains("¿Deseas finalizar ahora?"));
        int cost = MainActivity.service.getCost();
        clickDialog("Finalizar");
        waitUntil(() -> "FINISHING_BY_DRIVER".equals(serverService(301).get("subStatus")));
        assertEquals((long) cost, serverService(301).get("partialCost"));
        assertTrue(shows(WAITING));

        RateCalculatorView calculator = (RateCalculatorView) activity.currentView;
        activity.onServiceFinishReceived("" + cost, false);
        waitUntil(() -> dialogText().contains("Seguir en servicio"));
        clickDialog("Seguir en servicio");
        waitUntil(() -> activity.currentView instanceof RateCalculatorView && activity.currentView != calculator && !shows(WAITING));
        assertNull(serverService(301).get("subStatus"));
    }
}
