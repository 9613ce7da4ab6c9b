/*
 * Drives a taxi service from offer to inquiry against the stub server, through the real screens.
 * The tests cover accepting from the status screen, starting or finishing by the client's code,
 * the passenger count, finishing and its price, cancellations by the driver or the client, chat,
 * the driver's own request with its map and place search, and failed calls. Each test sets server
 * records and the stored session first, then launches MainActivity, acts on views or pushes
 * messages, and checks both the screen and the server's records. Server state is read and written
 * under the server's lock, because the app's HTTP calls reach the server from other threads.
 */
package com.renneren.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.settings.Preferences;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.ui.view.Inquiry.InquiryView;
import com.renneren.taxi.ui.view.onservice.OnServiceView;
import com.renneren.taxi.ui.view.request.RequestView;
import com.renneren.taxi.ui.view.status.ServiceItemView;
import com.renneren.taxi.ui.view.status.StatusView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.NumberFormat;

public class OnServiceJobsTest extends AppTest {

    /** Accepts the offered service with this origin from the status screen, as the driver does. */
    private void accept(String origin) {
        waitUntil(() -> shows(origin));
        // Climbs from the matching text to the list item that holds it, so the confirm button
        // pressed belongs to that offer and not another; the text is expected to lie inside a
        // ServiceItemView.
        View v = find(activity.getWindow().getDecorView(), origin);
        while (!(v instanceof ServiceItemView))
            v = (View) v.getParent();
        v.findViewById(R.id.confirm_button).performClick();
        // Waits for the origin as well as the view, so callers find the accepted service already
        // filled in.
        waitUntil(() -> activity.currentView instanceof OnServiceView && shows(origin));
    }

    private void acceptService101() {
        // The session is stored before launching, so the app opens logged in as driver 1 on taxi 1
        // rather than on the login screen.
        storeSession(1, 1);
        launch();
        accept("Carrera 13 #63-20");
    }

    private static void typeInDialog(int editId, String text) {
        // Uses the latest dialog; the code dialog and the passenger dialog both confirm through
        // accept_button.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(editId)).setText(text);
        d.findViewById(R.id.accept_button).performClick();
    }

    @Test
    public void acceptedServiceStartsWithTheCodeAndFinishesIntoTheInquiry() {
        acceptService101();
        // The cost is formatted with the default locale's NumberFormat, the form the screen is
        // expected to show.
        assertTrue(shows("Ana María Gómez") && shows("$" + NumberFormat.getInstance().format(record("services", 101, "cost"))));
        assertEquals("RESERVED", record("services", 101, "status"));

        activity.findViewById(R.id.service_start_button).performClick();
        waitUntil(() -> inDialog("Ingresa el código") != null);
        typeInDialog(R.id.verification_code_edit_text, "1111");
        // Checked with no waitUntil: the wrong code is expected to be refused on the spot, with
        // the dialog kept open for another try.
        assertTrue(inDialog("El código no es válido") != null);
        typeInDialog(R.id.verification_code_edit_text, "4821");
        waitUntil(() -> inDialog("¿Cuántos pasajeros") != null);
        assertEquals("STARTED", record("services", 101, "status"));
        assertEquals("ON_SERVICE", record("taxis", 1, "status"));
        assertTrue(shows("Calle 93A #11A-28"));

        typeInDialog(R.id.number_edit_text, "3");
        // Numbers read back from the server's JSON are Long, so the count is compared as
        // Long.valueOf(3); an Integer 3 would never be equal.
        waitUntil(() -> Long.valueOf(3).equals(record("services", 101, "numberOfPassengers")));

        activity.findViewById(R.id.service_finish_button).performClick();
        waitUntil(() -> activity.currentView instanceof InquiryView);
        assertEquals("COMPLETED", record("services", 101, "status"));
        assertEquals("ON_INQUIRY", record("taxis", 1, "status"));

        ((RatingBar) activity.findViewById(R.id.inquiry_rating_bar)).setRating(5);
        click(R.id.inquiry_continue_button);
        waitUntil(() -> activity.currentView instanceof StatusView);
        // The inquiry lands in the server's inquiries list; its rating is read as a Number, so a
        // Long and a Double both compare as 5.0.
        synchronized (server) {
            assertEquals(5.0, ((Number) ((JSONObject) ((JSONArray) server.getState().get("inquiries")).get(0)).get("serviceRating")).doubleValue(), 0);
        }
    }

