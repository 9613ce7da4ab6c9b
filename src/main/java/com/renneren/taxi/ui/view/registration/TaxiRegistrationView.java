/*
 * Runs the taxi registration flow as a set of pager pages. On load it locks the screen and asks
 * RegistrationManager for the option lists, and onRegistrationInfoSuccess turns that JSON into
 * lists and builds a data page plus two or three photo pages. register() checks each page, fills a
 * Taxi from the data page, resolves the photo URLs on a background AsyncTask, then passes
 * everything to RegistrationManager.registerTaxi. The screen stays locked from each request until
 * one of the callbacks here unlocks it. The cardPhoto flag decides whether the driver card photo
 * page is shown, checked and sent.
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

public class TaxiRegistrationView extends RegistrationView {

    private Driver driver;
    private String plate;
    private RegistrationTaxiDataView registrationTaxiDataView;
    private RegistrationPhotoView registrationCardPhotoView;
    private RegistrationPhotoView registrationOperationCardPhotoView;
    private RegistrationPhotoView registrationPropertyCardPhotoView;
    /**
     * When true, the driver card photo page is added after the data page, validated last in
     * register(), and its URL is stored on the driver.
     */
    private boolean cardPhoto;

    public TaxiRegistrationView(DRActivity drActivity, ViewGroup parentView, DRView viewToGoBack, Driver driver, String plate, boolean cardPhoto) {
        super(drActivity, parentView, R.layout.view_registration, viewToGoBack);

        this.driver = driver;
        this.plate = plate;
        this.cardPhoto = cardPhoto;

        drActivity.setPortraitMode();
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // The lock is released by onRegistrationInfoSuccess or onRegistrationInfoError once
        // RegistrationManager answers through this view.
        drActivity.uiManager.lockScreen(true);
        RegistrationManager.getRegistrationInfo(this);
    }



    /**
     * Pages go into the pager in this order: data page, optional driver card photo, operation
     * card, then property card. Only the property card page is built with true as its last
     * argument. The finished list goes to the inherited build(List) overload.
     */
    private void build(List<String> cities, List<String> companies, List<String> brands, List<String> models, List<String> types) {
        registrationTaxiDataView = new RegistrationTaxiDataView(drActivity, null, this, plate);
        registrationTaxiDataView.setCities(cities);
        registrationTaxiDataView.setCompanies(companies);
        registrationTaxiDataView.setBrands(brands);
        registrationTaxiDataView.setModels(models);
        registrationTaxiDataView.setTypes(types);

        registrationCardPhotoView = new RegistrationPhotoView(drActivity, null, "Selecciona la foto del <Strong>tarjetón</Strong> del conductor", false);
        registrationOperationCardPhotoView = new RegistrationPhotoView(drActivity, null, "Selecciona la foto de la <Strong>tarjeta de operaciones</Strong> del taxi", false);
        registrationPropertyCardPhotoView = new RegistrationPhotoView(drActivity, null, "Selecciona la foto de la <Strong>tarjeta de propiedad</Strong> del taxi", true);

        List<DRView> drViews = new ArrayList<DRView>();
        drViews.add(registrationTaxiDataView);
        if(cardPhoto)
            drViews.add(registrationCardPhotoView);
        drViews.add(registrationOperationCardPhotoView);
        drViews.add(registrationPropertyCardPhotoView);

        build(drViews);
    }

    @Override
    protected void viewDidUnload() {
        super.viewDidUnload();
    }


    @Override
    public void register() {
        // The first page that fails its check is brought into view. The card photo page is checked
        // last even though it sits second in the pager, so if every page fails, the user lands on
        // the data page.
        if(!registrationTaxiDataView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationTaxiDataView));
            return;
        }

        if(!registrationOperationCardPhotoView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationOperationCardPhotoView));
            return;
        }

        if(!registrationPropertyCardPhotoView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationPropertyCardPhotoView));
            return;
        }
        
        if(cardPhoto && !registrationCardPhotoView.validateInfo()) {
            viewPager.setCurrentItem(drPagerAdapter.getIndexOf(registrationCardPhotoView));
            return;
        }

        final Taxi taxi = new Taxi();

        // Values are read on the UI thread before the task starts. The model text must parse as an
        // integer, or Integer.parseInt throws NumberFormatException here.
        taxi.setPlate(registrationTaxiDataView.getPlateEditText().getText().toString().trim());
        taxi.setBrand(registrationTaxiDataView.getBrandSpinner().spinner.getSelectedItem().toString());
        taxi.setModel(Integer.parseInt(registrationTaxiDataView.getModelSpinner().spinner.getSelectedItem().toString()));
        taxi.setVehicleType(Taxi.VehicleType.getByName(registrationTaxiDataView.getTypeSpinner().spinner.getSelectedItem().toString()));

        AsyncTask<Void, String, Boolean> task = new AsyncTask<Void, String, Boolean>() {
            @Override
            protected void onPreExecute() {
                drActivity.uiManager.lockScreen(true);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                drActivity.uiManager.setLoadingText(values[0]);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Each URL getter runs off the UI thread. The first null ends the task with false
                // and leaves the later URLs unset. publishProgress updates the loading text
                // between steps.
                String imageUlr;

                publishProgress("Enviando foto de la tarjeta de operaciones");
                imageUlr = registrationOperationCardPhotoView.getImage1Url();
                if (imageUlr == null)
                    return false;
                taxi.setOperationCardUrl(imageUlr);


                publishProgress("Enviando fotos de la tarjeta de propiedad");
                imageUlr = registrationPropertyCardPhotoView.getImage1Url();
                if (imageUlr == null)
                    return false;
                taxi.setPropertyCardUrl(imageUlr);
                // The property card needs both image URLs.
                imageUlr = registrationPropertyCardPhotoView.getImage2Url();
                if (imageUlr == null)
                    return false;
                taxi.setPropertyCard2Url(imageUlr);

                if(cardPhoto) {
                    publishProgress("Enviando foto del tarjetón");
                    imageUlr = registrationCardPhotoView.getImage1Url();
                    if (imageUlr == null)
                        return false;
                    driver.setCardUrl(imageUlr);
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // This runs on the UI thread, so the loading text is set directly rather than
                // through publishProgress.
                onProgressUpdate("Registrando");

                // On success the screen stays locked. onRegistrationSuccess(Taxi) and
                // onRegistrationConnectionError are the callbacks here that unlock it. When
                // cardPhoto is false, driver.getCardUrl() is whatever URL the driver already held.
                if (success) {
                    // The company comes from the spinner only when AppDefines.company is RENNEREN.
                    // Otherwise the configured company's own name is sent.
                    RegistrationManager.registerTaxi(driver.getId(), taxi, driver.getCardUrl(),
                            registrationTaxiDataView.getCitySpinner().spinner.getSelectedItem().toString(),
                            AppDefines.company.equals(AppDefines.Company.RENNEREN) ? registrationTaxiDataView.getCompanySpinner().spinner.getSelectedItem().toString() : AppDefines.company.toString(),
                            TaxiRegistrationView.this);
                } else {
                    drActivity.uiManager.unlockScreen();
                    drActivity.uiManager.showAlert("Error", "Ha ocurrido un error en el registro. Intentalo de nuevo.");
                }
            }
        };
        task.execute();
    }


    @Override
    public void onRegistrationSuccess(Driver driver, Taxi taxi) {
        /* Empty */
    }

    @Override
    public void onRegistrationSuccess(Driver driver) {
        /* Empty */
    }


    @Override
    public void onRegistrationSuccess(Taxi taxi) {
        // Unlocks the screen held since register(), returns to viewToGoBack, and hands the success
        // alert to showView as a task.
        drActivity.uiManager.unlockScreen();
        drActivity.showView(viewToGoBack, false, true, new Interfaces.TaskNoParamNoReturn() {
            @Override
            public void run() {
                drActivity.uiManager.showAlert("¡Registrado!", "Tu registro ha sido exitoso, a tu correo han sido enviados los detalles del proceso.\n\nEn los próximos días te confirmaremos cuando tu vehículo se encuente activo y puedas ingresar.");
            }
        });
    }

    @Override
    public void onRegistrationEmailError(String email)  {
        /* Empty */
    }

    @Override
    public void onRegistrationPlateNotFound(Driver driver, String plate) {
        /* Empty */
    }

    @Override
    public void onRegistrationDocumentError(String document) {
        /* Empty */
    }

    @Override
    public void onRegistrationConnectionError() {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente");
    }


    @Override
    public void onRegistrationInfoSuccess(JSONObject jsonObject) {
        // The unlock happens before parsing, so the error path below only has to alert and go
        // back.
        drActivity.uiManager.unlockScreen();

        try {
            // Each list starts with a prompt entry at index 0, so a server list of three cities
            // gives four entries. Companies and brands also end with OTRA.
            List<String> cities = new ArrayList<String>();
            cities.add("Selecciona la ciudad");
            // A missing key makes get return null, and iterating it throws. A non-array value
            // fails the cast. The catch below handles both.
            for(Object city : (JSONArray) jsonObject.get("cities"))
                cities.add(city.toString());

            List<String> companies = new ArrayList<String>();
            companies.add("Selecciona la compañía");
            for(Object company : (JSONArray) jsonObject.get("companies"))
                companies.add(company.toString());
            companies.add("OTRA");

            List<String> brands = new ArrayList<String>();
            brands.add("Selecciona la marca");
            for(Object brand : (JSONArray) jsonObject.get("brands"))
                brands.add(brand.toString());
            brands.add("OTRA");

            List<String> models = new ArrayList<String>();
            models.add("Selecciona el modelo");
            for(Object model : (JSONArray) jsonObject.get("models"))
                models.add(model.toString());

            List<String> types = new ArrayList<String>();
            types.add("Selecciona el tipo");
            for(Object type : (JSONArray) jsonObject.get("types"))
                types.add(type.toString());

            build(cities, companies, brands, models, types);

        } catch (Exception e) {
            // Any failure while parsing or building the pages shows an alert and leaves the view
            // through onBackPressed.
            e.printStackTrace();
            drActivity.uiManager.showAlert("Error", "Ha ocurrido un error, por favor intenta nuevamente");

            onBackPressed();
        }
    }

    @Override
    public void onRegistrationInfoError() {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente");

        onBackPressed();
    }
}
