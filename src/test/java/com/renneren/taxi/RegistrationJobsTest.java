/*
 * Drives driver sign-up through the login screen's register button and a paged form, against the
 * shared stub server, and checks both the dialogs and what the server stores. openRegistration
 * must run first: it sets the pager field that register, fillAll and the page assertions read.
 * fillAll walks the pages with the next button, answering each photo page's picker with a prepared
 * image, and register submits. Server state is then read under the server's lock to find the
 * created driver and taxi records. The last tests cover a refused photo picked again, a camera
 * answer without a Uri and the plate filter.
 */
package com.renneren.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;

import com.renneren.taxi.ui.view.login.LoginView;
import com.renneren.taxi.ui.view.registration.FullRegistrationView;
import com.renneren.taxi.ui.view.registration.RegistrationDriverDataView;
import com.renneren.taxi.ui.view.registration.RegistrationPhotoView;
import com.renneren.taxi.ui.view.registration.RegistrationTaxiDataView;
import com.renneren.ui.view.DRPagerAdapter;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class RegistrationJobsTest extends AppTest {

    /**
     * Set as a side effect of openRegistration's wait condition and read by every test that
     * asserts on the current page.
     */
    private ViewPager pager;

    private DRPagerAdapter<?> openRegistration() {
        launch();
        waitUntil(() -> activity.currentView instanceof LoginView);
        activity.findViewById(R.id.login_button_register).performClick();
        // The assignment inside the condition keeps retrying until the pager exists and has its
        // adapter, so the cast on the return line never sees a null adapter.
        waitUntil(() -> activity.currentView instanceof FullRegistrationView
                && (pager = activity.findViewById(R.id.registration_view_pager)) != null && pager.getAdapter() != null);
        return (DRPagerAdapter<?>) pager.getAdapter();
    }

    /**
     * Fills the driver page (page 0) with fixed data except e-mail, document and confirmation, so
     * a caller can make the confirmation differ from the fixed password "4321".
     */
    private static void fillDriver(RegistrationDriverDataView page, String email, String document, String confirm) {
        page.getNameEditText().setText("Ana María Ruiz");
        page.getDocumentEditText().setText(document);
        page.getEpsSpinner().spinner.setSelection(1);
        // The first test expects the ARL item at position 2 to reach the server as "POSITIVA".
        page.getArlSpinner().spinner.setSelection(2);
        page.getEmailEditText().setText(email);
        page.getPhoneEditText().setText("3001234567");
        page.getPasswordEditText().setText("4321");
        page.getConfirmPasswordEditText().setText(confirm);
    }

    /**
     * Submits whatever the pages hold; it does not wait, so callers wait for the resulting dialog
     * or view themselves.
     */
    private void register() {
        activity.findViewById(R.id.registration_register_button).performClick();
    }

    @Test
    public void registrationUploadsPhotosAndAnswersEachReply() throws Exception {
        DRPagerAdapter<?> pages = openRegistration();
        // The option lists are the server's, after the placeholder
        RegistrationTaxiDataView taxiPage = (RegistrationTaxiDataView) pages.getViewAtIndex(5);
        assertEquals("Medellín", taxiPage.getCitySpinner().spinner.getItemAtPosition(2));
        assertEquals("Ejecutivos del Norte", taxiPage.getCompanySpinner().spinner.getItemAtPosition(2));
        assertEquals("Camioneta", taxiPage.getTypeSpinner().spinner.getItemAtPosition(2));

        // An e-mail already registered, every page filled and each photo picked in the gallery
        fillAll(pages, "carlos.perez@example.com", "4321", galleryImage("document", 600));
        register();
        // The e-mail refusal is expected before any other check, so the registered address is used
        // while the document is still new.
        waitUntil(() -> inDialog("carlos.perez@example.com ya se encuentra registrada") != null);

        // A document already registered
        RegistrationDriverDataView driverPage = (RegistrationDriverDataView) pages.getViewAtIndex(0);
        // The e-mail is switched to an unused one so that the next refusal can only come from the
        // registered document.
        driverPage.getEmailEditText().setText("ana.ruiz@example.com");
        driverPage.getDocumentEditText().setText("80123456");
        register();
        waitUntil(() -> inDialog("80123456 ya se encuentra registrado") != null);

        // Success: the driver and the taxi are on the server with the uploaded photos' URLs
        driverPage.getDocumentEditText().setText("1099888777");
        register();
        waitUntil(() -> activity.currentView instanceof LoginView && inDialog("Tu registro ha sido exitoso") != null);
        // The server's state is read under its lock; if no driver matches, driver stays null and
        // the assertions after the loop throw.
        synchronized (server) {
            JSONObject driver = null;
            for (Object d : (JSONArray) server.getState().get("drivers"))
                if ("1099888777".equals(((JSONObject) d).get("document")))
                    driver = (JSONObject) d;
            assertEquals("Ana María Ruiz", driver.get("name"));
            assertEquals("ana.ruiz@example.com", driver.get("email"));
            assertEquals("POSITIVA", driver.get("arl"));
            assertEquals("4321", driver.get("password"));
            String photo = (String) driver.get("photoUrl");
            // The photo must have been uploaded before the driver record was written, since the
            // record holds a URL under the server's images path.
            assertTrue(photo, photo.startsWith(server.getUrl() + "/images/"));
            // The URL path is "/images/<name>" and substring(8) drops the 8-character "/images/"
            // prefix, leaving the name under which the server keeps the bytes.
            assertNotNull(server.getImage(new URL(photo).getPath().substring(8)));
            JSONObject taxi = null;
            for (Object t : (JSONArray) server.getState().get("taxis"))
                if ("XYZ987".equals(((JSONObject) t).get("plate")))
                    taxi = (JSONObject) t;
            assertEquals("Hyundai", taxi.get("brand"));
            assertEquals("CAMIONETA", taxi.get("vehicleType"));
            // The taxi is tied to the driver only through its driverIds list, which must hold the
            // new driver's id.
            assertTrue(((JSONArray) taxi.get("driverIds")).contains(driver.get("id")));
            assertEquals("Medellín", ((JSONObject) ((JSONArray) server.getState().get("registrations")).get(0)).get("city"));
        }
    }

    @Test
    public void driverPageReportsMissingAndMismatchedFields() {
        DRPagerAdapter<?> pages = openRegistration();
        // Submitting an empty form is refused at once, so the dialog is asserted without waiting.
        register();
        assertTrue(inDialog("Debes ingresar todos los datos solicitados") != null);

        fillDriver((RegistrationDriverDataView) pages.getViewAtIndex(0), "ana.ruiz@example.com", "1099888777", "4322");
        // The next button moves to page 1 before submitting, and the assertion after the mismatch
        // dialog expects the pager to be at the driver page.
        activity.findViewById(R.id.registration_next_button).performClick();
        register();
        assertTrue(inDialog("Las contraseñas no coinciden") != null);
        assertEquals(0, pager.getCurrentItem());
        synchronized (server) {
            // Neither refusal may reach the server, so no registration is recorded.
            assertTrue(((JSONArray) server.getState().get("registrations")).isEmpty());
        }
    }

    /** Fills the driver page, picks the image on each photo page (page by page, as a user does) and fills the taxi page. */
    private void fillAll(DRPagerAdapter<?> pages, String email, String password, Uri image) {
        // Assumes the driver page is page 0 and the taxi page is page 5, with the pages in between
        // reached one click at a time.
        RegistrationDriverDataView driverPage = (RegistrationDriverDataView) pages.getViewAtIndex(0);
        fillDriver(driverPage, email, "1099888777", password);
        // fillDriver always types "4321" as the password, so it is overwritten here to match the
        // confirmation passed in as password.
        driverPage.getPasswordEditText().setText(password);
        for (int i = 1; i < pages.getCount(); i++) {
            activity.findViewById(R.id.registration_next_button).performClick();
            // Each click of next must move exactly one page; with 6 pages, i runs from 1 to 5.
            assertEquals(i, pager.getCurrentItem());
            if (pages.getViewAtIndex(i) instanceof RegistrationPhotoView) {
                RegistrationPhotoView photoPage = (RegistrationPhotoView) pages.getViewAtIndex(i);
                photoPage.findViewById(R.id.registration_photo_1_image_view).performClick();
                // Answers the activity the image click started with the given image Uri, as the
                // gallery would.
                answerStartedActivity(image);
                // Pages with two photos need the second image view picked too; only the first
                // bitmap is then checked.
                if (photoPage.isDoublePhoto()) {
                    photoPage.findViewById(R.id.registration_photo_2_image_view).performClick();
                    answerStartedActivity(image);
                }
                assertNotNull(photoPage.getBitmap1());
            }
        }
        RegistrationTaxiDataView taxiPage = (RegistrationTaxiDataView) pages.getViewAtIndex(5);
        taxiPage.getPlateEditText().setText("XYZ987");
        // Every taxi spinner is set to position 2, the second option after the placeholder.
        for (Spinner spinner : new Spinner[]{taxiPage.getCitySpinner().spinner, taxiPage.getCompanySpinner().spinner,
                taxiPage.getBrandSpinner().spinner, taxiPage.getModelSpinner().spinner, taxiPage.getTypeSpinner().spinner})
            spinner.setSelection(2);
    }

    /** The server's record of the registered driver 1099888777. */
    private static JSONObject registeredDriver() {
        // The lock is held only while searching; null is returned when no driver has that
        // document.
        synchronized (server) {
            for (Object d : (JSONArray) server.getState().get("drivers"))
                if ("1099888777".equals(((JSONObject) d).get("document")))
                    return (JSONObject) d;
        }
        return null;
    }

    @Test
    public void registrationSendsAnEmailAndPasswordHoldingFormCharacters() throws Exception {
        DRPagerAdapter<?> pages = openRegistration();
        // The e-mail and password hold "+", "&", "=" and "%", which mean something in a
        // form-encoded body, and the test expects them to reach the server unchanged.
        fillAll(pages, "ana+taxi@example.com", "43&21+5=6%", galleryImage("document", 600));
        register();

        waitUntil(() -> activity.currentView instanceof LoginView && inDialog("Tu registro ha sido exitoso") != null);
        assertEquals("ana+taxi@example.com", registeredDriver().get("email"));
        assertEquals("43&21+5=6%", registeredDriver().get("password"));
    }

    @Test
    public void aPhotoPickedAgainAfterARefusalIsUploaded() throws Exception {
        DRPagerAdapter<?> pages = openRegistration();
        // The registered e-mail gets this first attempt refused after the photos were already
        // picked at width 600.
        fillAll(pages, "carlos.perez@example.com", "4321", galleryImage("document", 600));
        register();
        waitUntil(() -> inDialog("carlos.perez@example.com ya se encuentra registrada") != null);

        // Back to the profile photo page, a new photo is picked
        pager.setCurrentItem(1);
        pages.getViewAtIndex(1).findViewById(R.id.registration_photo_1_image_view).performClick();
        answerStartedActivity(galleryImage("profile", 300));
        ((RegistrationDriverDataView) pages.getViewAtIndex(0)).getEmailEditText().setText("ana.ruiz@example.com");
        register();

        waitUntil(() -> activity.currentView instanceof LoginView && inDialog("Tu registro ha sido exitoso") != null);
        byte[] photo = server.getImage(new URL((String) registeredDriver().get("photoUrl")).getPath().substring(8));
        // A width of 300 shows that the photo picked after the refusal was uploaded, not the
        // 600-wide one from the first attempt.
        assertEquals(300, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
    }

    @Test
    public void aCameraPhotoReturnedWithoutAUriIsKept() throws Exception {
        DRPagerAdapter<?> pages = openRegistration();
        Uri picture = galleryImage("camera", 600);
        // The camera writes its picture to the file it was given and answers without a Uri
        Files.copy(Paths.get(picture.getPath()), new File(activity.getExternalCacheDir(), "tempImage").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        activity.findViewById(R.id.registration_next_button).performClick();
        RegistrationPhotoView photoPage = (RegistrationPhotoView) pages.getViewAtIndex(1);
        photoPage.findViewById(R.id.registration_photo_1_image_view).performClick();
        // A null answer carries no Uri, so the bitmap asserted below can only come from the
        // tempImage file.
        answerStartedActivity(null);

        assertNotNull(photoPage.getBitmap1());
    }

    @Test
    public void aLowercaseLetterTypedInsideThePlateIsDropped() {
        DRPagerAdapter<?> pages = openRegistration();
        RegistrationTaxiDataView taxiPage = (RegistrationTaxiDataView) pages.getViewAtIndex(5);
        taxiPage.getPlateEditText().setText("ABC12");
        // Inserting lowercase "x" at index 1 must leave the text as it was, "ABC12".
        taxiPage.getPlateEditText().getText().insert(1, "x");

        assertEquals("ABC12", taxiPage.getPlateEditText().getText().toString());
    }
}