    /** Opens the app on a started service of a taxi, its passengers already told. */
    private void resumeStartedService(long driverId, long taxiId, long serviceId) {
        // Marks the service and the taxi as started before launch, so the app resumes straight
        // into OnServiceView.
        synchronized (server) {
            JSONObject service = server.find("services", serviceId);
            service.put("status", "STARTED");
            service.put("taxiId", taxiId);
            service.put("driverId", driverId);
            server.find("taxis", taxiId).put("status", "ON_SERVICE");
            server.find("taxis", taxiId).put("currentServiceId", serviceId);
        }
        storeSession(driverId, taxiId);
        // Records the passenger count as already asked for this service, so no passenger dialog is
        // expected to interrupt the test.
        Preferences.saveValue(RuntimeEnvironment.getApplication(), "numberOfPassengersServiceId", "" + serviceId);
        launch();
        // The destination address on screen shows that the resumed service has loaded.
        waitUntil(() -> activity.currentView instanceof OnServiceView && shows(record("services", serviceId, "destinationAddress").toString()));
    }

    @Test
    public void centralServiceIsFinishedByItsCode() {
        storeSession(1, 1);
        launch();
        // Service 102 opens with a button reading VALIDAR CÓDIGO, and its code 3357 finishes it at
        // once into the inquiry, with no started phase.
        accept("Calle 69A #5-50");
        Button start = activity.findViewById(R.id.service_start_button);
        assertEquals("VALIDAR CÓDIGO", start.getText().toString());
        start.performClick();
        waitUntil(() -> inDialog("Ingresa el código") != null);
        typeInDialog(R.id.verification_code_edit_text, "3357");
        waitUntil(() -> activity.currentView instanceof InquiryView);
        assertEquals("COMPLETED", record("services", 102, "status"));
        assertEquals("ON_INQUIRY", record("taxis", 1, "status"));
    }

    @Test
    public void streetServiceSendsItsFareAtTheDestinationAndRepricesElsewhere() {
        // Driver 2 on taxi 5 resumes street service 301.
        resumeStartedService(2, 5, 301);
        long cost = (Long) record("services", 301, "cost");
        // The device moves off AppTest's default position. Finishing here is expected to send the
        // service's own cost as partialCost, with no confirmation asked.
        setLocation(4.6584, -74.0939);
        activity.findViewById(R.id.service_finish_button).performClick();
        waitUntil(() -> "FINISHING_BY_DRIVER".equals(record("services", 301, "subStatus")));
        assertEquals(cost, record("services", 301, "partialCost"));
        waitUntil(() -> shows("Esperando confimación del cliente"));

        // Clears the pending finish on the server before pushing SERVICE_CONTINUE, as the client's
        // choice to continue would, so the waiting message can go away.
        synchronized (server) {
            server.find("services", 301).remove("subStatus");
        }
        push("type", "SERVICE_CONTINUE");
        waitUntil(() -> inDialog("El cliente ha decidido continuar") != null && !shows("Esperando confimación"));

        // Back at the default position, finishing first asks the driver to confirm the running
        // cost.
        setLocation(4.6500, -74.0600);
        activity.findViewById(R.id.service_finish_button).performClick();
        waitUntil(() -> inDialog("Hasta el momento, el costo del servicio es de $") != null);
        inDialog("Si, finalizar").performClick();
        waitUntil(() -> "FINISHING_BY_DRIVER".equals(record("services", 301, "subStatus")));
        long repriced = (Long) record("services", 301, "partialCost");
        // The partialCost sent from here must be a new positive price, not the stored cost.
        assertTrue(repriced != cost && repriced > 0);
        // The service stays STARTED because the driver's finish still waits for the client.
        assertEquals("STARTED", record("services", 301, "status"));
    }

