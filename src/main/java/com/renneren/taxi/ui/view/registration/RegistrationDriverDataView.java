/*
 * Shows the driver's personal-data form: name, document, EPS and ARL spinners, email, phone,
 * password with confirmation, and an optional plate field. The constructor looks up the fields,
 * fills both spinners from the Driver enums and attaches a watcher that keeps the plate to at most
 * six allowed characters. validateInfo checks every field and then the cross-field rules, showing
 * an alert when something fails. The owning RegistrationView reads the fields through the getters
 * and receives back-button presses.
 */
package com.renneren.taxi.ui.view.registration;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.renneren.taxi.R;
import com.renneren.taxi.entity.Driver;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DREditText;
import com.renneren.ui.view.DRSpinner;
import com.renneren.ui.view.DRView;

import java.util.ArrayList;
import java.util.List;

public class RegistrationDriverDataView extends DRView implements View.OnClickListener, DREditText.DRTextWatcher {

    /**
     * The owning page; it is used only to forward back-button clicks.
     */
    private RegistrationView driverRegistrationView;

    private DREditText nameEditText;
    private DREditText documentEditText;
    private DRSpinner epsSpinner;
    private DRSpinner arlSpinner;
    private DREditText emailEditText;
    private DREditText phoneEditText;
    private DREditText passwordEditText;
    private DREditText confirmPasswordEditText;
    private DREditText plateEditText;

    private List<String> epsList;
    private List<String> arlList;

    /**
     * When false, the plate field is hidden and validateInfo skips it.
     */
    private boolean plate;

