/*
 * Runs a multi-page driver-and-taxi sign-up screen. When the view loads it locks the screen and
 * calls RegistrationManager.getRegistrationInfo with itself as listener. onRegistrationInfoSuccess
 * turns the JSON into spinner lists, and build creates the eight pages in a fixed pager order.
 * register validates the pages in that order and jumps the pager to the first page that fails. It
 * then collects a Driver and a Taxi, reads the photo URLs on a background task, and hands both to
 * RegistrationManager.register. The remaining callbacks unlock the screen and show the outcome.
 */
package com.renneren.taxi.ui.view.registration;

import android.os.AsyncTask;
import android.view.ViewGroup;

import com.renneren.settings.AppDefines;
import com.renneren.taxi.R;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.util.Interfaces;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FullRegistrationView extends RegistrationView {

    /**
     * Prefill values copied into the driver data page inside build; setInitialEmail only has an
     * effect if it is called before build runs.
     */
    private String initialEmail;
    private String initialDocument;

    private RegistrationDriverDataView registrationDriverDataView;
    private RegistrationTaxiDataView registrationTaxiDataView;
    private RegistrationPhotoView registrationDriverPhotoView;
    private RegistrationPhotoView registrationDocumentPhotoView;
    private RegistrationPhotoView registrationLicencePhotoView;
    private RegistrationPhotoView registrationCardPhotoView;
    private RegistrationPhotoView registrationOperationCardPhotoView;
    private RegistrationPhotoView registrationPropertyCardPhotoView;

    public FullRegistrationView(DRActivity drActivity, ViewGroup parentView,
                                DRView viewToGoBack, String initialDocument) {
        super(drActivity, parentView, R.layout.view_registration, viewToGoBack);
        // setInitialDocument can replace this value later, up to the moment build reads it.
        this.initialDocument=initialDocument;
        drActivity.setPortraitMode();
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        // The screen stays locked until one of the info callbacks below unlocks it. build runs
        // only from onRegistrationInfoSuccess, so every page field is null until then.
        drActivity.uiManager.lockScreen(true);
        RegistrationManager.getRegistrationInfo(this);
    }

    /**
     * Creates each page with a null parent and the lists it needs, then passes them to the
     * inherited build(List). The photo pages built with true (document, licence, property card)
     * are exactly the ones whose getImage2Url is read in register.
     */
    private void build(List<String> cities, List<String> companies, List<String> brands,
                       List<String> models, List<String> types) {

        registrationDriverDataView=new RegistrationDriverDataView(drActivity, null, this, false);
        // These setters ignore null, so the fields stay empty when no prefill was given.
        registrationDriverDataView.setInitialDocument(initialDocument);
        registrationDriverDataView.setInitialEmail(initialEmail);
        registrationDriverPhotoView=new RegistrationPhotoView(drActivity, null,
                "Selecciona la foto de <Strong>perfil</Strong> del conductor", false);
        registrationDocumentPhotoView=new RegistrationPhotoView(drActivity, null,
                "Selecciona la foto del <Strong>documento de identidad</Strong> del conductor"
                ,true);
        registrationLicencePhotoView=new RegistrationPhotoView(drActivity, null,
                "Selecciona la foto de la <Strong>licencia</Strong> del conductor"
                , true);
        registrationCardPhotoView=new RegistrationPhotoView(drActivity, null,
                "Selecciona la foto del <Strong>tarjetón</Strong> del conductor"
                , false);
        // The taxi page gets the lists as onRegistrationInfoSuccess built them, each with its
        // prompt row first.
        registrationTaxiDataView=new RegistrationTaxiDataView(drActivity, null, this, null);
        registrationTaxiDataView.setCities(cities);
        registrationTaxiDataView.setCompanies(companies);
        registrationTaxiDataView.setBrands(brands);
        registrationTaxiDataView.setModels(models);
        registrationTaxiDataView.setTypes(types);

        registrationCardPhotoView=new RegistrationPhotoView(drActivity, null,
                "Selecciona la foto del <Strong>tarjetón</Strong> del conductor",
                false);
        registrationOperationCardPhotoView=new RegistrationPhotoView(drActivity, null,
                "Selecciona la foto de la <Strong>tarjeta de operaciones</Strong> del taxi",
                false);
        registrationPropertyCardPhotoView=new RegistrationPhotoView(drActivity, null,
                "Selecciona la foto de la <Strong>tarjeta de propiedad</Strong> del taxi",
                true);

        // This order fixes the page indices that register looks up through
        // drPagerAdapter.getIndexOf to jump to a failing page.
        List<DRView> drViews=new ArrayList<>();
        drViews.add(registrationDriverDataView);
        drViews.add(registrationDriverPhotoView);
        drViews.add(registrationDocumentPhotoView);
        drViews.add(registrationLicencePhotoView);
        drViews.add(registrationCardPhotoView);
        drViews.add(registrationTaxiDataView);
        drViews.add(registrationOperationCardPhotoView);
        drViews.add(registrationPropertyCardPhotoView);
        build(drViews);
    }

    public void setInitialDocument(String initialDocument) {
        this.initialDocument = initialDocument;
    }

    public void setInitialEmail(String initialEmail) {
        this.initialEmail = initialEmail;
    }

    ///////////////////////      Actions     ///////////////////////////
    @Override
    public void register() {

        // Driver pages are checked in pager order and only the first failure is shown.
        // RegistrationDriverDataView.validateInfo also shows its own alert.
        if(!registrationDriverDataView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationDriverDataView));
            return;
        }else if(!registrationDriverPhotoView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationDriverPhotoView));
            return;
        }else if(!registrationDocumentPhotoView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationDocumentPhotoView));
            return;
        }else if(!registrationLicencePhotoView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationLicencePhotoView));
            return;
        }else if(!registrationCardPhotoView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationCardPhotoView));
            return;
        }

        // valueOf matches the selected spinner text against constant names. The rows are built
        // from toString of EPS.values() and ARL.values(), starting at index 1.
        final Driver driver=new Driver();
        driver.setName(registrationDriverDataView.getNameEditText().getText().toString().trim());
        driver.setDocument(registrationDriverDataView.getDocumentEditText().getText().toString().trim());
        driver.setEps(Driver.EPS.valueOf(registrationDriverDataView.getEpsSpinner().spinner.getSelectedItem().toString()));
        driver.setArl(Driver.ARL.valueOf(registrationDriverDataView.getArlSpinner().spinner.getSelectedItem().toString()));
        driver.setDocument(registrationDriverDataView.getDocumentEditText().getText().toString().trim());
        driver.setEmail(registrationDriverDataView.getEmailEditText().getText().toString().trim());
        driver.setPhone(registrationDriverDataView.getPhoneEditText().getText().toString().trim());
        driver.setPassword(registrationDriverDataView.getPasswordEditText().getText().toString().trim());

        // Taxi pages are checked only after every driver page passes, so the pager never jumps
        // past a failing driver page.
        if(!registrationTaxiDataView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationTaxiDataView));
            return;
        }else if(!registrationOperationCardPhotoView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationOperationCardPhotoView));
            return;
        }else if(!registrationPropertyCardPhotoView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationPropertyCardPhotoView));
            return;
        }

        final Taxi taxi=new Taxi();
        taxi.setPlate(registrationTaxiDataView.getPlateEditText().getText().toString().trim());
        taxi.setBrand(registrationTaxiDataView.getBrandSpinner().spinner.getSelectedItem().toString());
        // Model rows come from the server's models array and are parsed as int here; the type text
        // is resolved through Taxi.VehicleType.getByName.
        taxi.setModel(Integer.parseInt(registrationTaxiDataView.getModelSpinner().spinner.getSelectedItem().toString()));
        taxi.setVehicleType(Taxi.VehicleType.getByName(registrationTaxiDataView.getTypeSpinner().spinner.getSelectedItem().toString()));

        // The task locks the screen and reads nine photo URLs in order on a worker thread,
        // publishing a status line for each group. It reports the outcome as a Boolean.
        new AsyncTask<Void, String, Boolean>(){
            @Override
            protected void onPreExecute() {
                drActivity.uiManager.lockScreen(true);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // Each publishProgress call here passes exactly one string, so values[0] holds the
                // whole status text.
                drActivity.uiManager.setLoadingText(values[0]);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // A null URL at any step ends the chain at once and returns false, so later URLs
                // are never read and driver and taxi keep only the URLs set so far.
                publishProgress("Enviando foto del conductor");
                String imageUlr=registrationDriverPhotoView.getImage1Url();
                if(imageUlr==null)
                    return false;
                driver.setPhotoUrl(imageUlr);

                publishProgress("Enviando fotos del documento");
                imageUlr=registrationDocumentPhotoView.getImage1Url();
                if(imageUlr==null)
                    return false;
                driver.setDocumentUrl(imageUlr);

                // Pages built with true supply a second URL, which is read right after the first.
                imageUlr=registrationDocumentPhotoView.getImage2Url();
                if(imageUlr==null)
                    return false;
                driver.setDocument2Url(imageUlr);

                publishProgress("Enviando foto de la licencia");
                imageUlr=registrationLicencePhotoView.getImage1Url();
                if(imageUlr==null)
                    return false;
                driver.setLicenceUrl(imageUlr);

                imageUlr=registrationLicencePhotoView.getImage2Url();
                if(imageUlr==null)
                    return false;
                driver.setLicence2Url(imageUlr);

                publishProgress("Enviando foto del tarjetón");
                imageUlr=registrationCardPhotoView.getImage1Url();
                if(imageUlr==null)
                    return false;
                driver.setCardUrl(imageUlr);

                publishProgress("Enviando foto de la tarjeta de operaciones");
                imageUlr=registrationOperationCardPhotoView.getImage1Url();
                if(imageUlr==null)
                    return false;
                taxi.setOperationCardUrl(imageUlr);

                publishProgress("Enviando fotos de la tarjeta de propiedad");
                imageUlr=registrationPropertyCardPhotoView.getImage1Url();
                if(imageUlr==null)
                    return false;
                taxi.setPropertyCardUrl(imageUlr);

                imageUlr=registrationPropertyCardPhotoView.getImage2Url();
                if(imageUlr==null)
                    return false;
                taxi.setPropertyCard2Url(imageUlr);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // onPostExecute runs on the UI thread, so the loading text can be set directly.
                onProgressUpdate("Registrando");
                // On failure the screen is unlocked here. On success it stays locked until one of
                // the registration callbacks unlocks it.
                if(success){
                    // With the RENNEREN build the company comes from the spinner. Any other build
                    // sends its own company name, whatever the spinner shows.
                    RegistrationManager.register(drActivity, driver, taxi,
                            registrationTaxiDataView.getCitySpinner().spinner.getSelectedItem().toString(),
                            (AppDefines.company.equals(AppDefines.Company.RENNEREN) ?
                                    registrationTaxiDataView.getCompanySpinner().spinner.getSelectedItem().toString() :
                                    AppDefines.company.toString()),
                            FullRegistrationView.this);
                }else{
                    drActivity.uiManager.unlockScreen();
                    drActivity.uiManager.showAlert("Error",
                            "Ha ocurrido un error en el registro. Intentalo de nuevo.");
                }
            }
        }.execute();
    }

    /**************************************************************************************************************************************

                                        Callbacks

     *************************************************************************************************************************************/

    @Override
    public void onRegistrationSuccess(Driver driver, Taxi taxi) {
        // The screen is unlocked first, then the view returns to viewToGoBack. The success alert
        // comes from the task handed to showView, not right away.
        drActivity.uiManager.unlockScreen();
        drActivity.showView(viewToGoBack, false, true, new Interfaces.TaskNoParamNoReturn() {
            @Override
            public void run() {
                drActivity.uiManager.showAlert("!Registrado!",
                        "Tu registro ha sido exitoso, a tu correo han sido enviados los detalles del registro.\n\n" +
                                "En los próximos días te confirmaremos cuando tu usuario se encuente activo y puedas ingresar.");
            }
        });
    }

    /**
     * The single-entity success callbacks and the plate-not-found callback do nothing in this full
     * flow.
     */
    @Override
    public void onRegistrationSuccess(Driver driver) {}

    @Override
    public void onRegistrationSuccess(Taxi taxi) {}

    @Override
    public void onRegistrationEmailError(String email) {
        // Each error callback unlocks the screen before its alert and leaves the form as filled,
        // so the user can correct it and call register again.
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error",
                "La cuenta de correo "+ email +" ya se encuentra registrada, verifica que la información ingresada sea correcta");
    }

    @Override
    public void onRegistrationPlateNotFound(Driver driver, String plate) {}

    @Override
    public void onRegistrationDocumentError(String document) {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error",
                "El documento "+ document +" ya se encuentra registrado, verifica que la información ingresada sea correcta");
    }

    @Override
    public void onRegistrationConnectionError() {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error",
                "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente");
    }

    @Override
    public void onRegistrationInfoSuccess(JSONObject jsonObject) {
        // Unlocked before parsing, so a parse failure still leaves the screen usable while the
        // error alert shows.
        drActivity.uiManager.unlockScreen();

        try {
            // Each list starts with a prompt row at index 0, and companies and brands also end
            // with an OTRA row. For example, a cities array of two names gives three rows, and a
            // brands array of two gives four.
            List<String> cities=new ArrayList<>();
            cities.add("Selecciona la ciudad");
            JSONArray cityJSONArray=(JSONArray) jsonObject.get("cities");
            for(Object c : cityJSONArray){
                cities.add(c.toString());
            }

            List<String> companies=new ArrayList<>();
            companies.add("Selecciona la compañía");
            JSONArray companiesJSONArray=(JSONArray) jsonObject.get("companies");
            for(Object c : companiesJSONArray){
                companies.add(c.toString());
            }
            companies.add("OTRA");

            List<String> brands=new ArrayList<>();
            brands.add("Selecciona la marca");
            JSONArray brandsJSONArray=(JSONArray) jsonObject.get("brands");
            for(Object c : brandsJSONArray){
                brands.add(c.toString());
            }
            brands.add("OTRA");

            List<String> models=new ArrayList<>();
            models.add("Selecciona el modelo");
            JSONArray modelsJSONArray=(JSONArray) jsonObject.get("models");
            for(Object c : modelsJSONArray){
                models.add(c.toString());
            }

            List<String> types=new ArrayList<>();
            types.add("Selecciona el tipo");
            JSONArray typesJSONArray=(JSONArray) jsonObject.get("types");
            for(Object c : typesJSONArray){
                types.add(c.toString());
            }

            build(cities, companies, brands, models, types);

        } catch (Exception e) {
            // A missing key gives a null array and a NullPointerException in its loop, and a
            // non-array value gives a ClassCastException. Both land here, and the view is left
            // through onBackPressed.
            e.printStackTrace();
            drActivity.uiManager.showAlert("Error", "Ha ocurrido un error, por favor intenta nuevamente");
            onBackPressed();
        }
    }

    @Override
    public void onRegistrationInfoError() {
        // Without the info the pages cannot be built, so the view is left right after the alert.
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error",
                "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente");
        onBackPressed();
    }

    /**
     * Scroll state changes are not used by this view.
     */
    @Override
    public void onPageScrollStateChanged(int state) {}
}
