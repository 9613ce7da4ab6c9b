package com.renneren.ui.view.manager;

import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.view.View;

import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;
import com.renneren.ui.DRActivity;
import com.renneren.util.JSONSerializer;
import com.google.android.gms.maps.model.LatLng;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Addresses and places from the geocoding and places web services.
 */
public class LocationManager {

    public interface AddressCallback {
        /** address is null when none was found. */
        void addressFound(String address);
    }

    /** How far from the given point suggestions are looked for, in metres. */
    private static final int AUTOCOMPLETE_RADIUS_M = 50000;

    /** The services need nothing from the activity. */
    public LocationManager(DRActivity drActivity) {
    }

    /** Looks up the address of location; callback hears on the main thread. */
    public void findAddress(LatLng location, final AddressCallback callback) {
        Communicator.sendGetRequest(AppDefines.GOOGLE_URL + "/maps/api/geocode/json?latlng=" + location.latitude + "," + location.longitude + "&key=",
                new Communicator.CommunicatorDelegate() {
                    @Override
                    public void handle(boolean success, String result) {
                        JSONObject reply = JSONSerializer.parseObject(result);
                        JSONArray results = reply == null ? null : (JSONArray) reply.get("results");
                        callback.addressFound(results == null || results.isEmpty() ? null : (String) ((JSONObject) results.get(0)).get("formatted_address"));
                    }
                });
    }

    /**
     * Suggests the places the autocomplete service predicts for what is typed; place makes one from
     * a place id and a description. It runs on the filter's own thread, so the service is asked
     * synchronously.
     */
    public abstract static class PlacesFilter<P> extends Filter {

        private final BiFunction<String, String, P> place;

        public PlacesFilter(BiFunction<String, String, P> place) {
            this.place = place;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            return performFiltering(constraint, null);
        }

        /** The places for constraint (none without a reply), around location when it is not null. */
        protected FilterResults performFiltering(CharSequence constraint, LatLng location) {
            FilterResults results = new FilterResults();
            if (constraint != null) {
                String url = AppDefines.GOOGLE_URL + "/maps/api/place/autocomplete/json?input=" + encode(constraint.toString())
                        + (location == null ? "" : "&location=" + location.latitude + "," + location.longitude + "&radius=" + AUTOCOMPLETE_RADIUS_M)
                        + "&key=";
                JSONObject reply = JSONSerializer.parseObject(Communicator.sendSyncGetRequest(url, ""));
                List<P> places = new ArrayList<>();
                if (reply != null && reply.get("predictions") instanceof JSONArray)
                    for (Object prediction : (JSONArray) reply.get("predictions"))
                        places.add(place.apply((String) ((JSONObject) prediction).get("place_id"), (String) ((JSONObject) prediction).get("description")));
                results.values = places;
                results.count = places.size();
            }
            return results;
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Suggests places for what is typed in a text view, and resolves the one picked to its location.
     * It attaches itself to the view. It looks nothing up until enabled, and goes back to disabled
     * once a search ends in a pick or in no suggestions.
     */
    public static class GooglePlacesAutocompleteAdapter extends ArrayAdapter<Place> {

        public interface GooglePlacesAdapterDelegate {
            /** Where suggestions should be around; may be null. */
            LatLng getLocation();

            /** place is null when the search found no usable place. */
            void onItemSelected(AutoCompleteTextView textView, Place place);

            void onProgressChanged(boolean finding, AutoCompleteTextView textView);
        }

        private final AutoCompleteTextView textView;
        private final GooglePlacesAdapterDelegate delegate;
        private volatile boolean enabled;

        private final Filter filter = new PlacesFilter<Place>(Place::new) {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return enabled && constraint != null ? performFiltering(constraint, delegate.getLocation()) : new FilterResults();
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.values != null) {
                    clear();
                    addAll((List<Place>) results.values);
                    if (results.count == 0) {
                        enabled = false;
                        delegate.onItemSelected(textView, null);
                    }
                }
            }
        };

        public GooglePlacesAutocompleteAdapter(DRActivity drActivity, AutoCompleteTextView textView, GooglePlacesAdapterDelegate delegate) {
            super(drActivity, android.R.layout.simple_dropdown_item_1line);
            this.textView = textView;
            this.delegate = delegate;
            textView.setAdapter(this);
            textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    select(getItem(position));
                }
            });
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /** Fetches the place's details for its location, then hands it to the delegate. */
        private void select(final Place place) {
            enabled = false;
            delegate.onProgressChanged(true, textView);
            Communicator.sendGetRequest(AppDefines.GOOGLE_URL + "/maps/api/place/details/json?placeid=" + encode(place.placeId) + "&key=",
                    new Communicator.CommunicatorDelegate() {
                        @Override
                        public void handle(boolean success, String result) {
                            JSONObject reply = JSONSerializer.parseObject(result);
                            JSONObject details = reply == null ? null : (JSONObject) reply.get("result");
                            if (details != null) {
                                JSONObject location = (JSONObject) ((JSONObject) details.get("geometry")).get("location");
                                place.location = new LatLng(((Number) location.get("lat")).doubleValue(), ((Number) location.get("lng")).doubleValue());
                            }
                            delegate.onProgressChanged(false, textView);
                            delegate.onItemSelected(textView, place.location == null ? null : place);
                        }
                    });
        }
    }
}
