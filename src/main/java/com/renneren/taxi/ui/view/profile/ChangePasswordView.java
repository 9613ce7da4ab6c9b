/*
 * Provides a screen where a driver changes their password using three masked fields. The change
 * button is enabled only while all three fields have text. Pressing it checks that the trimmed new
 * password and its confirmation match, then sends the change to SessionApiManager with the
 * driver's id. Result 1 returns to viewToBack, 2 reports a wrong current password, and 3 offers a
 * retry with the same values. The toolbar arrow and the back key both lead to viewToBack.
 */
package com.renneren.taxi.ui.view.profile;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.session.SessionApiManager;
import com.renneren.taxi.R;
import com.renneren.taxi.entity.Driver;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRElevatedEditText;
import com.renneren.ui.view.DRView;

import org.json.simple.JSONObject;

public class ChangePasswordView extends DRView implements View.OnClickListener,
        DRElevatedEditText.OnTextChangedListener {

    private final Driver driver;

    private DRElevatedEditText oldPasswordDrElevatedEditText;
    private DRElevatedEditText newPasswordDrElevatedEditText;
    private DRElevatedEditText confirmNewPasswordDrElevatedEditText;

    private CardView changePasswordButtonContainer;
    private Button changePasswordButton;

    /**
     * Shown after a successful change and on back navigation; when null, back only dismisses the
     * keyboard.
     */
    private DRView viewToBack;

    public ChangePasswordView(DRActivity drActivity, ViewGroup parentView, Driver driver, DRView viewToBack) {
        super(drActivity, parentView, R.layout.view_change_password);
        this.driver = driver;
        this.viewToBack = viewToBack;
        // Runs after driver and viewToBack are assigned and the layout id has been passed to the
        // superclass, so the lookups below find this screen's widgets.
        init();
    }

    private void init() {

        oldPasswordDrElevatedEditText = (DRElevatedEditText) findViewById(R.id.old_password_dr_elevated_edit_text);
        newPasswordDrElevatedEditText = (DRElevatedEditText) findViewById(R.id.new_password_dr_elevated_edit_text);
        confirmNewPasswordDrElevatedEditText = (DRElevatedEditText) findViewById(R.id.confirm_password_dr_elevated_edit_text);

        changePasswordButtonContainer = (CardView) findViewById(R.id.change_password_button_container);
        changePasswordButton =  (Button) findViewById(R.id.change_password_button);
        changePasswordButton.setOnClickListener(this);

        // The password variation only masks input when combined with TYPE_CLASS_TEXT; all three
        // fields use the same masked type.
        oldPasswordDrElevatedEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        newPasswordDrElevatedEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirmNewPasswordDrElevatedEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // One listener serves all three fields, so an edit in any of them re-evaluates the button
        // state.
        oldPasswordDrElevatedEditText.addOnTextChangedListener(this);
        newPasswordDrElevatedEditText.addOnTextChangedListener(this);
        confirmNewPasswordDrElevatedEditText.addOnTextChangedListener(this);
    }

    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();

        // Makes this screen's toolbar the action bar, tints its up arrow and routes it to
        // onBackPressed, matching the hardware back key.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        drActivity.setSupportActionBar(toolbar);

        if (drActivity.getSupportActionBar() != null) {
            drActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");
            toolbar.getNavigationIcon().setColorFilter(drActivity.getResources().getColor(R.color.background_4), PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { onBackPressed(); }
            });
        }

        // With ADJUST_NOTHING the window is neither resized nor panned when the keyboard opens.
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public boolean onBackPressed() {
        drActivity.dismissKeyBoard();
        if (viewToBack != null) {
            drActivity.showView(viewToBack, false, true, null);
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        // Hides every item; the loop ends when getItem runs past the last one
        try {
            for (int i = 0; ; i++) {
                MenuItem menuItem = menu.getItem(i);
                menuItem.setVisible(false);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onClick(View view) {

        // The keyboard is dismissed before any click handling, including clicks that end in an
        // error alert.
        drActivity.dismissKeyBoard();

        switch (view.getId()) {
            case R.id.change_password_button: {
                // Values are trimmed, so " abc " and "abc" count as matching. Fields holding only
                // spaces pass the non-empty check in onTextChanged but are sent as empty strings.
                String oldPassword = oldPasswordDrElevatedEditText.getText().trim();
                String newPassword = newPasswordDrElevatedEditText.getText().trim();
                String confirmNewPassword = confirmNewPasswordDrElevatedEditText.getText().trim();

                // A mismatch is reported locally and never reaches the server.
                if (newPassword.equals(confirmNewPassword)) {
                    changePassword(oldPassword, newPassword);
                } else {
                    drActivity.uiManager.showAlert("Error", "Las contraseñas no coinciden.");
                }
            }
        }
    }

    /**
     * Locks the screen until the server answers, and keeps the arguments final so the retry dialog
     * can resend them unchanged.
     */
    private void changePassword(final String currentPassword, final String newPassword) {

        drActivity.uiManager.lockScreen(true);

        SessionApiManager.getInstance().changeDriverPassword(
                driver.getId(), currentPassword, newPassword,
                new ApiCompletion.ServiceManagerSimpleCompletion() {
                    @Override
                    public void completion(int result) {
                        switch (result) {
                            case 1: {
                                drActivity.showView(viewToBack, false, true, null);
                                drActivity.uiManager.showAlert("¡Listo!", "Tu contraseña ha sido cambiada satisfactoriamente.");
                            } break;

                            case 2: {
                                drActivity.uiManager.showAlert("Error", "Tu contraseña actual es incorrecta.");
                            } break;

                            // Retry calls changePassword again with the same trimmed values,
                            // locking the screen again.
                            case 3: {
                                drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud.", "Reintentar",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                changePassword(currentPassword, newPassword);
                                            }

                                        }, "Cancelar", null);
                            }
                        }
                        // Unlocks after every result code, including case 3 before the retry
                        // dialog is answered.
                        drActivity.uiManager.unlockScreen();
                    }
                },
                new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                    @Override
                    public boolean handle(JSONObject errorDictionary) {
                        return false;
                    }

                    @Override
                    public void handleNetworkError() {
                        // A network error unlocks and alerts but offers no retry; the user presses
                        // the button again.
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud.\n\nAsegúrate de que tienes una conexión estable a internet e inténtalo nuevamente.");
                    }
                })
        );

    }

    /**
     * The text argument is ignored; every field is re-read, so the button reflects all three
     * fields after any single edit.
     */
    @Override
    public void onTextChanged(String text) {
        if (!oldPasswordDrElevatedEditText.getText().isEmpty() &&
            !newPasswordDrElevatedEditText.getText().isEmpty() &&
            !confirmNewPasswordDrElevatedEditText.getText().isEmpty()) {

            changePasswordButtonContainer.setCardBackgroundColor(drActivity.getResources().getColor(R.color.button_background_2));
            changePasswordButton.setEnabled(true);
        } else {
            changePasswordButtonContainer.setCardBackgroundColor(drActivity.getResources().getColor(R.color.background_6));
            changePasswordButton.setEnabled(false);
        }
    }
}
