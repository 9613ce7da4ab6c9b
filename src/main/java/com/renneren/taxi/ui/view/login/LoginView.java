/*
 * Shows the document and password form, runs login through LoginManager and routes the result.
 * Error callbacks unlock the screen and show an alert. On success the driver is stored, and then
 * the only plate is assigned directly, TaxiAssignmentView opens for a choice, or an alert says no
 * taxi is assigned. The screen is locked when a request starts. Each callback unlocks it except
 * the single-plate branch of onLoginSuccess, which keeps it locked until the assignment reply
 * arrives. Successful assignment writes the taxi and a LOGGED driver to MainActivity and
 * Preferences before StatusView is shown.
 */
package com.renneren.taxi.ui.view.login;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.renneren.settings.AppDefines;
import com.renneren.settings.Preferences;
import com.renneren.taxi.MainActivity;
import com.renneren.taxi.R;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.ui.view.registration.FullRegistrationView;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;

import java.util.List;

public class LoginView extends DRView implements View.OnClickListener, LoginManager.LoginDelegate, LoginManager.TaxiAssignmentDelegate {
    private EditText documentEditText;
    private EditText passwordEditText;
    private View registrationButton;

    public LoginView(DRActivity drActivity, ViewGroup parentView) {
        super(drActivity, parentView, R.layout.view_login);

        // Setup screen
        drActivity.setPortraitMode();

        // Initialize components
        this.documentEditText = (EditText) view.findViewById(R.id.login_document_edit_text);
        this.passwordEditText = (EditText) view.findViewById(R.id.login_password_edit_text);

        view.findViewById(R.id.login_button_in).setOnClickListener(this);
        view.findViewById(R.id.login_button_forget_password).setOnClickListener(this);
        this.registrationButton = view.findViewById(R.id.login_button_register);
        this.registrationButton.setOnClickListener(this);

        ((ImageView) view.findViewById(R.id.login_logo)).setImageResource(MainActivity.presentationRes);

        drActivity.setAdjustMode(false);
        drActivity.uiManager.unlockScreen();
    }

    @Override
    protected void viewDidLoad(){
        super.viewDidLoad();

        // Animation;
        animateRegistrationButton();
    }

    private boolean validateInfo(){
        // Only emptiness is checked; whitespace-only input passes and is sent as typed.
        if(documentEditText.getText().toString().equals("") || passwordEditText.getText().toString().equals("")){
            drActivity.uiManager.showAlert("Información incompleta" , "Debes ingresar todos los datos solicitados");
            return false;
        }

        return true;
    }

