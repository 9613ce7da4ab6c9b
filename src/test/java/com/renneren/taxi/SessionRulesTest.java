/*
 * Checks the server reply codes and taxi or driver statuses that decide which screen or alert
 * MainActivity shows. Tests seed the session and server records, then trigger start, login or the
 * plate picker. Some call updateStatus directly and wait for the chosen view or the dialog text.
 * restart closes the former activity before building a new one, so repeated starts within one test
 * do not leave two activities running. One test stops the stub server and always brings a new one
 * up on the same port from the stubs data file.
 */
package com.renneren.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renneren.stubserver.StubServer;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.ui.view.Inquiry.InquiryView;
import com.renneren.taxi.ui.view.login.LoginView;
import com.renneren.taxi.ui.view.login.TaxiAssignmentView;
import com.renneren.taxi.ui.view.onservice.OnServiceView;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.ui.view.DRSpinner;
import com.renneren.ui.view.DRView;

import org.json.simple.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Paths;

/** The reply codes and status branches that the session's jobs rest on. */
public class SessionRulesTest extends AppTest {

    /** Starts MainActivity anew, the former one closed, without waiting for a view. */
    private void restart() {
        if (controller != null)
            controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void logIn(String document, String password) {
        type(R.id.login_document_edit_text, document);
        type(R.id.login_password_edit_text, password);
        click(R.id.login_button_in);
    }

    @Test
    public void theTaxisStatusPicksTheScreenAndALockedTaxiGetsItsAlert() {
        // Driver 2 with taxi 5 starts on the on-service screen, so the status changes below come
        // from that screen.
        storeSession(2, 5);
        launch();
        waitUntil(() -> activity.currentView instanceof OnServiceView);

        serverSet("taxis", 5, "status", "ON_INQUIRY");
        serverSet("taxis", 5, "currentServiceId", 201L);
        // updateStatus refreshes from the server, and the taxi's ON_INQUIRY status with a current
        // service leads to the inquiry screen.
        activity.updateStatus(Driver.Status.LOGGED);
        waitUntil(() -> activity.currentView instanceof InquiryView);

        serverSet("taxis", 5, "state", "LOCKED");
        activity.updateStatus(Driver.Status.LOGGED);
        waitUntil(() -> dialogText().contains("placa MNO345 ha sido bloqueado"));
        // A locked taxi also ends the session, so no driver remains stored after the alert.
        assertNull(stored(Driver.class, "driver"));
    }

    @Test
    public void startAlertsALockedOrDisabledDriverAndAMissingServer() throws Exception {
        // Drivers 3 and 4 are expected to be refused at start with the locked and not-enabled
        // alerts.
        store("driver", entity("drivers", 3, Driver.class));
        restart();
        waitUntil(() -> dialogText().contains("Tu usuario ha sido bloqueado"));

        store("driver", entity("drivers", 4, Driver.class));
        restart();
        waitUntil(() -> dialogText().contains("Tu usuario no ha sido habilitado"));

        int port = server.getPort();
        // The port is kept so the replacement server listens where the app already points.
        server.stop();
        try {
            restart();
            waitUntil(() -> dialogText().contains("No ha sido posible la conexión con el servidor"));
        } finally {
            // The replacement is built from the same data file even when the test fails, so later
            // tests still find a server.
            server = new StubServer(port, Paths.get("stubs/server-data.json"));
            server.start();
        }
    }

    @Test
    public void loginAndRecoveryRefusalsGetTheirAlerts() {
        launch();
        waitUntil(() -> activity.currentView instanceof LoginView);
        // An empty password is refused before any request, so its dialog is asserted without
        // waiting.
        logIn("80123456", "");
        assertTrue(dialogText().contains("Información incompleta"));
        logIn("80123456", "9999");
        waitUntil(() -> dialogText().contains("Contraseña errónea"));
        logIn("11111111", "1234");
        waitUntil(() -> dialogText().contains("El documento 11111111 no se encuentra registrado"));
        logIn("52345678", "2468");
        waitUntil(() -> dialogText().contains("Usuario bloqueado"));
        logIn("1020456789", "1357");
        waitUntil(() -> dialogText().contains("Usuario inactivo"));
        logIn("1030567890", "9876");
        waitUntil(() -> dialogText().contains("No tienes taxis autorizados"));
        // None of the refused logins may leave a driver stored.
        assertNull(stored(Driver.class, "driver"));

        click(R.id.login_button_forget_password);
        type(R.id.recovery_email_edit_text, "nadie@example.com");
        click(R.id.recovery_button);
        waitUntil(() -> dialogText().contains("La cuenta de correo nadie@example.com no se encuentra registrada"));
    }

    @Test
    public void severalPlatesOpenThePickerWhichRefusesAnUnknownOrLockedPlate() {
        launch();
        waitUntil(() -> activity.currentView instanceof LoginView);
        logIn("79234567", "5678");
        waitUntil(() -> activity.currentView instanceof TaxiAssignmentView);
        DRSpinner plates = activity.currentView.view.findViewById(R.id.taxi_assignment_taxi_spinner);
        // The plate spinner is expected to hold 5 entries for this driver.
        assertEquals(5, plates.spinner.getCount());

        synchronized (server) {
            ((JSONArray) server.find("taxis", 2).get("driverIds")).clear();
        }
        plates.spinner.setSelection(1);
        click(R.id.taxi_assignment_assign);
        waitUntil(() -> dialogText().contains("taxi de placa DEF456"));

        plates.spinner.setSelection(3);
        click(R.id.taxi_assignment_assign);
        waitUntil(() -> dialogText().contains("placa JKL012 ha sido bloqueado"));
        // The locked plate sends the driver back to login with no taxi stored.
        assertTrue(activity.currentView instanceof LoginView);
        assertNull(stored(Taxi.class, "taxi"));

        logIn("79234567", "5678");
        waitUntil(() -> activity.currentView instanceof TaxiAssignmentView);
        plates = activity.currentView.view.findViewById(R.id.taxi_assignment_taxi_spinner);
        // With taxi 2 no longer listing the driver, position 1 now yields GHI789, which is
        // assigned and leads to the status screen.
        plates.spinner.setSelection(1);
        click(R.id.taxi_assignment_assign);
        waitUntil(() -> activity.currentView instanceof StatusView);
        assertEquals("GHI789", stored(Taxi.class, "taxi").getPlate());
        assertEquals(Driver.Status.LOGGED, stored(Driver.class, "driver").getStatus());
    }

    @Test
    public void undefinedResolvesToTheStoredDriversStatus() {
        launch();
        waitUntil(() -> activity.currentView instanceof LoginView);
        // The static driver and taxi are set by hand on the login screen, so UNDEFINED must
        // resolve from them alone.
        MainActivity.driver = entity("drivers", 1, Driver.class);
        MainActivity.driver.setStatus(Driver.Status.LOGGED);
        MainActivity.taxi = entity("taxis", 1, Taxi.class);
        activity.updateStatus(Driver.Status.UNDEFINED);
        // the status screen's offered services read the static taxi when they arrive
        waitUntil(() -> activity.currentView instanceof StatusView && shows("Carrera 13 #63-20"));

        store("driver", MainActivity.driver);
        // With no taxi, UNDEFINED leads back to login and the stored driver is removed.
        MainActivity.taxi = null;
        activity.updateStatus(Driver.Status.UNDEFINED);
        waitUntil(() -> activity.currentView instanceof LoginView);
        assertNull(stored(Driver.class, "driver"));

        MainActivity.driver = null;
        // Holding the current view lets the wait below tell a newly built login screen from the
        // one already showing.
        DRView login = activity.currentView;
        activity.updateStatus(Driver.Status.LOGGED);
        waitUntil(() -> activity.currentView instanceof LoginView && activity.currentView != login);
    }

    @Test
    public void aStoredDriverWithoutATaxiStartsAtLogin() {
        // The server reports this driver as LOGGED, but with no stored taxi the start still ends
        // at login and drops the stored driver.
        serverSet("drivers", 1, "status", "LOGGED");
        store("driver", entity("drivers", 1, Driver.class));
        launch();
        waitUntil(() -> activity.currentView instanceof LoginView);
        assertNull(stored(Driver.class, "driver"));
    }
}
