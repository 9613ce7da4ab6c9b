/*
 * Shows the taxi page of the registration form: a plate field and spinners for city, company,
 * brand, model and type. The constructor binds the widgets from the inflated layout. It also
 * installs a text watcher that cuts the plate to 6 characters and strips characters outside an
 * uppercase letter-and-digit set. The list setters fill the spinners. validateInfo checks every
 * field and shows a single alert for the failure it finds. The back button is routed to the owning
 * RegistrationView.
 */
package com.renneren.taxi.ui.view.registration;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.renneren.settings.AppDefines;
import com.renneren.taxi.R;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DREditText;
import com.renneren.ui.view.DRSpinner;
import com.renneren.ui.view.DRView;

import java.util.List;

public class RegistrationTaxiDataView extends DRView implements View.OnClickListener, DREditText.DRTextWatcher {

	/**
	 * These hold the last non-null lists handed to the matching setters; each stays null until its
	 * setter receives a list.
	 */
	private List<String> cities, companies, brands, types, models;
	
	private DREditText plateEditText;
	private DRSpinner citySpinner, companySpinner, brandSpinner, modelSpinner, typeSpinner;
	
	/**
	 * This is the owning paged flow; the back button click is passed to its onBackPressed.
	 */
	private RegistrationView registrationView;
	
