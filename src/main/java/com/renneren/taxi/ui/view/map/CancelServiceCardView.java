/*
 * Presents four mutually exclusive cancellation reasons as radio buttons with tappable labels, and
 * reports the chosen one as a Service.CancellationReason. The constructor inflates the layout and
 * routes both the buttons' check changes and the labels' clicks to this object. Tapping a label
 * checks its button, and each new check clears the other three through onCheckedChanged. A caller
 * reads getCancellationReason when it needs the choice, and registers a listener to hear when the
 * driver chooses to continue the service instead.
 */
package com.renneren.taxi.ui.view.map;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.renneren.entity.Service;
import com.renneren.taxi.R;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;

public class CancelServiceCardView extends DRView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    private RadioButton clientDoesNotRespondCheckBox, wrongAddressCheckBox, mechanicalFailuresCheckBox, hardTrafficCheckBox;

    /**
     * The same four buttons as the fields above, in a fixed order, so onCheckedChanged can loop
     * over them.
     */
    private RadioButton[] radioButtons = new RadioButton[4];

    /**
     * Only the continue button is reported; the card does not hide or cancel anything itself.
     */
    public interface CancelServiceCardViewListener {

        public void onContinueServiceButtonClick();

    }

    /**
     * May stay null, in which case onClick ignores the continue button.
     */
    private CancelServiceCardViewListener cancelServiceCardViewListener;

    public CancelServiceCardView(DRActivity drActivity, ViewGroup parentView) {

        super(drActivity, parentView, R.layout.cancel_service_card_view);

        this.clientDoesNotRespondCheckBox = (RadioButton) view.findViewById(R.id.client_does_not_respond_radio_button);
        this.wrongAddressCheckBox = (RadioButton) view.findViewById(R.id.wrong_address_radio_button);
        this.mechanicalFailuresCheckBox = (RadioButton) view.findViewById(R.id.mechanical_failures_radio_button);
        this.hardTrafficCheckBox = (RadioButton) view.findViewById(R.id.hard_traffic_radio_button);

        this.clientDoesNotRespondCheckBox.setOnCheckedChangeListener(this);
        this.wrongAddressCheckBox.setOnCheckedChangeListener(this);
        this.mechanicalFailuresCheckBox.setOnCheckedChangeListener(this);
        this.hardTrafficCheckBox.setOnCheckedChangeListener(this);

        // All four slots are filled here; onCheckedChanged calls equals on every element, so an
        // empty slot would throw.
        this.radioButtons[0] = this.clientDoesNotRespondCheckBox;
        this.radioButtons[1] = this.wrongAddressCheckBox;
        this.radioButtons[2] = this.mechanicalFailuresCheckBox;
        this.radioButtons[3] = this.hardTrafficCheckBox;

        view.findViewById(R.id.continue_service_button).setOnClickListener(this);

        // The labels beside the buttons take clicks too, so tapping the text selects that reason.
        view.findViewById(R.id.client_does_not_respond_text_view).setOnClickListener(this);
        view.findViewById(R.id.wrong_address_text_view).setOnClickListener(this);
        view.findViewById(R.id.mechanical_failures_text_view).setOnClickListener(this);
        view.findViewById(R.id.hard_traffic_text_view).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // A label tap only checks a button; clearing the other buttons is left to
        // onCheckedChanged, which the state change triggers.
        switch (v.getId()) {
            case R.id.client_does_not_respond_text_view:
                this.clientDoesNotRespondCheckBox.setChecked(true);
                break;
            case R.id.wrong_address_text_view:
                this.wrongAddressCheckBox.setChecked(true);
                break;
            case R.id.mechanical_failures_text_view:
                this.mechanicalFailuresCheckBox.setChecked(true);
                break;
            case R.id.hard_traffic_text_view:
                this.hardTrafficCheckBox.setChecked(true);
                break;
            case R.id.continue_service_button:
                if (cancelServiceCardViewListener != null) {
                    cancelServiceCardViewListener.onContinueServiceButtonClick();
                }
                break;
        }
    }

    /**
     * Tests the buttons in order and falls through to HARD_TRAFFIC, so it never returns null: with
     * nothing checked the result is HARD_TRAFFIC.
     */
    public Service.CancellationReason getCancellationReason() {

        return this.clientDoesNotRespondCheckBox.isChecked() ? Service.CancellationReason.CLIENT_DOES_NOT_RESPOND
                : this.wrongAddressCheckBox.isChecked() ? Service.CancellationReason.WRONG_ADDRESS
                : this.mechanicalFailuresCheckBox.isChecked() ? Service.CancellationReason.MECHANICAL_FAILURES : Service.CancellationReason.HARD_TRAFFIC;
    }

    public void setCancelServiceCardViewListener(CancelServiceCardViewListener cancelServiceCardViewListener) {
        this.cancelServiceCardViewListener = cancelServiceCardViewListener;
    }

    /**
     * Enforces single selection across the four buttons by hand. Clearing a sibling re-enters this
     * method with isChecked false, which skips the loop, so the recursion stops after one level.
     * Example: checking wrong address sets the other three false, and each of those calls returns
     * at once.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        Log.e("buttonView", "buttonView: " + buttonView);

        // Only one cancellation reason may be selected at a time
        if (isChecked) {
            for (RadioButton radioButton : radioButtons) {

                Log.e("buttonView", "radioButton: " + radioButton);

                if (!radioButton.equals(buttonView)) {
                    radioButton.setChecked(false);
                }
            }
        }

    }
}
