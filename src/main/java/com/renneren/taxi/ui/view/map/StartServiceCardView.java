/*
 * Asks the driver for a numeric code and starts the service only when it matches the code passed
 * in at construction. A match is reported to the listener through onStartService, a mismatch shows
 * an error alert, and the back button is forwarded as onBackButtonClick.
 */
package com.renneren.taxi.ui.view.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renneren.taxi.R;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;

public class StartServiceCardView extends DRView implements View.OnClickListener {

    public interface StartServiceCardViewListener {

        public void onStartService();

        public void onBackButtonClick();

    }

    /**
     * The expected code, fixed for the lifetime of the card.
     */
    private int serviceCode;
    private StartServiceCardViewListener startServiceCardViewListener;

    private EditText codeEditText;

    public StartServiceCardView(DRActivity drActivity, ViewGroup parentView, int serviceCode) {
        super(drActivity, parentView, R.layout.start_service_card_view);
        this.serviceCode = serviceCode;

        this.codeEditText = (EditText) view.findViewById(R.id.service_code_edit_text);

        view.findViewById(R.id.start_service_button).setOnClickListener(this);
        view.findViewById(R.id.back_button).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_service_button:
                // Text that is empty or not an integer is caught below and leaves code at 0, which
                // is then compared like any typed number; for example, an empty field matches only
                // when serviceCode is 0.
                int code = 0;
                try {
                    code = Integer.parseInt(this.codeEditText.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On a mismatch the card stays open with the entered text unchanged, and the
                // listener is not called.
                if (code == serviceCode) {
                    if (startServiceCardViewListener != null) {
                        startServiceCardViewListener.onStartService();
                    }
                } else {
                    drActivity.uiManager.showAlert("Error", "El código que ingresaste es erróneo, inténtalo nuevamente.");
                }
                break;
            case R.id.back_button:
                if (startServiceCardViewListener != null) {
                    startServiceCardViewListener.onBackButtonClick();
                }
                break;
        }

    }

    public StartServiceCardViewListener getStartServiceCardViewListener() {
        return startServiceCardViewListener;
    }

    public void setStartServiceCardViewListener(StartServiceCardViewListener startServiceCardViewListener) {
        this.startServiceCardViewListener = startServiceCardViewListener;
    }

    /**
     * Only changes focusability; it does not clear the text or hide the keyboard.
     */
    public void setCodeEditTextFocusable(boolean focusable) {
        this.codeEditText.setFocusable(focusable);
    }

}
