package com.renneren.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.renneren.settings.Preferences;
import com.renneren.taxi.ui.view.Inquiry.InquiryView;
import com.renneren.taxi.ui.view.onservice.OnServiceView;
import com.renneren.taxi.ui.view.status.ServiceItemView;
import com.renneren.taxi.ui.view.status.StatusView;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.NumberFormat;

public class OnServiceJobsTest extends AppTest {

    /** Accepts service 101 from the status screen, as the driver does. */
    private void acceptService101() {
        storeSession(1, 1);
        launch();
        waitUntil(() -> shows("Carrera 13 #63-20"));
        View v = find(activity.getWindow().getDecorView(), "Carrera 13 #63-20");
        while (!(v instanceof ServiceItemView))
            v = (View) v.getParent();
        v.findViewById(R.id.confirm_button).performClick();
        waitUntil(() -> activity.currentView instanceof OnServiceView);
    }

    private static void typeInDialog(int editId, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(editId)).setText(text);
        d.findViewById(R.id.accept_button).performClick();
    }

    @Test
    public void acceptedServiceStartsWithTheCodeAndFinishesIntoTheInquiry() {
        acceptService101();
        assertTrue(shows("Carrera 13 #63-20") && shows("Ana María Gómez"));
        assertEquals("RESERVED", record("services", 101, "status"));

        activity.findViewById(R.id.service_start_button).performClick();
        waitUntil(() -> inDialog("Ingresa el código") != null);
        typeInDialog(R.id.verification_code_edit_text, "1111");
        assertTrue(inDialog("El código no es válido") != null);
        typeInDialog(R.id.verification_code_edit_text, "4821");
        waitUntil(() -> inDialog("¿Cuántos pasajeros") != null);
        assertEquals("STARTED", record("services", 101, "status"));
        assertEquals("ON_SERVICE", record("taxis", 1, "status"));
        assertTrue(shows("Calle 93A #11A-28"));

        typeInDialog(R.id.number_edit_text, "3");
        waitUntil(() -> Long.valueOf(3).equals(record("services", 101, "numberOfPassengers")));

        activity.findViewById(R.id.service_finish_button).performClick();
        waitUntil(() -> activity.currentView instanceof InquiryView);
        assertEquals("COMPLETED", record("services", 101, "status"));
        assertEquals("ON_INQUIRY", record("taxis", 1, "status"));
    }

    /** Opens the app on a started service of a taxi, its passengers already told. */
    private void resumeStartedService(long driverId, long taxiId, long serviceId) {
        synchronized (server) {
            JSONObject service = server.find("services", serviceId);
            service.put("status", "STARTED");
            service.put("taxiId", taxiId);
            service.put("driverId", driverId);
            server.find("taxis", taxiId).put("status", "ON_SERVICE");
            server.find("taxis", taxiId).put("currentServiceId", serviceId);
        }
        storeSession(driverId, taxiId);
        Preferences.saveValue(RuntimeEnvironment.getApplication(), "numberOfPassengersServiceId", "" + serviceId);
        launch();
        waitUntil(() -> activity.currentView instanceof OnServiceView && shows(record("services", serviceId, "destinationAddress").toString()));
    }

    @Test
    public void streetServiceSendsItsFareAtTheDestinationAndRepricesElsewhere() {
        resumeStartedService(2, 5, 301);
        long cost = (Long) record("services", 301, "cost");
        setLocation(4.6584, -74.0939);
        activity.findViewById(R.id.service_finish_button).performClick();
        waitUntil(() -> "FINISHING_BY_DRIVER".equals(record("services", 301, "subStatus")));
        assertEquals(cost, record("services", 301, "partialCost"));
        waitUntil(() -> shows("Esperando confimación del cliente"));

        synchronized (server) {
            server.find("services", 301).remove("subStatus");
        }
        push("type", "SERVICE_CONTINUE");
        waitUntil(() -> inDialog("El cliente ha decidido continuar") != null && !shows("Esperando confimación"));

        setLocation(4.6500, -74.0600);
        activity.findViewById(R.id.service_finish_button).performClick();
        waitUntil(() -> inDialog("Hasta el momento, el costo del servicio es de $") != null);
        inDialog("Si, finalizar").performClick();
        waitUntil(() -> "FINISHING_BY_DRIVER".equals(record("services", 301, "subStatus")));
        long repriced = (Long) record("services", 301, "partialCost");
        assertTrue(repriced != cost && repriced > 0);
        assertEquals("STARTED", record("services", 301, "status"));
    }

    @Test
    public void clientsFinishRequestIsRefusedOrAccepted() {
        resumeStartedService(1, 1, 101);
        synchronized (server) {
            server.find("services", 101).put("subStatus", "FINISHING_BY_CLIENT");
            server.find("services", 101).put("partialCost", 9000L);
        }
        waitUntil(() -> inDialog("El cliente desea finalizar el servicio") != null);
        assertTrue(inDialog("$" + NumberFormat.getInstance().format(9000)) != null);
        inDialog("No").performClick();
        waitUntil(() -> record("services", 101, "subStatus") == null);

        push("type", "SERVICE_FINISH", "cost", "9500");
        waitUntil(() -> inDialog("El cliente desea finalizar el servicio") != null);
        inDialog("Si, finalizar").performClick();
        waitUntil(() -> activity.currentView instanceof InquiryView);
        assertEquals("COMPLETED", record("services", 101, "status"));
        assertEquals(9500L, record("services", 101, "cost"));
    }

    @Test
    public void driversAndClientsCancellationsReturnToTheStatusScreen() {
        acceptService101();
        activity.findViewById(R.id.service_cancel_button).performClick();
        waitUntil(() -> shows("Tráfico pesado"));
        find(activity.getWindow().getDecorView(), "Tráfico pesado").performClick();
        waitUntil(() -> activity.currentView instanceof StatusView && inDialog("cancelado satisfactoriamente") != null);
        assertEquals("CANCELED_BY_SERVER", record("services", 101, "status"));
        assertEquals("HARD_TRAFFIC", record("services", 101, "cancellationReason"));
        assertEquals("FREE", record("taxis", 1, "status"));

        waitUntil(() -> shows("Calle 69A #5-50"));
        View v = find(activity.getWindow().getDecorView(), "Calle 69A #5-50");
        while (!(v instanceof ServiceItemView))
            v = (View) v.getParent();
        v.findViewById(R.id.confirm_button).performClick();
        waitUntil(() -> activity.currentView instanceof OnServiceView);
        synchronized (server) {
            server.find("services", 102).put("status", "CANCELED_BY_CLIENT");
        }
        waitUntil(() -> activity.currentView instanceof StatusView && inDialog("cancelado por el cliente") != null);
    }
}
