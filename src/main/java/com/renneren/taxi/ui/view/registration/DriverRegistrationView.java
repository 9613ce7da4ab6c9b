/*
 * Runs a paged driver sign-up: build puts a data form page and four photo pages into the pager,
 * and register checks them in page order before anything is sent. Once every page passes, register
 * copies the form fields into a Driver. An AsyncTask then collects each photo URL off the UI
 * thread while progress text shows on the locked screen. If every URL comes back,
 * RegistrationManager.registerDriver is called with this view as the listener, and the callbacks
 * below that act unlock the screen and then show an error, return to viewToGoBack, or move on to
 * taxi registration.
 */
package com.renneren.taxi.ui.view.registration;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.renneren.taxi.R;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.util.Interfaces;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class DriverRegistrationView extends RegistrationView {

    /**
     * Document handed in by the caller; build copies it into the data page, which is why the
     * constructor assigns it before calling build.
     */
    private String initialDocument;
    private String initialEmail;

    /**
     * Pages are held as fields so register can validate them and read their input after build has
     * added them to the pager.
     */
    private RegistrationDriverDataView registrationDriverDataView;
    private RegistrationPhotoView registrationDriverPhotoView;
    private RegistrationPhotoView registrationDocumentPhotoView;
    private RegistrationPhotoView registrationLicencePhotoView;
    private RegistrationPhotoView registrationCardPhotoView;

    public DriverRegistrationView(DRActivity drActivity, ViewGroup parentView, DRView viewToGoBack,
                                  String initialDocument) {

        super(drActivity, parentView, R.layout.view_registration, viewToGoBack);
        this.initialDocument = initialDocument;

        drActivity.setPortraitMode();
        build();
    }

    protected void build() {

        registrationDriverDataView = new RegistrationDriverDataView(drActivity, null, this, true);
        registrationDriverDataView.setInitialDocument(initialDocument);
        // build runs from the constructor, so initialEmail is still null here; setInitialEmail
        // passes it to the page later.
        registrationDriverDataView.setInitialEmail(initialEmail);
        // The flag is true for the document and licence pages, the two whose second image register
        // reads as well as the first.
        registrationDriverPhotoView = new RegistrationPhotoView(drActivity, null,
                "Selecciona la foto de <Strong>perfil</Strong> del conductor", false);
        registrationDocumentPhotoView = new RegistrationPhotoView(drActivity, null,
                "Selecciona la foto del <Strong>documento de identidad</Strong> del conductor", true);
        registrationLicencePhotoView = new RegistrationPhotoView(drActivity, null,
                "Selecciona la foto de la <Strong>licencia</Strong> del conductor", true);
        registrationCardPhotoView = new RegistrationPhotoView(drActivity, null,
                "Selecciona la foto del <Strong>tarjetón</Strong> del conductor", false);

        // Order here sets page order in the pager and matches the order register checks them in,
        // so the first failing page is the one shown.
        List<DRView> drViews = new ArrayList<>();
        drViews.add(registrationDriverDataView);
        drViews.add(registrationDriverPhotoView);
        drViews.add(registrationDocumentPhotoView);
        drViews.add(registrationLicencePhotoView);
        drViews.add(registrationCardPhotoView);

        build(drViews);
    }

    /**
     * Only stores the value; the data page got its document during build, so calling this
     * afterwards does not reach the page.
     */
    public void setInitialDocument(String initialDocument) {
        this.initialDocument = initialDocument;
    }

    public void setInitialEmail(String initialEmail) {
        this.initialEmail = initialEmail;
        // The pages are built in the constructor, so the data page gets the email here
        registrationDriverDataView.setInitialEmail(initialEmail);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void register() {

        // Stops at the first page whose validateInfo fails and scrolls the pager to it, looking up
        // its index in the adapter rather than using a fixed position; nothing is sent until all
        // five pages pass.
        if (!registrationDriverDataView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationDriverDataView));
        } else if (!registrationDriverPhotoView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationDriverPhotoView));
        } else if (!registrationDocumentPhotoView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationDocumentPhotoView));
        } else if (!registrationLicencePhotoView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationLicencePhotoView));
        } else if (!registrationCardPhotoView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationCardPhotoView));
        } else {

            final Driver driver = new Driver();
            driver.setName(registrationDriverDataView.getNameEditText().getText().toString().trim());
            driver.setDocument(registrationDriverDataView.getDocumentEditText().getText().toString().trim());
            // valueOf needs the spinner's selected text to match an EPS constant name exactly, or
            // it throws IllegalArgumentException; the same holds for ARL on the next line.
            driver.setEps(Driver.EPS.valueOf(registrationDriverDataView.getEpsSpinner().spinner.getSelectedItem().toString()));
            driver.setArl(Driver.ARL.valueOf(registrationDriverDataView.getArlSpinner().spinner.getSelectedItem().toString()));
            driver.setDocument(registrationDriverDataView.getDocumentEditText().getText().toString().trim());
            driver.setEmail(registrationDriverDataView.getEmailEditText().getText().toString().trim());
            driver.setPhone(registrationDriverDataView.getPhoneEditText().getText().toString().trim());
            // Every text field is trimmed, the password included, so input of only spaces becomes
            // an empty string.
            driver.setPassword(registrationDriverDataView.getPasswordEditText().getText().toString().trim());

            // driver is final so this anonymous task can fill in the photo URLs from its
            // background thread.
            new AsyncTask<Void, String, Boolean>() {

                @Override
                protected void onPreExecute() {
                    // The screen stays locked from here until an outcome unlocks it: a missing URL
                    // in onPostExecute, or one of the registration callbacks.
                    drActivity.uiManager.lockScreen(true);
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    drActivity.uiManager.setLoadingText(values[0]);
                }

                @Override
                protected Boolean doInBackground(Void... voids) {

                    // publishProgress hands each label to onProgressUpdate on the UI thread. Any
                    // null URL returns false at once and later photos are not read; for example, a
                    // null licence second image leaves the card URL unset.
                    publishProgress("Enviando foto del conductor");
                    String imageUlr = registrationDriverPhotoView.getImage1Url();
                    if (imageUlr == null) return false;
                    driver.setPhotoUrl(imageUlr);

                    publishProgress("Enviando fotos del documento");
                    imageUlr = registrationDocumentPhotoView.getImage1Url();
                    if (imageUlr == null) return false;
                    driver.setDocumentUrl(imageUlr);

                    imageUlr = registrationDocumentPhotoView.getImage2Url();
                    if (imageUlr == null) return false;
                    driver.setDocument2Url(imageUlr);

                    publishProgress("Enviando foto de la licencia");
                    imageUlr = registrationLicencePhotoView.getImage1Url();
                    if (imageUlr == null) return false;
                    driver.setLicenceUrl(imageUlr);

                    imageUlr = registrationLicencePhotoView.getImage2Url();
                    if (imageUlr == null) return false;
                    driver.setLicence2Url(imageUlr);

                    publishProgress("Enviando foto del tarjetón");
                    imageUlr = registrationCardPhotoView.getImage1Url();
                    if (imageUlr == null) return false;
                    driver.setCardUrl(imageUlr);

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {

                    // Called directly because onPostExecute already runs on the UI thread, so the
                    // label switches to the registering step before the request starts.
                    onProgressUpdate("Registrando");

                    if (success) {
                        // The plate typed on the data page is sent alongside the driver; the
                        // screen is left locked, and this view, as listener, unlocks it in its
                        // callbacks.
                        RegistrationManager.registerDriver(drActivity, driver,
                                registrationDriverDataView.getPlateEditText().getText().toString().trim(),
                                DriverRegistrationView.this);
                    } else {
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error",
                                "Ha ocurrido un error en el registro. Intentalo de nuevo.");
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onRegistrationSuccess(Taxi taxi) {

    }

    @Override
    public void onRegistrationSuccess(Driver driver) {

        drActivity.uiManager.unlockScreen();
        // Goes back to viewToGoBack and passes the success alert as the task to run with that view
        // change, so the user sees it on the returned view.
        drActivity.showView(viewToGoBack, false, true, new Interfaces.TaskNoParamNoReturn() {
            @Override
            public void run() {
                drActivity.uiManager.showAlert("!Registrado!",
                        "Tu registro ha sido exitoso, a tu correo han sido enviados los detalles del registro.\n\n" +
                                "En los próximos días te confirmaremos cuando tu usuario se encuente activo y puedas ingresar.");
            }
        });
    }

    @Override
    public void onRegistrationSuccess(Driver driver, Taxi taxi) {

    }

    @Override
    public void onRegistrationEmailError(String email) {

        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "La cuenta de correo " + email +
                " ya se encuentra registrada, verifica que la información ingresada sea correcta");
    }

    /**
     * The message tells the user their account is already registered, so the flow continues in
     * TaxiRegistrationView, which receives the driver and the unknown plate to finish the vehicle
     * data and keeps viewToGoBack as its own way back.
     */
    @Override
    public void onRegistrationPlateNotFound(final Driver driver, String plate) {

        drActivity.uiManager.unlockScreen();
        drActivity.showView(new TaxiRegistrationView(drActivity, DRActivity.view, viewToGoBack,
                driver, plate, false), false, false, new Interfaces.TaskNoParamNoReturn() {
            @Override
            public void run() {
                drActivity.uiManager.showAlert("¡Atención!",
                        "Tu usuario ha sido registrado satisfactoriamente.\n\n" +
                                "Ingresa todos los datos del vehículo para finalizar con el proceso.",
                        "Entendido", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
            }
        });
    }

    @Override
    public void onRegistrationDocumentError(String document) {

        drActivity.uiManager.unlockScreen();
        // Same pattern as the email error: unlock first so the user can correct the data page and
        // call register again.
        drActivity.uiManager.showAlert("Error", "El documento " + document +
                " ya se encuentra registrado, verifica que la información ingresada sea correcta");
    }

    @Override
    public void onRegistrationConnectionError() {

        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error",
                "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente");
    }

    @Override
    public void onRegistrationInfoSuccess(JSONObject jsonObject) {

    }

    @Override
    public void onRegistrationInfoError() {

        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error",
                "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente");
        // Unlike the other error callbacks, this one also leaves the registration view after
        // showing the alert.
        onBackPressed();
    }
}