	public RegistrationTaxiDataView(DRActivity activity, ViewGroup parent, RegistrationView registrationView, String plate) {
		super(activity, parent, R.layout.view_registration_taxi_data);
		
		this.registrationView = registrationView;
		
		plateEditText = (DREditText)view.findViewById(R.id.registration_plate_edit_text);
		plateEditText.setText(plate);
		citySpinner = (DRSpinner)view.findViewById(R.id.registration_city_spinner);
		companySpinner = (DRSpinner)view.findViewById(R.id.registration_company_spinner);
		brandSpinner = (DRSpinner)view.findViewById(R.id.registration_brand_spinner);
		modelSpinner = (DRSpinner)view.findViewById(R.id.registration_model_spinner);
		typeSpinner = (DRSpinner)view.findViewById(R.id.registration_type_spinner);
		
		// The company spinner is shown only for the RENNEREN company, and validateInfo checks it
		// under the same condition, so the two must change together.
		companySpinner.setVisibility(AppDefines.company.equals(AppDefines.Company.RENNEREN) ? View.VISIBLE : View.GONE);
		
		// The view itself receives edits through afterTextChanged(Editable, EditText), which
		// clears the field's side drawables.
		plateEditText.setDrTextWatcher(this);
		
		citySpinner.setOnClickListener(this);
		
		// Plates are limited to 6 characters from the allowed set
		plateEditText.addTextChangedListener(new TextWatcher() {

			private String characterSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// setText below fires this watcher again with the corrected text, so each pass
				// removes one disallowed character.
				String string = s.toString();
				
				// Over-length text loses its last character, not the one at the cursor: typing a
				// seventh character after "ABC123" gives "ABC1234", which becomes "ABC123" again.
				// The re-fired pass with 6 characters then goes on to the character check below.
				if(string.length() > 6){
					string = string.substring(0, string.length() - 1);
					plateEditText.setText(string);
					// Selection failures are printed and ignored, so the corrected text still
					// stands.
					try{
						plateEditText.setSelection(string.length());
					}catch(Exception e){
						e.printStackTrace();
					}
				}else if(string.length() > 0){
					// Lowercase letters, spaces and symbols are not in characterSet, so they are
					// rejected.
					// The cursor may be anywhere, so the first disallowed character is taken, or
					// else the last one.
					String lastString = string.substring(string.length() - 1);
					for(char c : string.toCharArray())
						if(characterSet.indexOf(c) < 0){ lastString = String.valueOf(c); break; }
					// This is false only when the loop found a disallowed character, since
					// otherwise lastString is the final character, which the loop already
					// accepted.
					boolean valid = characterSet.contains(lastString);
					
					if(valid == false){
						// replace removes every copy of the chosen character, not just one:
						// "AB-C-1" picks '-' and becomes "ABC1", and the re-fired pass finds
						// nothing more to remove.
						string = string.replace(lastString, "");
						plateEditText.setText(string);
						try{
							plateEditText.setSelection(string.length());
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				
				
			}
		});
	}

	/**
	 * Every check runs with no early exit, so each field's own validateInfo is called even after
	 * an earlier one fails. The method returns true only if all fields pass and the trimmed plate
	 * is exactly 6 characters. Only one alert is shown: the incomplete-data one when any field
	 * fails, otherwise the plate-length one.
	 */
	public boolean validateInfo(){
		boolean valid = true;
		
		if(plateEditText.validateInfo() == false){
			valid = false;
		}
		
		if(citySpinner.validateInfo() == false){
			valid = false;
		}
		
		if(AppDefines.company.equals(AppDefines.Company.RENNEREN) && companySpinner.validateInfo() == false){
			valid = false;
		}
		
		if(brandSpinner.validateInfo() == false){
			valid = false;
		}
		
		if(modelSpinner.validateInfo() == false){
			valid = false;
		}
		
		if(typeSpinner.validateInfo() == false){
			valid = false;
		}
		
		if(valid){
			// This is reached only when every field passed; a 5-character plate such as "ABC12"
			// fails here with a warning icon and an alert.
			if(plateEditText.getText().toString().trim().length() != 6){
				plateEditText.showWarningIcon();
				drActivity.uiManager.showAlert("Placa errónea","La placa debe contener 6 caracteres, verifica que la información ingresada sea correcta.");
				valid = false;
			}
		}else{
			drActivity.uiManager.showAlert("Información incompleta","Debes seleccionar todos los datos del taxi.");
		}
		
		return valid;
	}
	
	@Override
	public void onClick(View view) {
		// Only the back button id is acted on; any other id falls through to the empty default.
		switch (view.getId()) {
		case R.id.registration_back_button:
			registrationView.onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable editable, EditText editText) {
		// Drawables on all four sides of the edited field are removed as soon as its text changes.
		editText.setCompoundDrawables(null, null, null, null);
	}

	public List<String> getCities() {
		return cities;
	}
	
	/**
	 * A null list is ignored, leaving the previous adapter and list in place. A non-null one
	 * replaces the adapter with a new one using the form's item and drop-down layouts. The other
	 * list setters follow the same pattern.
	 */
	public void setCities(List<String> cities) {
		if(cities != null){
			citySpinner.spinner.setAdapter(new ArrayAdapter<String>(drActivity.getApplicationContext(), R.layout.form_spinner_item, cities));
			((ArrayAdapter<String>)citySpinner.spinner.getAdapter()).setDropDownViewResource(R.layout.form_spinner_dropdown_item);
			this.cities = cities;
		}
	}

	public List<String> getCompanies() {
		return companies;
	}

	public void setCompanies(List<String> companies) {
		if(companies != null){
			companySpinner.spinner.setAdapter(new ArrayAdapter<String>(drActivity.getApplicationContext(), R.layout.form_spinner_item, companies));
			((ArrayAdapter<String>)companySpinner.spinner.getAdapter()).setDropDownViewResource(R.layout.form_spinner_dropdown_item);
			this.companies = companies;
		}
	}

	public List<String> getBrands() {
		return brands;
	}

	public void setBrands(List<String> brands) {
		if(brands != null){
			brandSpinner.spinner.setAdapter(new ArrayAdapter<String>(drActivity.getApplicationContext(), R.layout.form_spinner_item, brands));
			((ArrayAdapter<String>)brandSpinner.spinner.getAdapter()).setDropDownViewResource(R.layout.form_spinner_dropdown_item);
			this.brands = brands;
		}
	}

	public List<String> getTypes() {
		return types;
	}

	public void setTypes(List<String> types) {
		if(types != null){
			typeSpinner.spinner.setAdapter(new ArrayAdapter<String>(drActivity.getApplicationContext(), R.layout.form_spinner_item, types));
			((ArrayAdapter<String>)typeSpinner.spinner.getAdapter()).setDropDownViewResource(R.layout.form_spinner_dropdown_item);
			this.types = types;
		}
	}

	public List<String> getModels() {
		return models;
	}

	public void setModels(List<String> models) {
		if(models != null){
			modelSpinner.spinner.setAdapter(new ArrayAdapter<String>(drActivity.getApplicationContext(), R.layout.form_spinner_item, models));
			((ArrayAdapter<String>)modelSpinner.spinner.getAdapter()).setDropDownViewResource(R.layout.form_spinner_dropdown_item);
			this.models = models;
		}
	}

	public DREditText getPlateEditText() {
		return plateEditText;
	}

	/**
	 * Only the field changes: validateInfo and getters then use the new widget, while the watchers
	 * attached in the constructor stay on the old one.
	 */
	public void setPlateEditText(DREditText plateEditText) {
		this.plateEditText = plateEditText;
	}

	public DRSpinner getCitySpinner() {
		return citySpinner;
	}

	public void setCitySpinner(DRSpinner citySpinner) {
		this.citySpinner = citySpinner;
	}

	public DRSpinner getCompanySpinner() {
		return companySpinner;
	}

	public void setCompanySpinner(DRSpinner companySpinner) {
		this.companySpinner = companySpinner;
	}

	public DRSpinner getBrandSpinner() {
		return brandSpinner;
	}

	public void setBrandSpinner(DRSpinner brandSpinner) {
		this.brandSpinner = brandSpinner;
	}

	public DRSpinner getModelSpinner() {
		return modelSpinner;
	}

	public void setModelSpinner(DRSpinner modelSpinner) {
		this.modelSpinner = modelSpinner;
	}

	public DRSpinner getTypeSpinner() {
		return typeSpinner;
	}

	public void setTypeSpinner(DRSpinner typeSpinner) {
		this.typeSpinner = typeSpinner;
	}
	
}
