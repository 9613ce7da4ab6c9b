/*
 * Runs the session's start and exit paths through MainActivity against the stub server, seeding
 * the stored session with storeSession or store and server records with serverSet before the
 * activity is built. Each test then waits for the current view and checks the preferences, the
 * static MainActivity fields and the server records. Location reporting is checked through the
 * messaging service's private static locationTimer field, which must be set after a session starts
 * and cleared after a logout from the menu or by push.
 */
package com.renneren.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.renneren.settings.Preferences;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.firebase.MessagingService;
import com.renneren.taxi.ui.view.login.LoginView;
import com.renneren.taxi.ui.view.status.StatusView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

/** The session's jobs run from MainActivity: start, log in, password recovery, log out, push token. */
public class SessionJobsTest extends AppTest {

    /** Whether location reporting is scheduled. */
    static boolean locationTimerRunning() {
        try {
            // The field is static, so it is read with a null instance; a missing field becomes an
            // AssertionError so the calling test fails instead of passing silently.
            java.lang.reflect.Field timer = MessagingService.class.getDeclaredField("locationTimer");
            timer.setAccessible(true);
            return timer.get(null) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startShowsThePresentationThenTheStoredTaxisStatus() {
        storeSession(1, 1);
        serverSet("taxis", 1, "entertainment", true);
        // The activity is built directly instead of through launch so the presentation image can
        // be checked before any view is chosen, when currentView is still null.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(activity.findViewById(R.id.presentation_image_view).isShown());
        assertNull(activity.currentView);

        waitUntil(() -> activity.currentView instanceof StatusView);
        // The entertainment flag was set on the server after the session was stored, so finding it
        // in the stored taxi shows that start refreshed the taxi from the server.
        assertTrue(stored(Taxi.class, "taxi").isEntertainment());
        waitUntil(() -> !activity.findViewById(R.id.presentation_image_view).isShown());
    }

    @Test
    public void startWithoutSessionShowsLogin() {
        launch();
        waitUntil(() -> activity.currentView instanceof LoginView);
    }

    @Test
    public void logInWithOnePlateAssignsItAndShowsTheStatus() {
        launch();
        waitUntil(() -> activity.currentView instanceof LoginView);
        // This driver has a single authorized plate, so login assigns it without the plate picker
        // and the server's taxi 1 gets driver 1.
        type(R.id.login_document_edit_text, "80123456");
        type(R.id.login_password_edit_text, "1234");
        click(R.id.login_button_in);

        waitUntil(() -> activity.currentView instanceof StatusView);
        assertEquals("ABC123", stored(Taxi.class, "taxi").getPlate());
        assertEquals(Driver.Status.LOGGED, stored(Driver.class, "driver").getStatus());
        synchronized (server) {
            assertEquals(1L, server.find("taxis", 1).get("driverId"));
        }
    }

    @Test
    public void passwordRecoverySendsTheMailAndReturnsToLogin() {
        launch();
        waitUntil(() -> activity.currentView instanceof LoginView);
        click(R.id.login_button_forget_password);
        // The spaces around the address must not stop the recovery; exactly one recovery is
        // expected on the server.
        type(R.id.recovery_email_edit_text, " carlos.perez@example.com ");
        click(R.id.recovery_button);

        waitUntil(() -> activity.currentView instanceof LoginView && dialogText().contains("Contraseña recuperada"));
        synchronized (server) {
            assertEquals(1, ((List<?>) server.getState().get("passwordRecoveries")).size());
        }
    }

    @Test
    public void logOutFromTheMenuClearsTheSession() {
        storeSession(1, 1);
        launch();
        // Waiting for the location timer first makes the later check that it stopped meaningful.
        waitUntil(() -> activity.currentView instanceof StatusView && locationTimerRunning());

        shadowOf(activity).clickMenuItem(R.id.exit_settings);

        waitUntil(() -> activity.currentView instanceof LoginView);
        assertNull(stored(Driver.class, "driver"));
        assertNull(stored(Taxi.class, "taxi"));
        // Logout clears the stored driver and taxi, the static driver and the server's driver
        // status.
        assertNull(MainActivity.driver);
        assertFalse(locationTimerRunning());
        synchronized (server) {
            assertEquals("UNLOGGED", server.find("drivers", 1).get("status"));
        }
    }

    @Test
    public void logoutPushClearsTheSession() {
        storeSession(1, 1);
        launch();
        waitUntil(() -> activity.currentView instanceof StatusView && locationTimerRunning());

        // The LOGOUT push is delivered straight to onMessageReceived, the way Firebase hands a
        // message to the service.
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(Map.of("type", "LOGOUT"), "server"));

        waitUntil(() -> activity.currentView instanceof LoginView && dialogText().contains("Tu sesión ha caducado"));
        assertNull(stored(Taxi.class, "taxi"));
        assertNull(MainActivity.taxi);
        assertFalse(locationTimerRunning());
    }

    @Test
    public void startSendsThePushTokenForTheStoredDriver() {
        // Only a driver is stored, with no taxi, and start still sends the token.
        store("driver", entity("drivers", 1, Driver.class));
        launch();
        String token = FirebaseInstanceId.getInstance().getToken();

        waitUntil(() -> {
            synchronized (server) {
                // The token is read under the server's lock on each poll until the driver record
                // holds it.
                return token.equals(server.find("drivers", 1).get("token"));
            }
        });
        assertEquals(token, Preferences.getValue(activity, "gcmToken"));
    }

    @Test
    public void logInWithAPasswordHoldingFormCharacters() {
        // The password holds form-encoding characters and must still match at login.
        serverSet("drivers", 1, "password", "12&34+5=6%");
        launch();
        login("80123456", "12&34+5=6%");

        waitUntil(() -> activity.currentView instanceof StatusView);
        assertEquals("ABC123", stored(Taxi.class, "taxi").getPlate());
    }
}
