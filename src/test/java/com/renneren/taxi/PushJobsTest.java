/*
 * Feeds push messages into MessagingService as key/value pairs and checks what each message type
 * does. In front, the event is shown on the screen. While paused, it becomes a notification that
 * is handled on resume. With no activity, it starts MainActivity with the event as extras. Tests
 * first seed a session with storeSession and may or may not launch. Results are read from the
 * screen, the shadow NotificationManager, the queue of started activities and the server's list of
 * received locations.
 */
package com.renneren.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renneren.entity.Service;
import com.renneren.taxi.firebase.MessagingService;
import com.renneren.taxi.ui.view.login.LoginView;
import com.renneren.taxi.ui.view.onservice.OnServiceView;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.util.JSONSerializer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** Push events through MessagingService, and the location reporting it schedules. */
public class PushJobsTest extends AppTest {

    /**
     * Destination text of service 104 in the server data; seeing it on screen marks the offer as
     * shown.
     */
    private static final String FAR = "Carrera 10 #11-02, Chía";

    /** A service offered by the company's central, as its push carries it. */
    private static String centralService(long id) {
        synchronized (server) {
            // The record is cloned before requestType is set, so the server's own service 104
            // keeps its type. The push carries the copy as JSON text.
            JSONObject service = (JSONObject) server.find("services", id).clone();
            service.put("requestType", "CENTRAL");
            return service.toJSONString();
        }
    }

    private static List<String> notificationTitles() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        // Reads every notification posted through the Robolectric shadow; an empty list means none
        // is pending.
        for (Notification n : shadowOf(nm).getAllNotifications())
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    /** The last location the server received, or null. */
    private static JSONObject lastLocation() {
        synchronized (server) {
            // The server appends each location report to locations, so the newest is last. An
            // empty list gives null, so callers can poll before the first report.
            JSONArray locations = (JSONArray) server.getState().get("locations");
            return locations.isEmpty() ? null : (JSONObject) locations.get(locations.size() - 1);
        }
    }

    @Test
    public void offeredServiceArrivesAndLeavesWhileInFront() {
        storeSession(1, 1);
        launch();
        waitUntil(() -> activity.currentView instanceof StatusView && !shows("Cargando"));

        push("service", centralService(104));
        // Checked at once, with no waiting, so this only shows that nothing appeared
        // synchronously.
        assertFalse("a message without a type is ignored", shows(FAR));
        push("type", "SERVICE_REQUEST", "service", centralService(104));
        waitUntil(() -> shows(FAR));
        // Push values are strings, so the id travels as "104".
        push("type", "SERVICE_REMOVE", "serviceId", "104");
        waitUntil(() -> !shows(FAR));

        push("type", "ALERT", "alertId", "3");
        waitUntil(() -> dialogText().contains("alerta de la empresa"));
    }

    @Test
    public void clientFinishAndCompleteReachTheServiceInFront() {
        storeSession(2, 5);
        launch();
        waitUntil(() -> activity.currentView instanceof OnServiceView);

        push("type", "SERVICE_FINISH", "cost", "9000");
        waitUntil(() -> dialogText().contains("El cliente desea finalizar"));
        push("type", "SERVICE_COMPLETE", "cost", "9000");
        waitUntil(() -> activity.currentView instanceof StatusView && dialogText().contains("Finalizado"));
    }

    @Test
    public void eventsInTheBackgroundWaitForResume() {
        storeSession(2, 5);
        launch();
        waitUntil(() -> activity.currentView instanceof OnServiceView);

        controller.pause();
        // While paused, both events must become notifications. On resume, the destination change
        // is shown as a dialog and the list of notifications is empty.
        push("type", "SERVICE_CONTINUE");
        push("type", "SERVICE_DESTINATION_CHANGED");
        assertTrue(notificationTitles().containsAll(List.of("No cancelado", "Cambio de destino")));
        controller.resume();
        waitUntil(() -> dialogText().contains("El cliente cambió su destino"));
        assertTrue(notificationTitles().isEmpty());

        controller.pause();
        push("type", "SERVICE_CANCEL", "reason", "WRONG_ADDRESS");
        // Exactly one notification, so the earlier ones were not left behind.
        assertEquals(List.of("Cancelado"), notificationTitles());
        controller.resume();
        waitUntil(() -> activity.currentView instanceof StatusView && dialogText().contains("Motivo"));
    }

    @Test
    public void withNoActivityThePushStartsTheApp() {
        storeSession(1, 1);
        push("type", "ALERT", "alertId", "3");
        // With no launched activity, the push must start MainActivity by an intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        launch();
        waitUntil(() -> dialogText().contains("alerta de la empresa"));

        // Clearing the static reference makes the service act as if no activity were attached,
        // although one was launched. The request then arrives as a SERVICE_REQUEST flag and a
        // SERVICE extra holding the Service as JSON.
        MessagingService.mainActivity = null;
        push("type", "SERVICE_REQUEST", "service", centralService(104));
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started.hasExtra("SERVICE_REQUEST"));
        assertEquals(104, JSONSerializer.toObject(started.getStringExtra("SERVICE"), Service.class).getId());
    }

    @Test
    public void locationReachesTheServerUntilLogout() {
        storeSession(2, 5);
        launch();
        // Waiting for a report that carries serviceId means reporting has run with the service
        // state, including the taxi id 5 and latitude 4.65.
        waitUntil(() -> extra("serviceId") != null);
        assertEquals(5L, lastLocation().get("id"));
        assertEquals(4.65, (Double) lastLocation().get("latitude"), 1e-6);
        assertEquals("301", extra("serviceId"));
        assertEquals("ON_SERVICE", extra("status"));

        push("type", "SERVICE_COMPLETE", "cost", "9000");
        waitUntil(() -> "FREE".equals(extra("status")));
        // After completion the status is FREE and serviceId is gone from the report.
        assertEquals(null, extra("serviceId"));

        waitUntil(() -> activity.currentView instanceof StatusView);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit_settings));
        waitUntil(() -> activity.currentView instanceof LoginView);
        JSONObject last = lastLocation();
        // About 5.5 seconds of wall clock are let pass after logout. The last report must still be
        // the same object, so nothing was appended.
        long end = System.currentTimeMillis() + 5500;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertTrue("no location after log-out", last == lastLocation());
    }

    private static Object extra(String key) {
        JSONObject last = lastLocation();
        // Reads one field of the newest report's extra object, giving null before any report, so
        // it can be polled.
        return last == null ? null : ((JSONObject) last.get("extra")).get(key);
    }

    @Test
    public void withNoActivityEachNotificationOpensTheAppWithItsOwnEvent() throws Exception {
        storeSession(2, 5);
        push("type", "SERVICE_CANCEL", "reason", "WRONG_ADDRESS");
        push("type", "SERVICE_FINISH", "cost", "9000");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Two background events post two notifications. Sending only the Finalización one's
        // PendingIntent must start the app with SERVICE_FINISH and COST 9000 and not with the
        // cancel, so each notification carries its own intent.
        for (Notification n : shadowOf(nm).getAllNotifications())
            if ("Finalización".equals(n.extras.getString(Notification.EXTRA_TITLE)))
                n.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started.hasExtra("SERVICE_FINISH"));
        assertEquals(9000, started.getIntExtra("COST", 0));
    }
}
