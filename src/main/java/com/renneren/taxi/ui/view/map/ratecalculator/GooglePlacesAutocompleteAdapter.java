/*
 * Adapter whose filter turns typed text into Place suggestions, shown in a one-line dropdown.
 */
package com.renneren.taxi.ui.view.map.ratecalculator;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.renneren.ui.DRActivity;
import com.renneren.ui.view.manager.LocationManager;

import java.util.List;

/**
 * Places suggested by the autocomplete service for what is typed in the address field.
 */
public class GooglePlacesAutocompleteAdapter extends ArrayAdapter<Place> {

    /**
     * Built once per adapter. The factory receives placeId first, but Place takes the description
     * first, so the arguments swap order here.
     */
    private final Filter filter = new LocationManager.PlacesFilter<Place>((placeId, description) -> new Place(description, placeId)) {
        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Clearing first drops the old suggestions; a null result leaves the list empty.
            clear();
            if (results.values != null)
                addAll((List<Place>) results.values);
        }
    };

    public GooglePlacesAutocompleteAdapter(DRActivity drActivity) {
        super(drActivity, android.R.layout.simple_dropdown_item_1line);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
