package com.renneren.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.renneren.taxi.ui.view.Inquiry.InquiryView;
import com.renneren.taxi.ui.view.onservice.OnServiceView;
import com.renneren.taxi.ui.view.status.ServiceItemView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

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
}
