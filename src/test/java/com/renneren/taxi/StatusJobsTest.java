/*
 * Exercises the status screen reached after driver 1 logs in or the session is stored. The tests
 * cover toggling between free and busy, the GPS alert and company logo, services pushed in and
 * removed, accepting a service, and the service history. They also cover the occasional travel
 * sheet and replies that lack a status or carry whole-number ratings. Tests change server records
 * under its lock before the activity runs, then wait for the view or dialog text. Each asserts the
 * server record, the static taxi and the taxi stored in preferences.
 */
package com.renneren.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.ui.view.OccasionalTravelCard.OccasionalTravelCardView;
import com.renneren.taxi.ui.view.onservice.OnServiceView;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.ui.view.DRListView;
import com.renneren.ui.view.DRSpinner;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The status screen, the offered services and accepting one, the history and the travel sheet. */
public class StatusJobsTest extends AppTest {

    private void logInDriver1() {
        launch();
        login("80123456", "1234");
        waitUntil(() -> activity.currentView instanceof StatusView);
    }

    private static int iconRes(ImageView view) {
        // Returns 0 when the view has no drawable, otherwise the resource id the drawable was
        // created from, so tests can compare it with MainActivity.appLogo.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void statusScreenShowsTheDriverAndTogglesFreeAndBusy() {
        logInDriver1();
        assertTrue(shows("Carlos Andrés Pérez"));
        assertEquals(4.5f, ((RatingBar) activity.findViewById(R.id.driver_rating_bar)).getRating(), 0.01);
        assertEquals("ABC123", ((CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout)).getTitle().toString());
        ImageView icon = activity.findViewById(R.id.company_icon_image_view);
        waitUntil(() -> icon.getDrawable() != null);
        // The company icon loads asynchronously and must come from the company's image, not fall
        // back to the app logo.
        assertTrue(iconRes(icon) != MainActivity.appLogo);

        FloatingActionButton button = activity.findViewById(R.id.status_fab_button);
        assertEquals(R.drawable.libre, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        // Each toggle is awaited until the server record and the static taxi agree, before the
        // button's icon and tint are checked.
        waitUntil(() -> "BUSY".equals(record("taxis", 1, "status")) && Taxi.Status.BUSY.equals(MainActivity.taxi.getStatus()));
        assertEquals(R.drawable.ocupado, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(R.color.button_background_4), button.getBackgroundTintList().getDefaultColor());
        button.performClick();
        waitUntil(() -> "FREE".equals(record("taxis", 1, "status")) && Taxi.Status.FREE.equals(MainActivity.taxi.getStatus()));
        assertEquals(R.drawable.libre, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutLocationOrCompanyImageTheGpsAlertAndAppLogoShow() {
        synchronized (server) {
            // With the company's image removed and the GPS provider disabled, the GPS alert and
            // the app-logo fallback are expected.
            server.find("companies", 1).remove("image");
        }
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        logInDriver1();
        waitUntil(() -> dialogText().contains("GPS desactivado"));
        ImageView icon = activity.findViewById(R.id.company_icon_image_view);
        waitUntil(() -> iconRes(icon) == MainActivity.appLogo);
    }

    @Test
    public void offeredServicesArePushedInAndOut() {
        logInDriver1();
        waitUntil(() -> shows("Carrera 13 #63-20") && shows("Calle 69A #5-50"));
        // These two addresses belong to services that are not expected among the offered ones at
        // login.
        assertFalse(shows("Calle 88 #15-10"));
        assertFalse(shows("Carrera 10 #11-02"));

        JSONObject service = new JSONObject();
        synchronized (server) {
            // Service 104 is copied under the lock so that the changes below reach only the pushed
            // message and leave the server's record untouched.
            service.putAll(server.find("services", 104));
        }
        service.put("originAddress", "Calle 80 #10-10, Bogotá");
        service.put("requestType", "CENTRAL");
        // The service travels inside the push as a JSON string, the form the SERVICE_REQUEST
        // message carries.
        push("type", "SERVICE_REQUEST", "service", service.toJSONString());
        waitUntil(() -> shows("Calle 80 #10-10"));
        // Removing service 102 by id must drop only its row, leaving the other offered service
        // shown.
        push("type", "SERVICE_REMOVE", "serviceId", "102");
        waitUntil(() -> !shows("Calle 69A #5-50"));
        assertTrue(shows("Carrera 13 #63-20"));
    }

    private void confirm(String originAddress) {
        // Starts at the view showing the address and climbs its parents until one holds a confirm
        // button, so the click accepts that address's service and not another row's.
        View row = find(activity.getWindow().getDecorView(), originAddress);
        while (row.findViewById(R.id.confirm_button) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.confirm_button).performClick();
    }

    @Test
    public void acceptingAServiceOpensItOnTheWay() {
        logInDriver1();
        waitUntil(() -> shows("Carrera 13 #63-20"));
        confirm("Carrera 13 #63-20");
        waitUntil(() -> activity.currentView instanceof OnServiceView);
        // Accepting service 101 assigns taxi 1 on the server and sets the taxi ON_THE_WAY both
        // there and in the stored taxi.
        assertEquals(1L, record("services", 101, "taxiId"));
        assertEquals("ON_THE_WAY", record("taxis", 1, "status"));
        assertEquals(Taxi.Status.ON_THE_WAY, com.renneren.settings.Preferences.getObject(activity, Taxi.class, "taxi").getStatus());
        waitUntil(() -> shows("Ana María Gómez"));
    }

    @Test
    public void aServiceTakenByAnotherTaxiIsNotAvailable() {
        logInDriver1();
        waitUntil(() -> shows("Calle 69A #5-50"));
        synchronized (server) {
            // Service 102 is marked taken by taxi 2 after the list was shown, so the confirm meets
            // a server that refuses it.
            server.find("services", 102).put("status", "TAKEN");
            server.find("services", 102).put("taxiId", 2L);
        }
        confirm("Calle 69A #5-50");
        waitUntil(() -> dialogText().contains("No disponible"));
        assertFalse(shows("Calle 69A #5-50"));
        assertTrue(activity.currentView instanceof StatusView);
    }

    @Test
    public void historyListsThePastServices() {
        synchronized (server) {
            // Service 202 loses its destination, which the history is expected to show as "No
            // definido".
            server.find("services", 202).remove("destinationAddress");
        }
        logInDriver1();
        shadowOf(activity).clickMenuItem(R.id.service_history_settings);
        waitUntil(() -> activity.currentView instanceof DRListView && shows("Carrera 11 #82-71"));
        JSONObject done = server.find("services", 201);
        // The date uses the default locale's day and month names in 12-hour form, the distance is
        // formatted with Locale.US and one decimal, and the cost and duration come from service
        // 201's record.
        for (String text : new String[] {"Carrera 45 #26-85", "Calle 63 #68-95", "Completado", "Cancelado por el cliente", "No definido",
                new SimpleDateFormat("EEE dd MMM yyyy - hh:mm aa").format(new Date((Long) done.get("creationTime"))),
                "$" + done.get("cost"), done.get("duration") + " min", String.format(Locale.US, "%.1f Km.", (Double) done.get("distance"))})
            assertTrue(text, shows(text));
    }

    private void fill(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aFilledTravelSheetIsStoredAndAMissingFieldReported() {
        logInDriver1();
        shadowOf(activity).clickMenuItem(R.id.occasional_travel_card_settings);
        waitUntil(() -> activity.currentView instanceof OccasionalTravelCardView);
        // These 13 fields are filled with "X" followed by their id, leaving the client number and
        // document type empty so the first save is refused.
        int[] ids = {R.id.card_number_edit_text, R.id.company_nit_edit_text, R.id.company_name_edit_text, R.id.origin_city_edit_text,
                R.id.destination_city_edit_text, R.id.cost_edit_text, R.id.client_document_edit_text, R.id.client_name_edit_text,
                R.id.client_address_edit_text, R.id.client_phone_edit_text, R.id.soat_edit_text, R.id.nit_soat_company_edit_text,
                R.id.operation_card_number_edit_text};
        for (int id : ids)
            fill(id, "X" + id);
        activity.findViewById(R.id.save_button).performClick();
        waitUntil(() -> dialogText().contains("Debes ingresar"));
        synchronized (server) {
            assertTrue(((JSONArray) server.getState().get("travelSheets")).isEmpty());
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        fill(R.id.client_number_edit_text, "3");
        ((DRSpinner) activity.findViewById(R.id.document_type_spinner)).spinner.setSelection(1);
        activity.findViewById(R.id.save_button).performClick();
        waitUntil(() -> activity.currentView instanceof StatusView && dialogText().contains("Guardada"));
        synchronized (server) {
            JSONObject sheet = (JSONObject) ((JSONArray) server.getState().get("travelSheets")).get(0);
            assertEquals("X" + R.id.card_number_edit_text, sheet.get("uniqueNumberOccasionalTravelSheet"));
            assertEquals("CC", sheet.get("clientDocumentType"));
            // json-simple reads whole numbers as Long, so the passenger count and driver id are
            // compared as 3L and 1L.
            assertEquals(3L, sheet.get("totalPassengers"));
            assertEquals(1L, sheet.get("driverId"));
        }
    }

    @Test
    public void historyOpenedWhileBusyLeavesTheTaxiBusyAndBackShowsTheSameScreen() {
        logInDriver1();
        // The status view is kept so the back press can be checked to return to this same
        // instance.
        StatusView status = (StatusView) activity.currentView;
        activity.findViewById(R.id.status_fab_button).performClick();
        waitUntil(() -> "BUSY".equals(record("taxis", 1, "status")) && Taxi.Status.BUSY.equals(MainActivity.taxi.getStatus()));

        shadowOf(activity).clickMenuItem(R.id.service_history_settings);
        waitUntil(() -> activity.currentView instanceof DRListView && shows("Carrera 11 #82-71"));
        // Opening the history must not change the taxi's busy status, in memory or in preferences.
        assertEquals(Taxi.Status.BUSY, MainActivity.taxi.getStatus());
        assertEquals(Taxi.Status.BUSY, stored(Taxi.class, "taxi").getStatus());

        activity.onBackPressed();
        waitUntil(() -> activity.currentView == status && activity.findViewById(R.id.status_fab_button).isShown());
        FloatingActionButton button = activity.findViewById(R.id.status_fab_button);
        assertEquals(R.drawable.ocupado, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals("BUSY", record("taxis", 1, "status"));
    }

    /** Starts MainActivity with the session stored, without waiting for a view. */
    private void start() {
        // Unlike launch, nothing is awaited, so tests that expect a failure dialog at start can
        // wait for it themselves.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void aDriverStatusReplyLackingTheStatusIsAFailureThatKeepsTheRating() {
        storeSession(1, 1);
        // The driver reply lacks its status, which counts as a connection failure, and the stored
        // rating of 4.7 is left as it was.
        serverSet("drivers", 1, "status", null);
        start();
        waitUntil(() -> dialogText().contains("No ha sido posible la conexión con el servidor"));
        assertEquals(4.7f, stored(com.renneren.taxi.entity.Driver.class, "driver").getRating(), 0.01);
    }

    @Test
    public void aTaxiStatusReplyLackingTheStatusIsAFailureThatKeepsTheTaxi() {
        // The flag is set before the session is stored and the status is removed after, so only
        // the reply lacks the status while the stored taxi keeps the flag and its 4.6 rating.
        serverSet("taxis", 1, "entertainment", true);
        storeSession(1, 1);
        serverSet("taxis", 1, "status", null);
        start();
        waitUntil(() -> activity.currentView instanceof StatusView && dialogText().contains("No ha sido posible la conexión con el servidor"));
        assertTrue(stored(Taxi.class, "taxi").isEntertainment());
        assertEquals(4.6f, stored(Taxi.class, "taxi").getRating(), 0.01);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_service_fab_button).getVisibility());
    }

    @Test
    public void wholeNumberRatingsAreRead() {
        storeSession(1, 1);
        // Ratings stored as whole numbers (5L and 4L) must be read as 5 and 4 without the failure
        // dialog.
        serverSet("drivers", 1, "rating", 5L);
        serverSet("taxis", 1, "rating", 4L);
        serverSet("taxis", 1, "entertainment", true);
        launch();
        waitUntil(() -> activity.currentView instanceof StatusView);
        assertEquals(5f, stored(com.renneren.taxi.entity.Driver.class, "driver").getRating(), 0);
        assertEquals(4f, stored(Taxi.class, "taxi").getRating(), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_service_fab_button).getVisibility());
        assertFalse(dialogText().contains("No ha sido posible"));
    }
}
