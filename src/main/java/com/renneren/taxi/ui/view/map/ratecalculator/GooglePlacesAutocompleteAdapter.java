package com.renneren.taxi.ui.view.map.ratecalculator;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.renneren.ui.DRActivity;
import com.renneren.ui.view.manager.LocationManager;

import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Places suggested by the autocomplete service for what is typed in the address field.
 */
public class GooglePlacesAutocompleteAdapter extends ArrayAdapter<Place> {

    private final Filter filter = new Filter() {
        /** Runs on the filter's own thread, so the service is asked synchronously. */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null) {
                List<Place> places = new ArrayList<>();
                for (Object prediction : LocationManager.getPredictions(constraint.toString(), null))
                    places.add(new Place((String) ((JSONObject) prediction).get("description"), (String) ((JSONObject) prediction).get("place_id")));
                results.values = places;
                results.count = places.size();
            }
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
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
