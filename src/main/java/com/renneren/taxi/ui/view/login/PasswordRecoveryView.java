/*
 * Collects an email, asks LoginManager to send the password to it, and shows a fresh LoginView
 * when recovery succeeds or the user goes back. The screen is locked while the request runs, and
 * each of the three recovery callbacks unlocks it.
 */
package com.renneren.taxi.ui.view.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renneren.taxi.R;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.util.Interfaces;

public class PasswordRecoveryView extends DRView implements View.OnClickListener, LoginManager.PasswordRecoveryDelegate {
    private EditText emailEditText;

    public PasswordRecoveryView(DRActivity drActivity, ViewGroup parentView) {
        super(drActivity, parentView, R.layout.view_password_recovery);

        // Setup screen
        drActivity.setPortraitMode();

        // Initialize components
        this.emailEditText = ((EditText) view.findViewById(R.id.recovery_email_edit_text));
        view.findViewById(R.id.recovery_button).setOnClickListener(this);
        view.findViewById(R.id.back_button).setOnClickListener(this);

        drActivity.setAdjustMode(false);
        // Unlock screen
        drActivity.uiManager.unlockScreen();
    }

    private boolean validateInfo() {
        // Only an empty field is rejected; the address format is not checked here.
        if (emailEditText.getText().toString().equals("")) {
            drActivity.uiManager.showAlert("Información incompleta", "Debes ingresar un correo electrónico válido");
            return false;
        } else
            return true;
    }

    //region Actions
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.recovery_button:
                recoverPassword();
                break;
        }
    }
    //endregion

    @Override
    public void recoverPassword() {
        // The keyboard is dismissed and the screen locked only after validation passes, so a
        // rejected form stays editable.
        if (validateInfo()) {
            // Dismiss the keyboard
            drActivity.dismissKeyBoard();

            // Send data to the server
            drActivity.uiManager.lockScreen(true);

            // Spaces around the email are trimmed before sending, so the email echoed back in the
            // callbacks is the trimmed one.
            LoginManager.recoverPassword(emailEditText.getText().toString().trim(), this);
        }
    }

    @Override
    public void onPasswordRecovered(final String email) {
        // Unlock screen
        drActivity.uiManager.unlockScreen();

        // The confirmation alert is handed to showView as a task, not shown on this screen before
        // it is replaced.
        drActivity.showView(new LoginView(drActivity, DRActivity.view), false, false, new Interfaces.TaskNoParamNoReturn() {
            @Override
            public void run() {
                drActivity.uiManager.showAlert("Contraseña recuperada", "Hemos enviado un correo electrónico a tu cuenta " + email + " con tu contraseña");
            }
        });
    }

    @Override
    public void onPasswordRecoveryEmailError(String email) {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "La cuenta de correo " + email + " no se encuentra registrada.");
    }

    @Override
    public void onPasswordRecoveryConnectionError() {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente");
    }

    /**
     * Back, from the on-screen button or the system, builds a new LoginView and does not reuse the
     * one that opened this screen.
     */
    @Override
    public boolean onBackPressed() {
        // Redirect to login view
        drActivity.showView(new LoginView(drActivity, DRActivity.view), false, false, null);
        return false;
    }
}
