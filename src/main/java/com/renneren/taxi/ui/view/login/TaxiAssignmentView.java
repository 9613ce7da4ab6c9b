/*
 * Lets a driver with several taxis pick one plate from a spinner and asks LoginManager to assign
 * it, or exit back to login. LoginView builds this view with the driver id and calls setTaxiPlates
 * to fill the spinner; the list it passes has the placeholder at index 0. On success the taxi and
 * a LOGGED driver go to MainActivity and Preferences, and drActivity.updateStatus handles what
 * follows.
 */
package com.renneren.taxi.ui.view.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renneren.settings.AppDefines;
import com.renneren.settings.Preferences;
import com.renneren.taxi.MainActivity;
import com.renneren.taxi.R;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRSpinner;
import com.renneren.ui.view.DRView;

import java.util.List;

public class TaxiAssignmentView extends DRView implements View.OnClickListener, LoginManager.TaxiAssignmentDelegate {
    /**
     * The id of the driver from the login reply, sent together with the chosen plate.
     */
    private int driverId;
    private DRSpinner taxiSpinner;

    public TaxiAssignmentView(DRActivity drActivity, ViewGroup parentView, int driverId) {
        super(drActivity, parentView, R.layout.view_taxi_assignment);

        this.driverId = driverId;
        // Initialize components
        this.taxiSpinner = ((DRSpinner) view.findViewById(R.id.taxi_assignment_taxi_spinner));

        view.findViewById(R.id.taxi_assignment_assign).setOnClickListener(this);
        view.findViewById(R.id.taxi_assignment_exit).setOnClickListener(this);
    }

    public boolean validateInfo() {
        if (!taxiSpinner.validateInfo()) {
            drActivity.uiManager.showAlert("Información incompleta", "Debes seleccionar el taxi con el que vas a ingresar.");
            return false;
        } else
            return true;
    }

    //region Actions
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.taxi_assignment_assign:
                if(validateInfo()){
                    drActivity.uiManager.lockScreen(true);
                    // The selected item's text is sent as the plate, so the spinner entries must
                    // be plain plate strings.
                    LoginManager.assignPlate(driverId, taxiSpinner.spinner.getSelectedItem().toString(), this);
                }
                break;
            case R.id.taxi_assignment_exit:
                // Exit discards the driver saved in LoginView.onLoginSuccess before a new
                // LoginView is shown; MainActivity.driver is left as it was.
                Preferences.saveObject(drActivity, "driver", null);
                drActivity.showView(new LoginView(drActivity, DRActivity.view), false, true, null);
                break;
        }
    }
    //endregion

    public void setTaxiPlates(List<String> plates) {
        // A null list leaves the spinner's current adapter in place.
        if (plates != null) {
            taxiSpinner.spinner.setAdapter(new ArrayAdapter<String>(drActivity.getApplicationContext(), R.layout.form_spinner_item, plates));
            ((ArrayAdapter<String>)taxiSpinner.spinner.getAdapter()).setDropDownViewResource(R.layout.form_spinner_dropdown_item);
        }
    }

    //region LoginManager.TaxiAssignmentDelegate
    @Override
    public void onAssignmentSuccess(Taxi taxi) {
        // Unlike the success path in LoginView, this neither unlocks the screen nor shows a view
        // itself; it leaves that to updateStatus. It expects MainActivity.driver to have been set
        // by LoginView.onLoginSuccess.
        MainActivity.taxi = taxi;
        MainActivity.driver.setStatus(Driver.Status.LOGGED);

        // Store driver and taxi
        Preferences.saveObject(drActivity, "taxi", taxi);
        Preferences.saveObject(drActivity, "driver", MainActivity.driver);

        drActivity.updateStatus(Driver.Status.LOGGED);
    }

    @Override
    public void onAssignmentFailedTaxiNotFound(String plate) {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "No hemos podido asociarte con el taxi de placa " + plate + ", comunicate con " + AppDefines.company.getCompanyName() + " para más información.");
    }

    @Override
    public void onAssignmentFailedError() {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente.");
    }
    //endregion
}