    public RegistrationDriverDataView(DRActivity drActivity, ViewGroup parentView, RegistrationView driverRegistrationView, boolean plate) {
        super(drActivity, parentView, R.layout.view_registration_driver_data);
        this.driverRegistrationView =driverRegistrationView;
        this.plate =plate;

        nameEditText = (DREditText) view.findViewById(R.id.registration_name_edit_text);
        documentEditText = (DREditText) view.findViewById(R.id.registration_document_edit_text);
        epsSpinner = (DRSpinner) view.findViewById(R.id.registration_eps_spinner);
        arlSpinner = (DRSpinner) view.findViewById(R.id.registration_arl_spinner);
        emailEditText = (DREditText) view.findViewById(R.id.registration_email_edit_text);
        phoneEditText = (DREditText) view.findViewById(R.id.registration_phone_edit_text);
        passwordEditText = (DREditText) view.findViewById(R.id.registration_password_edit_text);
        confirmPasswordEditText = (DREditText) view.findViewById(R.id.registration_confirm_password_edit_text);
        plateEditText = (DREditText) view.findViewById(R.id.registration_plate_edit_text);

        // INVISIBLE hides the field but keeps its layout space.
        plateEditText.setVisibility(this.plate?View.VISIBLE:View.INVISIBLE);

        // Index 0 of each enum's values() is left out and a prompt row takes its place; for
        // example, five EPS constants give the prompt plus four rows.
        List<String> epsList=new ArrayList<>();
        epsList.add("Selecciona EPS");
        Driver.EPS[] epsArray=Driver.EPS.values();
        for(int i=1; i<epsArray.length; i++)
            epsList.add(epsArray[i].toString());
        setEPSs(epsList);

        List<String> arlList=new ArrayList<>();
        arlList.add("Selecciona ARL");
        Driver.ARL[] arlArray=Driver.ARL.values();
        for(int i=1; i<arlArray.length; i++)
            arlList.add(arlArray[i].toString());
        setARLs(arlList);

        view.findViewById(R.id.registration_back_button).setOnClickListener(this);

        // The plate field reports changes to this class through DRTextWatcher as well as to the
        // filtering TextWatcher below.
        plateEditText.setDrTextWatcher(this);
        plateEditText.addTextChangedListener(new TextWatcher() {

            private String characterSet="ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String string =s.toString();
                // Only the last character is dropped per pass. setText fires this watcher again,
                // so an 8-character paste is cut to 7 and then to 6.
                if (string.length() > 6) {
                    string = string.substring(0, string.length() - 1);
                    plateEditText.setText(string);
                    try {
                        plateEditText.setSelection(string.length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (string.length() > 0) {
                    // The first disallowed character anywhere, else the last one, is checked.
                    // replace removes every occurrence of it, e.g. "ABCa" becomes "ABC", and
                    // setText fires this watcher for the next one. The cursor moves to the end.
                    String lastChar = string.substring(string.length() - 1);
                    for (char c : string.toCharArray())
                        if (characterSet.indexOf(c) < 0) { lastChar = String.valueOf(c); break; }
                    if (!characterSet.contains(lastChar)) {
                        String result = string.replace(lastChar, "");
                        plateEditText.setText(result);
                        try {
                            plateEditText.setSelection(result.length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Every field check runs even after one fails, so each field gets its own validateInfo call.
     * The plate is checked only when plate is true.
     */
    public boolean validateInfo() {
        boolean valid=true;

        if(!nameEditText.validateInfo())
            valid=false;

        if(!documentEditText.validateInfo())
            valid=false;

        if(!epsSpinner.validateInfo())
            valid=false;

        if(!arlSpinner.validateInfo())
            valid=false;

        if(!emailEditText.validateInfo())
            valid=false;

        if(!phoneEditText.validateInfo())
            valid=false;

        if(!passwordEditText.validateInfo())
            valid=false;

        if(!confirmPasswordEditText.validateInfo())
            valid=false;

        if(plate)
            if(!plateEditText.validateInfo())
                valid=false;

        // The cross-field rules run only when every field passed. Plate length is measured after
        // trim, so "ABC12" fails with length 5. Passwords are compared as typed, and both alerts
        // can show in one call if both rules fail.
        if(valid) {
            if(plate && plateEditText.getText().toString().trim().length()!=6) {
                plateEditText.showWarningIcon();
                drActivity.uiManager.showAlert("Placa errónea",
                        "La placa debe contener 6 caracteres, verifica que la información ingresada sea correcta.");
                valid = false;
            }

            if(!passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
                drActivity.uiManager.showAlert("Contraseña errónea", "Las contraseñas no coinciden, verifica que la información ingresada sea correcta");
                valid = false;
            }
        }else{
            drActivity.uiManager.showAlert("Información incompleta",
                    "Debes ingresar todos los datos solicitados");
        }

        return valid;
    }

    @Override
    public void afterTextChanged(Editable s, EditText editText) {
        // Removes all compound drawables from the field whose text just changed.
        editText.setCompoundDrawables(null,null,null,null);
    }

    ////////////////////////////////////////////////////////////
    ///////////////////    On click   //////////////////////////
    ////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Only the back button registers this listener; its click is passed to the owning
        // RegistrationView.
        switch (v.getId()) {
            case R.id.registration_back_button:
                driverRegistrationView.onBackPressed();
                break;
            default:
                break;
        }
    }
    
    /////////////////////////////////////////////////////////////
    ////////////////////    Getters y Setters    ////////////////
    /////////////////////////////////////////////////////////////

    public void setEPSs(List<String> epsList) {
        // A null list is ignored and keeps the current adapter. A non-null list gets a new adapter
        // with the form item layouts and is stored in epsList.
        if(epsList!=null) {
            epsSpinner.spinner.setAdapter(new ArrayAdapter(drActivity.getApplicationContext(),
                    R.layout.form_spinner_item, epsList));
            ((ArrayAdapter)epsSpinner.spinner.getAdapter()).
                    setDropDownViewResource(R.layout.form_spinner_dropdown_item);
            this.epsList=epsList;
        }
    }

    public void setARLs(List<String> arlList) {
        // Works like setEPSs, but for the ARL spinner and arlList.
        if(arlList!=null) {
            arlSpinner.spinner.setAdapter(new ArrayAdapter(drActivity.getApplicationContext(),
                    R.layout.form_spinner_item, arlList));
            ((ArrayAdapter)arlSpinner.spinner.getAdapter()).
                    setDropDownViewResource(R.layout.form_spinner_dropdown_item);
            this.arlList=arlList;
        }
    }

    public DREditText getNameEditText() {
        return nameEditText;
    }

    public void setNameEditText(DREditText nameEditText) {
        this.nameEditText = nameEditText;
    }

    public DREditText getDocumentEditText() {
        return documentEditText;
    }

    public void setDocumentEditText(DREditText documentEditText) {
        this.documentEditText = documentEditText;
    }

    public DRSpinner getEpsSpinner() {
        return epsSpinner;
    }

    public DRSpinner getArlSpinner() {
        return arlSpinner;
    }

    public DREditText getEmailEditText() {
        return emailEditText;
    }

    public void setEmailEditText(DREditText emailEditText) {
        this.emailEditText = emailEditText;
    }

    public DREditText getPhoneEditText() {
        return phoneEditText;
    }

    public void setPhoneEditText(DREditText phoneEditText) {
        this.phoneEditText = phoneEditText;
    }

    public DREditText getPasswordEditText() {
        return passwordEditText;
    }

    public void setPasswordEditText(DREditText passwordEditText) {
        this.passwordEditText = passwordEditText;
    }

    public DREditText getConfirmPasswordEditText() {
        return confirmPasswordEditText;
    }

    public void setConfirmPasswordEditText(DREditText confirmPasswordEditText) {
        this.confirmPasswordEditText = confirmPasswordEditText;
    }

    /**
     * Null leaves the field unchanged; FullRegistrationView calls this and setInitialEmail right
     * after building the page.
     */
    public void setInitialDocument(String initialDocument) {
        if(initialDocument!=null)
            documentEditText.setText(initialDocument);
    }

    public void setInitialEmail(String initialEmail) {
        if(initialEmail!=null)
            emailEditText.setText(initialEmail);

    }

    public DREditText getPlateEditText() {
        return plateEditText;
    }
}