    @Test
    public void clientsFinishRequestIsRefusedOrAccepted() {
        resumeStartedService(1, 1, 101);
        // Set after launch, so the app must notice the client's request while running, from the
        // server and without a push; 9000L is a Long, as parsed JSON gives.
        synchronized (server) {
            server.find("services", 101).put("subStatus", "FINISHING_BY_CLIENT");
            server.find("services", 101).put("partialCost", 9000L);
        }
        waitUntil(() -> inDialog("El cliente desea finalizar el servicio") != null);
        assertTrue(inDialog("$" + NumberFormat.getInstance().format(9000)) != null);
        inDialog("No").performClick();
        // Answering No clears subStatus on the server.
        waitUntil(() -> record("services", 101, "subStatus") == null);

        // The same request can also come as a push with its cost as text; accepting it makes 9500
        // the final cost.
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
        // The reason is picked by its shown text, and the server records it as HARD_TRAFFIC.
        find(activity.getWindow().getDecorView(), "Tráfico pesado").performClick();
        waitUntil(() -> activity.currentView instanceof StatusView && inDialog("cancelado satisfactoriamente") != null);
        assertEquals("CANCELED_BY_SERVER", record("services", 101, "status"));
        assertEquals("HARD_TRAFFIC", record("services", 101, "cancellationReason"));
        assertEquals("FREE", record("taxis", 1, "status"));
        // The taxi stored on the device is set FREE too, not only the server's record.
        assertEquals(Taxi.Status.FREE, stored(Taxi.class, "taxi").getStatus());

        accept("Calle 69A #5-50");
        // The client's cancellation is set only on the server, with no push, and the app is still
        // expected to return to the status screen with its notice.
        synchronized (server) {
            server.find("services", 102).put("status", "CANCELED_BY_CLIENT");
        }
        waitUntil(() -> activity.currentView instanceof StatusView && inDialog("cancelado por el cliente") != null);
    }

    @Test
    public void chatHistorySendingAndPushedMessages() {
        // Seeded before launch so the chat opens with history; the Long values match what the
        // server's JSON holds.
        synchronized (server) {
            ((JSONArray) server.getState().get("chats")).add(new JSONObject(java.util.Map.of("serviceId", 101L, "from", "CLIENT", "message", "Estoy en la esquina", "creationTime", 1L)));
        }
        acceptService101();
        activity.findViewById(R.id.chat_button).performClick();
        waitUntil(() -> shows("Estoy en la esquina"));

        TextView send = find(activity.getWindow().getDecorView(), "Enviar");
        // The message field is taken as the first child of the send button's parent.
        EditText text = (EditText) ((ViewGroup) send.getParent()).getChildAt(0);
        text.setText("Voy en camino");
        send.performClick();
        // An emptied field together with the text shown marks the message as sent.
        waitUntil(() -> text.length() == 0 && shows("Voy en camino"));
        synchronized (server) {
            // Index 1, because index 0 is the seeded client message.
            JSONObject sent = (JSONObject) ((JSONArray) server.getState().get("chats")).get(1);
            assertEquals("DRIVER", sent.get("from"));
            assertEquals("Voy en camino", sent.get("message"));
            assertEquals(101L, sent.get("serviceId"));
        }

        // A chat message pushed as JSON text is expected to appear in the open chat.
        push("type", "CHAT_MESSAGE", "chatMessage", "{\"serviceId\":101,\"from\":\"CLIENT\",\"message\":\"Ya te veo\"}");
        waitUntil(() -> shows("Ya te veo"));
    }