    //region Actions
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.login_button_register:
                // Register button pressed
                drActivity.showView(new FullRegistrationView(drActivity, DRActivity.view, this, null), true, false, null);
                break;
            case R.id.login_button_in:
                // In button pressed
                login();
                break;
            case R.id.login_button_forget_password:
                // Forget password button pressed
                drActivity.showView(new PasswordRecoveryView(drActivity, DRActivity.view), false, false, null);
                break;
        }
    }
    //endregion

    //region LoginManager.loginDelegate
    @Override
    public void login() {
        // The lock goes on only after validation passes, so an incomplete form leaves the screen
        // usable. The delegate callbacks are what unlock it again.
        if(validateInfo()){
            drActivity.uiManager.lockScreen(true);

            // This new Driver carries only the document and password; the full driver record comes
            // back in onLoginSuccess.
            Driver driver = new Driver();
            driver.setDocument(documentEditText.getText().toString());
            driver.setPassword(passwordEditText.getText().toString());

            LoginManager.login(drActivity, driver, this);
        }
    }

    @Override
    public void onLoginSuccess(Driver driver, List<String> plates){
        // A driver returned without a status is treated as still needing a taxi.
        if (driver.getStatus() == null) {
            driver.setStatus(Driver.Status.TAXI_ASSIGNMENT);
        }

        // The driver is stored globally and persisted before any plate is assigned, because both
        // assignment success paths later update MainActivity.driver.
        MainActivity.driver = driver;
        Preferences.saveObject(drActivity, "driver", driver);

        // The first entry is the spinner placeholder
        if (plates != null && plates.size() > 1) {
            // Because index 0 is the placeholder, size 2 means exactly one real plate. For
            // example, ["Selecciona la placa", "ABC123"] goes straight to assignPlate with
            // "ABC123" while the screen stays locked. Size 3 or more opens the chooser with the
            // full list, placeholder included.
            Log.i("platessize", "" + plates.size());
            if(plates.size() == 2)
                LoginManager.assignPlate(driver.getId(), plates.get(1), this);
            else{
                // Unlock screen
                drActivity.uiManager.unlockScreen();

                TaxiAssignmentView taxiAssignmentView = new TaxiAssignmentView(drActivity, DRActivity.view, driver.getId());
                taxiAssignmentView.setTaxiPlates(plates);
                drActivity.showView(taxiAssignmentView, true, false, null);
            }
        } else {
            // This branch covers a null list and the placeholder-only list of size 1 that
            // LoginManager produces when the reply had no usable plates.
            drActivity.uiManager.unlockScreen();
            drActivity.uiManager.showAlert("¡Atención!", "En este momento no tienes taxis asignados, comunicate con un administrador si crees que se trata de un error.");
        }
    }

    @Override
    public void onLoginPasswordError() {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "Contraseña errónea, verifica que la información ingresada sea correcta e intenta nuevamente.");
    }

    @Override
    public void onLoginDocumentError(String document) {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "El documento " + document + " no se encuentra registrado.");
    }

    @Override
    public void onLoginWrongCompanyError(String company, final String appUrl) {
        drActivity.uiManager.unlockScreen();
        // The Descargar button opens appUrl with an ACTION_VIEW intent; the Cancelar listener is
        // empty.
        drActivity.uiManager.showAlert("Error", "No tienes taxis autorizados para el ingreso en esta aplicación.\n\nDescarga la aplicación " + company + " e inténtalo nuevamente.", "Descargar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(appUrl));
                drActivity.startActivity(i);
            }
        }, "Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    @Override
    public void onLoginConnectionError() {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente.");
    }

    @Override
    public void onLoginLockedError() {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Usuario bloqueado" , "Tu usuario se encuentra bloqueado, si crees que se trata de un error comunícate con " + AppDefines.company.getCompanyName() + ".");
    }

    @Override
    public void onLoginDisabledError() {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Usuario inactivo", "Tu usuario no ha sido aprobado, si crees que se trata de un error comunícate con " + AppDefines.company.getCompanyName() + ".");
    }

    //endregion

    //region TaxiAssignmentDelegate
    @Override
    public void onAssignmentSuccess(Taxi taxi) {
        // Unlock screen
        drActivity.uiManager.unlockScreen();

        // Only the automatic single-plate assignment reaches this method, because
        // TaxiAssignmentView is its own delegate. It expects MainActivity.driver to have been set
        // in onLoginSuccess.
        MainActivity.taxi = taxi;
        MainActivity.driver.setStatus(Driver.Status.LOGGED);

        // Store driver and taxi
        Preferences.saveObject(drActivity, "taxi", taxi);
        Preferences.saveObject(drActivity, "driver", MainActivity.driver);

        drActivity.showView(new StatusView(drActivity, DRActivity.view), false, false, null);
    }

    @Override
    public void onAssignmentFailedTaxiNotFound(String plate) {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "No hemos podido asociarte con el taxi de placa " + plate + ", comunicate con " + AppDefines.company.getCompanyName() +  " para más información.");
    }

    @Override
    public void onAssignmentFailedError() {
        drActivity.uiManager.unlockScreen();
        // The connection message is shown here too, because LoginManager sends code "0",
        // unparseable replies and null results all to this callback.
        drActivity.uiManager.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente.");
    }
    //endregion

    //region OtherMethods
    private void animateRegistrationButton(){
        // ofFloat with one value animates from the button's current scale to 1.1. The INFINITE
        // repeat count with REVERSE mode makes it pulse: it grows for 1000 ms, then shrinks for
        // 1000 ms.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.1f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.1f);
        ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(registrationButton, pvhX, pvhY);
        animation.setRepeatCount(ObjectAnimator.INFINITE);
        animation.setRepeatMode(ObjectAnimator.REVERSE);
        animation.setDuration(1000);
        animation.start();
    }
    //endregion
}
