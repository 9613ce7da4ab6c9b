/*
 * Collects an occasional travel sheet: fourteen text fields, a document-type spinner, and two
 * dates, each picked with day, month and year spinners. A month or year change rebuilds that
 * date's day list for the chosen month and clamps a day that no longer exists. Saving first runs
 * checkInfo, then copies the trimmed fields, both dates as epoch milliseconds and the parsed
 * passenger count into an OccasionalTravelSheet and sends it through LoginManager. Success returns
 * to the status screen; an error keeps the form filled. Cancel goes through onBackPressed, which
 * asks before leaving.
 */
package com.renneren.taxi.ui.view.OccasionalTravelCard;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.renneren.entity.User;
import com.renneren.taxi.MainActivity;
import com.renneren.taxi.R;
import com.renneren.taxi.entity.OccasionalTravelSheet;
import com.renneren.taxi.ui.view.login.LoginManager;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DREditText;
import com.renneren.ui.view.DRSpinner;
import com.renneren.ui.view.DRView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class OccasionalTravelCardView extends DRView implements View.OnClickListener {

    /**
     * Each DRSpinner wraps an Android Spinner in its spinner field; every adapter and selection
     * call below goes through that field.
     */
    private DRSpinner startDateDaySpinner, startDateMonthSpinner, startDateYearSpinner, endDateDaySpinner, endDateMonthSpinner, endDateYearSpinner, documentTypeSpinner;
    /**
     * The text fields in the order checkInfo checks them, which decides which missing field is
     * reported first.
     */
    private DREditText[] editTexts;
    private DREditText cardNumberEditText, companyNitEditText, companyNameEditText,
            originCityEditText, destinationCityEditText, costEditText, clientDocumentEditText, clientNameEditText, clientAddressEditText,
            clientPhoneEditText, clientNumberEditText, soatEditText, nitSoatCompanyEditText, operationCardNumberEditText;

    /**
     * Unlocks orientation and uses adjust-resize input mode so the long form can scroll above the
     * keyboard.
     */
    public OccasionalTravelCardView(DRActivity drActivity, ViewGroup parentView) {
        super(drActivity, parentView, R.layout.view_occasional_travel_card);

        drActivity.unlockOrientationMode();
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        cardNumberEditText = (DREditText) view.findViewById(R.id.card_number_edit_text);
        companyNitEditText = (DREditText) view.findViewById(R.id.company_nit_edit_text);
        companyNameEditText = (DREditText) view.findViewById(R.id.company_name_edit_text);
        originCityEditText = (DREditText) view.findViewById(R.id.origin_city_edit_text);
        destinationCityEditText = (DREditText) view.findViewById(R.id.destination_city_edit_text);
        costEditText = (DREditText) view.findViewById(R.id.cost_edit_text);
        clientDocumentEditText = (DREditText) view.findViewById(R.id.client_document_edit_text);
        clientNameEditText = (DREditText) view.findViewById(R.id.client_name_edit_text);
        clientAddressEditText = (DREditText) view.findViewById(R.id.client_address_edit_text);
        clientPhoneEditText = (DREditText) view.findViewById(R.id.client_phone_edit_text);
        clientNumberEditText = (DREditText) view.findViewById(R.id.client_number_edit_text);
        soatEditText = (DREditText) view.findViewById(R.id.soat_edit_text);
        nitSoatCompanyEditText = (DREditText) view.findViewById(R.id.nit_soat_company_edit_text);
        operationCardNumberEditText = (DREditText) view.findViewById(R.id.operation_card_number_edit_text);

        startDateDaySpinner = (DRSpinner) view.findViewById(R.id.start_date_day_spinner);
        startDateMonthSpinner = (DRSpinner) view.findViewById(R.id.start_date_month_spinner);
        startDateYearSpinner = (DRSpinner) view.findViewById(R.id.start_date_year_spinner);
        endDateDaySpinner = (DRSpinner) view.findViewById(R.id.end_date_day_spinner);
        endDateMonthSpinner = (DRSpinner) view.findViewById(R.id.end_date_month_spinner);
        endDateYearSpinner = (DRSpinner) view.findViewById(R.id.end_date_year_spinner);

        // Month and year changes rebuild a day list; each listener reads the month and the year
        // from the spinners of its own date.
        startDateMonthSpinner.spinner.setOnItemSelectedListener(onItemSelectedListenerStart);
        // The end-date listener is attached to both end spinners, the same way the start listener
        // is attached to both start spinners.
        endDateMonthSpinner.spinner.setOnItemSelectedListener(onItemSelectedListenerEnd);
        startDateYearSpinner.spinner.setOnItemSelectedListener(onItemSelectedListenerStart);
        endDateYearSpinner.spinner.setOnItemSelectedListener(onItemSelectedListenerEnd);

        //  Document type spinner
        documentTypeSpinner = (DRSpinner) view.findViewById(R.id.document_type_spinner);
        // The first entry is a prompt, not a type. At save time the selected text goes through
        // User.DocumentType.valueOf, so the other entries must match constant names such as "CC".
        List<String> documentTypesList = new ArrayList<>();
        documentTypesList.add("Tipo documento contratante");
        documentTypesList.add("CC");
        documentTypesList.add("CE");
        documentTypesList.add("NIT");
        documentTypeSpinner.spinner.setAdapter(new ArrayAdapter<String>(drActivity.getApplicationContext(), R.layout.form_spinner_item, documentTypesList));
        ((ArrayAdapter<String>) documentTypeSpinner.spinner.getAdapter()).setDropDownViewResource(R.layout.form_spinner_dropdown_item);

        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.save_button).setOnClickListener(this);

        editTexts = new DREditText[] {cardNumberEditText, companyNitEditText, companyNameEditText,
                originCityEditText, destinationCityEditText, costEditText, clientNameEditText, clientDocumentEditText,
                clientNumberEditText, clientAddressEditText, clientPhoneEditText, soatEditText, nitSoatCompanyEditText,
                operationCardNumberEditText};

        // Runs after the listeners are attached. When the spinners later report their selections,
        // the listeners read year and month values that already exist.
        setDateAdapters();
    }

    /**
     * Fills year, month and day lists for both dates and preselects today. Year adapters come
     * first because each day rebuild reads the year spinner.
     */
    private void setDateAdapters() {
        Calendar date = GregorianCalendar.getInstance();
        int year = date.get(Calendar.YEAR);
        setYearAdapter(startDateYearSpinner, year);
        setYearAdapter(endDateYearSpinner, year);

        int month = date.get(Calendar.MONTH);
        setMonthAdapter(startDateMonthSpinner);
        setMonthAdapter(endDateMonthSpinner);

        // Both day lists are built for the current month before the day is selected, so today's
        // position exists. Day 31 needs all 31 entries to reach position 30.
        setDayAdapter(startDateDaySpinner, year, month);
        setDayAdapter(endDateDaySpinner, year, month);

        // DAY_OF_MONTH is 1-based and positions are 0-based, so day 15 maps to position 14.
        startDateDaySpinner.spinner.setSelection(date.get(Calendar.DAY_OF_MONTH) - 1);
        // Calendar.MONTH is already 0-based and matches the month list's order, so March, value 2,
        // selects position 2.
        startDateMonthSpinner.spinner.setSelection(date.get(Calendar.MONTH));
        endDateDaySpinner.spinner.setSelection(date.get(Calendar.DAY_OF_MONTH) - 1);
        endDateMonthSpinner.spinner.setSelection(date.get(Calendar.MONTH));

        startDateDaySpinner.enableWarningIcon(false);
        startDateMonthSpinner.enableWarningIcon(false);
        startDateYearSpinner.enableWarningIcon(false);
        endDateDaySpinner.enableWarningIcon(false);
        endDateMonthSpinner.enableWarningIcon(false);
        endDateYearSpinner.enableWarningIcon(false);
    }

    /**
     * The list holds only the current year Y and Y+1, so dates in earlier years cannot be picked.
     */
    private void setYearAdapter(DRSpinner yearSpinner, int year) {
        yearSpinner.spinner.setAdapter(new ArrayAdapter<Integer>(drActivity.getApplicationContext(), R.layout.form_spinner_item, new ArrayList<Integer>()));
        ((ArrayAdapter<String>) yearSpinner.spinner.getAdapter()).setDropDownViewResource(R.layout.form_spinner_dropdown_item);
        ((ArrayAdapter<Integer>) yearSpinner.spinner.getAdapter()).add(year);
        ((ArrayAdapter<Integer>) yearSpinner.spinner.getAdapter()).add(year + 1);
        // Selected at once, not at the next layout: the month listeners read the year right away.
        yearSpinner.spinner.setSelection(0);
    }

    /**
     * The twelve names are added in calendar order, so a position is the same as Calendar's
     * zero-based month. Reordering them would shift every saved date.
     */
    private void setMonthAdapter(DRSpinner monthSpinner) {
        monthSpinner.spinner.setAdapter(new ArrayAdapter<String>(drActivity.getApplicationContext(), R.layout.form_spinner_item, new ArrayList<String>()));
        ((ArrayAdapter<String>) monthSpinner.spinner.getAdapter()).setDropDownViewResource(R.layout.form_spinner_dropdown_item);
        ((ArrayAdapter<String>) monthSpinner.spinner.getAdapter()).add("Ene.");
        ((ArrayAdapter<String>) monthSpinner.spinner.getAdapter()).add("Feb.");
        ((ArrayAdapter<String>) monthSpinner.spinner.getAdapter()).add("Mar.");
        ((ArrayAdapter<String>) monthSpinner.spinner.getAdapter()).add("Abr.");
        ((ArrayAdapter<String>) monthSpinner.spinner.getAdapter()).add("May.");
        ((ArrayAdapter<String>) monthSpinner.spinner.getAdapter()).add("Jun.");
        ((ArrayAdapter<String>) monthSpinner.spinner.getAdapter()).add("Jul.");
        ((ArrayAdapter<String>) monthSpinner.spinner.getAdapter()).add("Ago.");
        ((ArrayAdapter<String>) monthSpinner.spinner.getAdapter()).add("Sep");
        ((ArrayAdapter<String>) monthSpinner.spinner.getAdapter()).add("Oct.");
        ((ArrayAdapter<String>) monthSpinner.spinner.getAdapter()).add("Nov.");
        ((ArrayAdapter<String>) monthSpinner.spinner.getAdapter()).add("Dic.");
    }

    /**
     * Rebuilds the day list for the given year and month while keeping the same adapter once it
     * exists. The previous selection is read before the clear, so it can be compared with the new
     * length.
     */
    private void setDayAdapter(DRSpinner daySpinner, int year, int month) {
        Calendar date = new GregorianCalendar(year, month, 1);
        int selectedDay = 0;
        // With no adapter or no selection, getSelectedItem gives null. Unboxing it throws, the
        // catch swallows that, and selectedDay stays 0, so no clamp happens.
        try {
            selectedDay = (int) daySpinner.spinner.getSelectedItem();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getActualMaximum gives the real length of that month: April gives 30, and February gives
        // 29 in a leap year, 28 otherwise.
        int daysCount = date.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Clearing the existing adapter, rather than setting a new one, keeps the spinner's
        // adapter object. The first call creates it instead.
        if (daySpinner.spinner.getAdapter() != null)
            ((ArrayAdapter<Integer>) daySpinner.spinner.getAdapter()).clear();
        else {

            daySpinner.spinner.setAdapter(new ArrayAdapter<Integer>(drActivity.getApplicationContext(), R.layout.form_spinner_item, new ArrayList<Integer>()));
            ((ArrayAdapter<Integer>) daySpinner.spinner.getAdapter()).setDropDownViewResource(R.layout.form_spinner_dropdown_item);
        }
        for (int i = 1 ; i <= daysCount ; i++)
            ((ArrayAdapter<Integer>) daySpinner.spinner.getAdapter()).add(i);

        // Clamps a day that no longer exists to the month's last day. For example, day 31
        // selected, then April: daysCount is 30, and getPosition(30) is 29. A smaller day keeps
        // whatever position the spinner holds.
        if (selectedDay > daysCount)
            daySpinner.spinner.setSelection(((ArrayAdapter<Integer>) daySpinner.spinner.getAdapter()).getPosition(daysCount));
    }

    private AdapterView.OnItemSelectedListener onItemSelectedListenerStart = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The month spinner's position is the zero-based month; the year is whatever the year
            // spinner holds at this moment.
            int year = (int) startDateYearSpinner.spinner.getSelectedItem();
            setDayAdapter(startDateDaySpinner, year, startDateMonthSpinner.spinner.getSelectedItemPosition());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * Mirrors the start listener for the end date. It ignores position because the event may come
     * from the year spinner rather than the month spinner.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListenerEnd = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int year = (int) endDateYearSpinner.spinner.getSelectedItem();
            setDayAdapter(endDateDaySpinner, year, endDateMonthSpinner.spinner.getSelectedItemPosition());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel uses the same confirmation as back, so input is never dropped without asking.
            case R.id.cancel_button:
                onBackPressed();
                break;
            case R.id.save_button:
                // The screen is locked only after validation passes. Each callback below unlocks
                // it.
                if (checkInfo()) {
                    drActivity.uiManager.lockScreen(true);

                    OccasionalTravelSheet occasionalTravelSheet = new OccasionalTravelSheet();
                    // MainActivity.taxi and MainActivity.driver are dereferenced here, so both
                    // must be set before saving.
                    occasionalTravelSheet.setTaxiId(MainActivity.taxi.getId());
                    occasionalTravelSheet.setDriverId(MainActivity.driver.getId());
                    occasionalTravelSheet.setUniqueNumberOccasionalTravelSheet(cardNumberEditText.getText().toString().trim());
                    occasionalTravelSheet.setCompanyNit(companyNitEditText.getText().toString().trim());
                    occasionalTravelSheet.setCompanyName(companyNameEditText.getText().toString().trim());
                    occasionalTravelSheet.setStartCity(originCityEditText.getText().toString().trim());
                    occasionalTravelSheet.setEndCity(destinationCityEditText.getText().toString().trim());
                    // Cost is sent as the trimmed text; it is not parsed as a number.
                    occasionalTravelSheet.setCost(costEditText.getText().toString().trim());
                    //  Month spinner positions match Calendar's zero-based months
                    occasionalTravelSheet.setStartTimeTrip(new GregorianCalendar((int) startDateYearSpinner.spinner.getSelectedItem(), startDateMonthSpinner.spinner.getSelectedItemPosition(), (int) startDateDaySpinner.spinner.getSelectedItem()).getTimeInMillis());
                    // GregorianCalendar with year, month and day sets the time to midnight in the
                    // default time zone, so each value is the start of the chosen day in epoch
                    // milliseconds.
                    occasionalTravelSheet.setEndTimeTrip(new GregorianCalendar((int) endDateYearSpinner.spinner.getSelectedItem(), endDateMonthSpinner.spinner.getSelectedItemPosition(), (int) endDateDaySpinner.spinner.getSelectedItem()).getTimeInMillis());
                    occasionalTravelSheet.setClientName(clientNameEditText.getText().toString().trim());
                    // valueOf needs the exact constant name; the prompt text is not one.
                    occasionalTravelSheet.setClientDocumentType(User.DocumentType.valueOf((String) documentTypeSpinner.spinner.getSelectedItem()));
                    occasionalTravelSheet.setClientDocument(clientDocumentEditText.getText().toString().trim());
                    // The passenger count goes through Integer.parseInt, so the field must hold a
                    // plain integer such as "4".
                    occasionalTravelSheet.setTotalPassengers(Integer.parseInt(clientNumberEditText.getText().toString().trim()));
                    occasionalTravelSheet.setClientAddress(clientAddressEditText.getText().toString().trim());
                    occasionalTravelSheet.setClientPhone(clientPhoneEditText.getText().toString().trim());
                    occasionalTravelSheet.setSOATPolicy(soatEditText.getText().toString().trim());
                    occasionalTravelSheet.setNitInsuranceCompany(nitSoatCompanyEditText.getText().toString().trim());
                    occasionalTravelSheet.setOperationCardNumber(operationCardNumberEditText.getText().toString().trim());

                    LoginManager.sendOccasionalTravelCard(occasionalTravelSheet, new LoginManager.CardSendingDelegate() {
                        @Override
                        public void onSendSuccess() {
                            drActivity.uiManager.unlockScreen();
                            // The alert is raised after the switch to the status view.
                            drActivity.showView(new StatusView(drActivity, DRActivity.view), false, true, null);
                            drActivity.uiManager.showAlert("Guardada", "La planilla ocasional de viaje ha sido guardada exitosamente.");
                        }

                        @Override
                        public void onSendError() {
                            // The form is kept with its data, so the user can send again after
                            // fixing the connection.
                            drActivity.uiManager.unlockScreen();
                            drActivity.uiManager.showAlert("Error", "Ha ocurrido un error al enviar la planilla ocasional de viaje. Asegurate de que tienes una conexi\u00f3n estable a internet e intentalo nuevamente");
                        }
                    });
                }
                break;
        }
    }

    /**
     * Stops at the first text field that fails validateInfo, shows its hint as the field name and
     * moves focus to it. The document spinner is checked only after all fourteen fields pass.
     * Returns true only when every check passes.
     */
    private boolean checkInfo() {
        for (DREditText editText : editTexts) {
            if (!editText.validateInfo()) {
                drActivity.uiManager.showAlert("Error", "Debes ingresar \"" + editText.getHint().toString() + "\".");
                editText.requestFocus();
                return false;
            }
        }

        if (!documentTypeSpinner.validateInfo()) {
            drActivity.uiManager.showAlert("Error", "Debes seleccionar \"Tipo documento contratante\".");
            return false;
        }

        return true;
    }

    @Override
    public boolean onBackPressed() {
        // "Salir" replaces this view with the status screen and discards the input; "No salir"
        // does nothing, so the form stays as it is. The method returns false whichever button is
        // chosen.
        drActivity.uiManager.showAlert("Cancelar planilla", "Si sale de esta pantalla, perder\u00e1 la informaci\u00f3n ingresada.\n\n\u00bfDesea salir?", "Salir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                drActivity.showView(new StatusView(drActivity, DRActivity.view), false, true, null);
            }
        }, "No salir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        return false;
    }
}