    @Test
    public void driverCreatedServiceIsRequestedAndOpens() {
        storeSession(2, 3);
        launch();
        waitUntil(() -> activity.currentView instanceof StatusView);
        activity.findViewById(R.id.new_service_fab_button).performClick();
        waitUntil(() -> activity.currentView instanceof RequestView);
        AutoCompleteTextView destination = activity.findViewById(R.id.destination_address_edit_text);
        destination.setText("Parque de la 93");
        // The keyboard's search action starts the place lookup; the first suggestion is then
        // picked as a tap would pick it.
        destination.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> destination.getAdapter().getCount() > 0);
        destination.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // A distance starting with a digit from 1 to 9 means the route has been computed, not left
        // empty or zero-led.
        waitUntil(() -> activity.findViewById(R.id.accept_button).getVisibility() == View.VISIBLE
                && ((TextView) activity.findViewById(R.id.service_total_distance_text_view)).getText().toString().matches("[1-9].*"));
        // Captured before accepting, so it can be compared with the cost the server stores.
        String cost = ((TextView) activity.findViewById(R.id.service_total_cost_text_view)).getText().toString();

        activity.findViewById(R.id.accept_button).performClick();
        waitUntil(() -> activity.currentView instanceof OnServiceView);
        // The new service's id is read from the taxi's currentServiceId.
        long id = (Long) record("taxis", 3, "currentServiceId");
        assertEquals("RESERVED", record("services", id, "status"));
        assertEquals(4.6767, (Double) record("services", id, "destinationLatitude"), 1e-4);
        assertEquals(cost, "$" + NumberFormat.getInstance().format(record("services", id, "cost")));
        waitUntil(() -> shows(cost));
    }

    @Test
    public void inquiryBelowTheTopRatingAsksAReason() {
        // An ON_INQUIRY taxi with a current service makes the app open on the inquiry for service
        // 201.
        synchronized (server) {
            server.find("taxis", 1).put("status", "ON_INQUIRY");
            server.find("taxis", 1).put("currentServiceId", 201L);
        }
        storeSession(1, 1);
        launch();
        waitUntil(() -> activity.currentView instanceof InquiryView);
        View options = activity.findViewById(R.id.inquiry_options_layout);
        // The reasons panel starts slid down, with a positive translationY.
        waitUntil(() -> options.getTranslationY() > 0);
        ((RatingBar) activity.findViewById(R.id.inquiry_rating_bar)).setRating(2);
        click(R.id.inquiry_continue_button);
        // A rating below the top slides the panel up; advancing the clock by 400 ms lets that
        // animation end at 0.
        runAnimations(400);
        assertEquals(0, options.getTranslationY(), 0);
        activity.findViewById(R.id.inquiry_send_button).performClick();
        // Sending with no reason ticked is refused; the dialog text is matched by its prefix.
        waitUntil(() -> inDialog("Debes elegir por lo menos una opci") != null);
        inDialog("Aceptar").performClick();

        ((CheckBox) activity.findViewById(R.id.inquiry_bad_rate)).setChecked(true);
        ((EditText) activity.findViewById(R.id.inquiry_comments_text_edit)).setText("Cobro de más ");
        activity.findViewById(R.id.inquiry_send_button).performClick();
        waitUntil(() -> activity.currentView instanceof StatusView);
        synchronized (server) {
            JSONArray inquiries = (JSONArray) server.getState().get("inquiries");
            assertEquals(1, inquiries.size());
            JSONObject inquiry = (JSONObject) inquiries.get(0);
            assertEquals(201L, inquiry.get("serviceId"));
            assertEquals(2.0, ((Number) inquiry.get("serviceRating")).doubleValue(), 0);
            assertEquals(true, inquiry.get("badRate"));
            assertEquals(false, inquiry.get("badService"));
            // The comment's trailing space is expected to be trimmed.
            assertEquals("Cobro de más", inquiry.get("comments"));
        }
        assertEquals("FREE", record("taxis", 1, "status"));
    }

    @Test
    public void connectionErrorsOnStartAndCancelLeaveTheScreenUnlocked() {
        acceptService101();
        // An empty body for the next start call is expected to read as a connection error rather
        // than a refusal.
        server.answerNext("/api/service/start", "");
        activity.findViewById(R.id.service_start_button).performClick();
        waitUntil(() -> inDialog("Ingresa el código") != null);
        typeInDialog(R.id.verification_code_edit_text, "4821");
        waitUntil(() -> inDialog("conexión estable") != null);
        // The error must leave no loading overlay behind.
        assertFalse(locked());
        clickDialog("Aceptar");

        server.answerNext("/api/service/driver_cancel", "");
        activity.findViewById(R.id.service_cancel_button).performClick();
        waitUntil(() -> shows("Tráfico pesado"));
        find(activity.getWindow().getDecorView(), "Tráfico pesado").performClick();
        waitUntil(() -> inDialog("conexión estable") != null);
        clickDialog("Continuar");
        assertFalse(locked());
        // The failed cancel leaves the service RESERVED.
        assertEquals("RESERVED", record("services", 101, "status"));
    }

    /** The client asks to finish at cost; the driver answers, and the server refuses the answer's call at path. */
    private void answerClientsFinishThatFails(String path, String cost, String answer) {
        // A body with status 0 is expected to read as a refusal, which offers retry or cancel.
        server.answerNext(path, "{\"status\":0}");
        push("type", "SERVICE_FINISH", "cost", cost);
        waitUntil(() -> inDialog("El cliente desea finalizar el servicio") != null);
        inDialog(answer).performClick();
        waitUntil(() -> inDialog("intentalo nuevamente") != null);
    }

    @Test
    public void retryingAFailedFinishOfTheClientsRequestFinishesTheService() {
        resumeStartedService(1, 1, 101);
        answerClientsFinishThatFails("/api/service/finish", "9500", "Si, finalizar");
        // The retry succeeds, so the canned answer is expected to apply only to the first call.
        clickDialog("Reintentar");
        waitUntil(() -> activity.currentView instanceof InquiryView);
        assertEquals("COMPLETED", record("services", 101, "status"));
        assertEquals(9500L, record("services", 101, "cost"));
    }

    /** Opens the driver's own request screen from the status screen's button, its start route known. */
    private AutoCompleteTextView openRequest() {
        storeSession(2, 3);
        launch();
        waitUntil(() -> activity.currentView instanceof StatusView);
        activity.findViewById(R.id.new_service_fab_button).performClick();
        // A distance ending in Km. means the route from the start is shown.
        waitUntil(() -> activity.currentView instanceof RequestView
                && ((TextView) activity.findViewById(R.id.service_total_distance_text_view)).getText().toString().endsWith("Km."));
        return activity.findViewById(R.id.destination_address_edit_text);
    }

    /** Looks up the places for text in the destination field, and waits for the suggestions. */
    private static void search(AutoCompleteTextView destination, String text) {
        destination.setText(text);
        destination.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits until the suggestions adapter holds at least one place.
        waitUntil(() -> destination.getAdapter().getCount() > 0);
    }

    /** A finger on the request's map, at a fraction of its size, lifted dy of its height lower. */
    private void touchMap(float fx, float fy, float dy) {
        View map = activity.findViewById(R.id.map_view_touchable_wrapper);
        long t = SystemClock.uptimeMillis();
        // Positions scale with the map's size: on a map 1000 px high, fy 0.5 and dy 0.2 put the
        // finger down at 500 and lift it at 700.
        float x = map.getWidth() * fx, y = map.getHeight() * fy, y2 = y + map.getHeight() * dy;
        assertTrue(map.getWidth() > 0);
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A move is sent only for a drag, so dy 0 gives a plain tap; the event times are 20 ms
        // apart.
        if (dy != 0)
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y2, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y2, 0));
    }

    private boolean routeShown() {
        return activity.findViewById(R.id.accept_button).getVisibility() == View.VISIBLE
                && ((TextView) activity.findViewById(R.id.service_total_distance_text_view)).getText().toString().matches("[1-9].*");
    }

    @Test
    public void aPickedPlaceKeepsItsNameAfterATapOnTheMap() {
        AutoCompleteTextView destination = openRequest();
        // A tap on the map before the pick must not replace the picked place's name with another
        // address.
        touchMap(0.5f, 0.2f, 0);
        search(destination, "Parque de la 93");
        destination.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ProgressBar finding = activity.findViewById(R.id.destination_address_progress_bar);
        waitUntil(() -> routeShown() && finding.getVisibility() == View.GONE);
        assertEquals("Parque de la 93", destination.getText().toString());
    }

    @Test
    public void acceptShowsOnlyOnceTheRouteToTheDestinationIsKnown() {
        AutoCompleteTextView destination = openRequest();
        search(destination, "Parque de la 93");
        destination.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitUntil(this::routeShown);
        synchronized (server) {
            // Holding the server's lock, the state just after the drag is checked while the lookup
            // it starts is still due: the field keeps its text and accept is hidden until the new
            // route arrives.
            touchMap(0.5f, 0.5f, 0.2f);
            assertFalse(destination.getText().toString().isEmpty());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.accept_button).getVisibility());
        }
        // Once the lock is released, the route is computed again and accept returns.
        waitUntil(this::routeShown);
    }

    @Test
    public void leavingTheRequestWhileALookupIsDueDoesNotCrash() {
        AutoCompleteTextView destination = openRequest();
        ProgressBar finding = activity.findViewById(R.id.destination_address_progress_bar);
        synchronized (server) {
            // Goes back to the status screen while the lookup is still due; its late answer then
            // reaches a detached screen and must not crash.
            touchMap(0.5f, 0.5f, 0.2f);
            assertEquals(View.VISIBLE, finding.getVisibility());
            activity.onBackPressed();
            runAnimations(400);
            assertTrue(activity.currentView instanceof StatusView && !destination.isAttachedToWindow());
        }
        // The hidden progress bar shows that the late answer was handled.
        waitUntil(() -> finding.getVisibility() == View.GONE);

        activity.findViewById(R.id.new_service_fab_button).performClick();
        waitUntil(() -> activity.currentView instanceof RequestView
                && ((TextView) activity.findViewById(R.id.service_total_distance_text_view)).getText().toString().endsWith("Km."));
        AutoCompleteTextView again = activity.findViewById(R.id.destination_address_edit_text);
        ProgressBar findingAgain = activity.findViewById(R.id.destination_address_progress_bar);
        search(again, "Parque de la 93");
        synchronized (server) {
            // The second round leaves while the picked place's lookup is due.
            again.getOnItemClickListener().onItemClick(null, null, 0, 0);
            activity.onBackPressed();
            runAnimations(400);
            assertTrue(activity.currentView instanceof StatusView);
        }
        waitUntil(() -> findingAgain.getVisibility() == View.GONE);
    }

    @Test
    public void aFailedFinishOrContinueLeftByTheDriverUnlocksTheScreen() {
        resumeStartedService(1, 1, 101);
        answerClientsFinishThatFails("/api/service/finish", "9500", "Si, finalizar");
        // Cancelar after a failed finish, and again after a failed not_finish, must each remove
        // the overlay, with the service left STARTED.
        clickDialog("Cancelar");
        assertFalse(locked());

        answerClientsFinishThatFails("/api/service/not_finish", "9600", "No");
        clickDialog("Cancelar");
        assertFalse(locked());
        assertEquals("STARTED", record("services", 101, "status"));
    }

    @Test
    public void aFailedFinishOfACentralServiceLeftByTheDriverUnlocksTheScreen() {
        storeSession(1, 1);
        launch();
        accept("Calle 69A #5-50");
        // The code finishes a central service, so a refused finish call shows the retry dialog.
        server.answerNext("/api/service/finish", "{\"status\":0}");
        activity.findViewById(R.id.service_start_button).performClick();
        waitUntil(() -> inDialog("Ingresa el código") != null);
        typeInDialog(R.id.verification_code_edit_text, "3357");
        waitUntil(() -> inDialog("intentalo nuevamente") != null);
        clickDialog("Cancelar");
        assertFalse(locked());
    }
}
