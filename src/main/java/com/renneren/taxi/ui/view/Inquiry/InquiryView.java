/*
 * Runs a two-page survey after a service: a rating page and an options page share one layout, and
 * the activity's uiManager moves them up and down. A full-star rating sends at once, while a lower
 * one opens the options page, where at least one of two checkboxes must be ticked before sending.
 * sendInquiry builds an Inquiry from every control and hands it to InquiryManager.send. On success
 * it clears the stored service, saves the taxi as free and shows the status screen; on failure it
 * unlocks the screen and alerts, so the user can retry.
 */
package com.renneren.taxi.ui.view.Inquiry;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import com.renneren.entity.Inquiry;
import com.renneren.entity.Service;
import com.renneren.settings.Preferences;
import com.renneren.taxi.MainActivity;
import com.renneren.taxi.R;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;

public class InquiryView extends DRView implements View.OnClickListener {

    private Service service;
    private View ratingView;
    private View optionsView;

    private RatingBar ratingBar;
    private CheckBox badConductCheckBox, badRateCheckBox;
    private EditText commentsEditText;
    private Button calculatorButton;

    /**
     * Unlocks orientation and sets adjust-resize input mode, so the window shrinks above the
     * keyboard while the comments field is edited. The screen is unlocked at the end, once every
     * view is found and wired.
     */
    public InquiryView(DRActivity drActivity, ViewGroup parentView, Service service) {
        super(drActivity, parentView, R.layout.view_inquiry);
        this.service = service;

        drActivity.unlockOrientationMode();
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ratingView = view.findViewById(R.id.inquiry_rating_layout);
        optionsView = view.findViewById(R.id.inquiry_options_layout);

        ratingBar = (RatingBar) ratingView.findViewById(R.id.inquiry_rating_bar);
        badConductCheckBox = (CheckBox) optionsView.findViewById(R.id.inquiry_bad_conduct);
        badRateCheckBox = (CheckBox) optionsView.findViewById(R.id.inquiry_bad_rate);
        commentsEditText = (EditText) optionsView.findViewById(R.id.inquiry_comments_text_edit);

        ratingView.findViewById(R.id.inquiry_continue_button).setOnClickListener(this);
        optionsView.findViewById(R.id.inquiry_back_button).setOnClickListener(this);
        optionsView.findViewById(R.id.inquiry_send_button).setOnClickListener(this);

        calculatorButton = (Button) ratingView.findViewById(R.id.inquiry_calculator_button);
        calculatorButton.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the button's space, so the rating page layout does not
        // shift.
        if (Service.Type.DELUXE.equals(service.getType()))  //  No calculator for deluxe
            calculatorButton.setVisibility(View.INVISIBLE);

        //  Animate: Hide optionsView
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so it runs once. It waits for
                // layout because view.getHeight() is 0 before then.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Places the options page one full view height down, below the rating page.
                // Continue and back then move the two pages between offsets -height, 0 and height.
                drActivity.uiManager.translate(optionsView, 0, 0, view.getHeight(), null);
            }
        });

        drActivity.uiManager.unlockScreen();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inquiry_continue_button:
                // The top rating sends at once; a lower one slides the options page in (the
                // reverse of "Atrás"), to tell why the service was not excellent.
                if (ratingBar.getRating() < ratingBar.getNumStars()) {
                    drActivity.uiManager.translate(ratingView, 300, 0, -view.getHeight(), null);
                    drActivity.uiManager.translate(optionsView, 300, 0, 0, null);
                } else
                    sendInquiry();
                break;
            case R.id.inquiry_send_button:
                // Comments alone do not count. With neither box ticked, the alert shows and the
                // break leaves the options page open with nothing sent.
                if (!badConductCheckBox.isChecked() && !badRateCheckBox.isChecked()) {
                    drActivity.uiManager.showAlert("Error", "En RenneRen buscamos la excelencia.\n\nDebes elegir por lo menos una opci\u00f3n que nos permita saber por qu\u00e9 tu servicio no ha sido excelente.");
                    break;
                }
                sendInquiry();
                break;
            case R.id.inquiry_back_button:
                //  Animate
                drActivity.uiManager.translate(ratingView, 300, 0, 0, null);
                // Restores the starting offsets: rating at 0, options one view height below.
                drActivity.uiManager.translate(optionsView, 300, 0, view.getHeight(), null);
                break;
        }
    }

    /**
     * Locks the screen for the request; here only the failure branch unlocks it. On the
     * full-rating path the checkboxes and comments are still read, with whatever state they hold.
     */
    private void sendInquiry() {
        drActivity.uiManager.lockScreen(true);

        Inquiry inquiry = new Inquiry();
        inquiry.setType(Inquiry.Type.CLIENT);
        inquiry.setServiceId(service.getId());
        inquiry.setComments(commentsEditText.getText().toString().trim());
        inquiry.setBadService(badConductCheckBox.isChecked());
        inquiry.setBadRate(badRateCheckBox.isChecked());
        inquiry.setServiceRating(ratingBar.getRating());

        InquiryManager.send(inquiry, new InquiryManager.InquiryDelegate() {
            @Override
            public void inquiryWasSent(boolean result) {
                // On success the finished service is cleared both in MainActivity and in saved
                // preferences. The taxi goes back to FREE and is saved before the status screen
                // replaces this view.
                if (result) {
                    //  Clear current service
                    MainActivity.service = null;
                    Preferences.saveObject(drActivity, "service", null);
                    //  Update taxi status
                    MainActivity.taxi.setStatus(Taxi.Status.FREE);
                    Preferences.saveObject(drActivity, "taxi", MainActivity.taxi);
                    //  Go to status screen
                    StatusView statusView = new StatusView(drActivity, DRActivity.view);
                    drActivity.showView(statusView, false, true, null);
                } else {
                    drActivity.uiManager.unlockScreen();
                    drActivity.uiManager.showAlert("Error", "No se ha procesado la encuesta, asegurate de que tienes una conexi\u00f3n estable a internet y vuelve a intentarlo");
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the keyboard on every resume, so it does not stay open over the page.
        drActivity.dismissKeyBoard();
    }
}
