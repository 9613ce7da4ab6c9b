/*
 * Lets a passenger choose a taxi destination, see the route's price, distance and duration, and
 * send the request. The destination can be set by panning the map under a fixed centre pin, by
 * tapping a map marker, or by picking a Google Places search result. Each of these moves a hidden
 * destination marker, sets the address text (from reverse geocoding, the marker title or the text
 * the user chose) and calls calculateRoute. calculateRoute stores a single origin-to-destination
 * Route in ServiceManager, RateManager prices it, and the totals are shown and decide whether
 * accept is visible. The flags showingFullRoute, fixingMarkerInMap and ignoreCameraChange are
 * shared by the map, click and back handlers to keep camera moves and overlay animations in step.
 */
package com.renneren.taxi.ui.view.request;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renneren.client.entity.Client;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.settings.Preferences;
import com.renneren.taxi.R;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.ui.view.onservice.MapManager;
import com.renneren.taxi.ui.view.onservice.OnServiceView;
import com.renneren.taxi.ui.view.status.StatusView;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.ui.view.manager.LocationManager;
import com.renneren.ui.view.manager.Place;
import com.renneren.ui.view.manager.RateManager;
import com.renneren.ui.view.manager.RouteManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class RequestView extends DRView {

	/**
	 * Holds the Service being built, its mutable route list, the taxi and the driver. The route
	 * list is cleared and refilled by calculateRoute and read when pricing and for the full-route
	 * bounds. It is set to null in unload.
	 */
	private ServiceManager serviceManager;

	// Managers
	private MapManager mapManager;
	private LocationManager locationManager;
	private RouteManager routeManager;

	// Views
	private View mapMarkerContainerView;
	private ImageView mapMarkerImageView;
	private ViewGroup addressContainerView;
	private ViewGroup destinationAddressContainerView;
	private AutoCompleteTextView destinationAddressEditText;
	private View serviceOptionsContainerView;
	private ImageView destinationAddressIconImageView;
	private ImageView destinationAddressClearImageView;
	private ProgressBar destinationAddressProgressBar;
	private ProgressBar serviceInfoProgressBar;
	private View visibleServiceOptionsContainerView;
	private View showFullRouteButtonContainerView;
	private View showFullRouteButton;
	private ImageView showFullRouteImageView;
	private TextView serviceTotalCostTextView;
	private TextView serviceTotalDistanceTextView;
	private TextView serviceTotalDurationTextView;
	private View acceptButton;
	private View backButton;

	// Map markers
	private Marker destinationMapMarker; // Destino
	/**
	 * Placed at the device location by updateService. calculateRoute uses its position as the
	 * route origin and needs it to be non-null.
	 */
	private Marker originMapMarker; // Usuario

	// Google Places adapter
	private LocationManager.GooglePlacesAutocompleteAdapter destinationGooglePlacesAutocompleteAdapter;
	
	// General variables
	private float destinationZoom = 16;
	/**
	 * The last destination point, set by updateService and by each handled camera move.
	 * locationDelegate returns it so Places searches know the current map point.
	 */
	private LatLng currentMapCameraPosition;
	/**
	 * True while the overlays are hidden so the user can position the pin. onBackPressed checks it
	 * to restore the overlays instead of leaving the screen.
	 */
	private boolean fixingMarkerInMap;
	/**
	 * True while the full-route overview is shown. Back and accept clicks, marker taps, dragging
	 * animations and camera-driven rerouting do nothing while it is set.
	 */
	private boolean showingFullRoute;
	/**
	 * Starts true so the first camera move (the initial positioning) does not reverse-geocode or
	 * reroute. It is cleared on the next camera change, or when a programmatic move that set it
	 * ends, so each time it is set it skips at most one change.
	 */
	private boolean ignoreCameraChange = true;

	public RequestView(DRActivity drActivity, ViewGroup view,
			Service request, Taxi taxi, Driver driver) {
		// The request must be non-null, because ServiceManager keeps it as the Service whose
		// destination, cost and options the rest of the view reads and writes.
		super(drActivity, view, R.layout.view_request);

		if (request == null) {
			throw new RuntimeException("service cannot be null");
		}

		drActivity.unlockOrientationMode();

		// Starts with an empty ArrayList because calculateRoute clears it and adds to it.
		serviceManager = new ServiceManager(drActivity, request, new ArrayList<Route>(), taxi, driver);

		// initView must come first: initEvents registers listeners on the map and on views that
		// initView creates and looks up.
		initView();
		initEvents();
		init();
	}

	// LifeCycle

	private void initView() {
		// The MapManager is built before RouteManager, which draws on its map.
		mapManager = new MapManager(drActivity, this);
		mapManager.setMapManagerListener(mapManagerListener);
		locationManager = new LocationManager(drActivity);
		routeManager = new RouteManager(drActivity, mapManager.getMap());

		mapMarkerContainerView = findViewById(R.id.map_marker_container);
		mapMarkerImageView = (ImageView) findViewById(R.id.map_marker_image_view);
		addressContainerView = (ViewGroup) findViewById(R.id.address_container);
		destinationAddressContainerView = (ViewGroup) findViewById(R.id.destination_address_container);
		destinationAddressEditText = (AutoCompleteTextView) findViewById(R.id.destination_address_edit_text);
		serviceOptionsContainerView = findViewById(R.id.service_options_container);
		destinationAddressIconImageView = (ImageView) findViewById(R.id.destination_address_icon_image_view);
		destinationAddressProgressBar = (ProgressBar) findViewById(R.id.destination_address_progress_bar);
		serviceInfoProgressBar = (ProgressBar) findViewById(R.id.service_info_progress_bar);
		visibleServiceOptionsContainerView = findViewById(R.id.visible_service_options_container);
		serviceTotalCostTextView = (TextView) findViewById(R.id.service_total_cost_text_view);
		serviceTotalDistanceTextView = (TextView) findViewById(R.id.service_total_distance_text_view);
		serviceTotalDurationTextView = (TextView) findViewById(R.id.service_total_duration_text_view);
		showFullRouteButtonContainerView = findViewById(R.id.show_full_route_button_container);
		showFullRouteButton = findViewById(R.id.show_full_route_button);
		showFullRouteImageView = (ImageView) findViewById(R.id.show_full_route_image_view);
		destinationAddressClearImageView = (ImageView) findViewById(R.id.destination_address_clear_button);
		acceptButton = findViewById(R.id.accept_button);
		backButton = findViewById(R.id.back_button);
		
		destinationAddressEditText.setEnabled(true);
	}

	private void initEvents() {
		destinationAddressContainerView.setOnClickListener(onClickListener);
		// The adapter is given the destination field and locationDelegate. Through the delegate it
		// gets the current map point and reports selections and search progress.
		destinationGooglePlacesAutocompleteAdapter = new LocationManager.GooglePlacesAutocompleteAdapter(drActivity, destinationAddressEditText, locationDelegate);
		destinationAddressEditText.setOnClickListener(onClickListener);
		destinationAddressEditText.addTextChangedListener(addressTextWatcher);
		showFullRouteButton.setOnClickListener(onClickListener);
		acceptButton.setOnClickListener(onClickListener);
		backButton.setOnClickListener(onClickListener);
		destinationAddressClearImageView.setOnClickListener(onClickListener);

		// With the provider off, only the settings dialog is shown. Otherwise the overlays are
		// hidden as for a drag. Returning false lets the map do its own my-location handling, and
		// any resulting camera change is handled in onCameraPositionChanged.
		mapManager.getMap().setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() {
				if (!DRActivity.location.isProviderEnabled()) {
					showGPSSettingsDialog();
				} else {
					onMapMarkerDragging(true);
				}
				return false;
			}
		});
		// A tap on the destination marker only recentres the map. A tap on any other titled marker
		// moves the destination to that marker, uses its title as the address text and reroutes.
		// ignoreCameraChange keeps the recentring from reverse-geocoding over that title. Markers
		// without a title, and any tap in full-route mode, do nothing. Returning true consumes the
		// tap.
		mapManager.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {
				if (!showingFullRoute && marker.getTitle() != null) {
					ignoreCameraChange = true;
					if (marker.getTitle().equals("destinationMapMarker")) {
						mapManager.setCameraPosition(marker.getPosition(), 16,
								null);
					} else {
						// Ubicar el marker destino en la dirección de la marker seleccionado.
						mapManager.setCameraPosition(marker.getPosition(), 16,
								null);
						destinationMapMarker = mapManager.addMarker(
								marker.getPosition(), destinationMapMarker,
								"destinationMapMarker", R.drawable.punterodestino,
								false);
						destinationAddressEditText.setText(marker.getTitle());
						destinationAddressEditText.setSelection(destinationAddressEditText.getText().length());
						calculateRoute();
					}
				}

				return true;
			}
		});
		destinationAddressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a lookup. Returning false leaves the
                // event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	findAddress();
                }
                return false;
            }
        });
	}
	
	@Override
	protected void viewDidLoad() {
		// Runs once the layout is measured, so the container heights below are real sizes.
		super.viewDidLoad();

		// Ensure GPS service is activated. Otherwise, show alert.
		if (!DRActivity.location.isProviderEnabled()) {
			showGPSSettingsDialog();
			destinationZoom = 1;
		}
		
		// Padding the map and the pin container by the same top and bottom overlay heights keeps
		// the camera target under the centre pin. The pan-to-destination logic depends on this.
		mapManager.getMap().setPadding(0, addressContainerView.getHeight(), 0, visibleServiceOptionsContainerView.getHeight());
		mapMarkerContainerView.setPadding(0, addressContainerView.getHeight(), 0, visibleServiceOptionsContainerView.getHeight());

		if (DRActivity.location != null) {
			DRActivity.location.setLocationListener(locationListener);
			
			// Set up the initial camera position on the current location
			LatLng currentLocation = DRActivity.location.getCurrentLocation();
			// A zero latitude or longitude is treated as no fix, so the camera is left where it
			// is.
			if (currentLocation != null 
					&& currentLocation.latitude != 0 
					&& currentLocation.longitude != 0) {
				mapManager.setCameraPosition(currentLocation,
						destinationZoom, null);
			}
		}
		
		// Places the origin and destination markers and starts the first route. The initial camera
		// move is skipped by ignoreCameraChange.
		updateService();

		drActivity.uiManager.unlockScreen();
	}
	
	private void init() {
		// With SOFT_INPUT_ADJUST_NOTHING the layout is neither resized nor panned when the
		// keyboard opens, so the padding set in viewDidLoad stays matched to the views.
		drActivity.getWindow().setSoftInputMode(
        	    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	}

	// Unloading

	@Override
	public void unload() {
		super.unload();

		// A lookup that answers after this must not reach the watcher, which reads serviceManager.
		destinationAddressEditText.removeTextChangedListener(addressTextWatcher);
		// DRActivity.location is static and outlives this view, so the listener must be removed
		// here.
		if (DRActivity.location != null) {
			DRActivity.location.removeLocationListener(locationListener);
		}

		if (serviceManager != null) {
			serviceManager = null;
		}

		if (mapManager != null) {
			// mapManager and routeManager are destroyed and dropped. Callbacks that run later see
			// null managers, which onItemSelected checks for.
			mapManager.destroy();
			mapManager = null;
		}

		if (routeManager != null) {
			routeManager.destroy();
			routeManager = null;
		}

		if (locationManager != null) {
			locationManager = null;
		}
	}

	private void showGPSSettingsDialog() {
		// "Configuración" opens the system location settings. "Cancelar" only closes the alert.
		drActivity.uiManager.showAlert("GPS desactivado",
				"El servicio de localización está desactivado.",
				"Configuración", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						drActivity.startActivity(intent);
					}
				}, "Cancelar", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	}

	/**
	 * true hides the address bar, service options, back, accept and full-route controls so the
	 * user can place the pin. false brings them back. The call does nothing in full-route mode, so
	 * the overview layout is not changed by map gestures.
	 */
	private void onMapMarkerDragging(boolean dragging) {
		if (!showingFullRoute) {
			animateAddressContainerView(dragging);
			animateServiceOptionsView(dragging);
			animateBackButton(dragging);
			animateAcceptButton(dragging);
			animateServiceOptionsView(dragging);
			animateShowFullRouteButton(false, dragging);
			fixingMarkerInMap = dragging;
		}
	}

	// Listeners

	private MapManager.MapManagerListener mapManagerListener = new MapManager.MapManagerListener() {
		// A drag that starts hides the overlays.
		@Override
		public void onDraggingStart() {
			onMapMarkerDragging(true);
		}

		@Override
		public void onDragging() {
			destinationAddressEditText.dismissDropDown();
		}

		// Restores the overlays only for a drag that did not move the map. A moved drag ends in
		// onCameraPositionChanged instead.
		@Override
		public void onDraggingEnd(boolean moved) {
			// When moved is true, the controls are left in their current state.
			if (!moved) {
				onMapMarkerDragging(false);
			}
		}

		// Every camera change restores the overlays. A change flagged by ignoreCameraChange only
		// clears the flag. Outside full-route mode, the zoom is kept for later programmatic moves
		// and the camera target becomes the new destination.
		@Override
		public void onCameraPositionChanged(CameraPosition position) {
			onMapMarkerDragging(false);

			if (ignoreCameraChange) {
				ignoreCameraChange = false;
			} else if (!showingFullRoute) {
				destinationZoom = position.zoom;
				onLocationChanged(position);
			}
		}
	};

	/**
	 * Only onProviderEnabled acts: it restores zoom 16 in case viewDidLoad set zoom 1 for a
	 * missing provider.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			destinationZoom = 16;
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
		}
	};

	private LocationManager.GooglePlacesAutocompleteAdapter.GooglePlacesAdapterDelegate locationDelegate = new LocationManager.GooglePlacesAutocompleteAdapter.GooglePlacesAdapterDelegate() {
		@Override
		public LatLng getLocation() {
			return currentMapCameraPosition;
		}

		@Override
		public void onItemSelected(AutoCompleteTextView textView,
				Place place) {
			// No place means no usable search result. The keyboard closes, the overlays hide and a
			// toast asks the user to pan to the destination instead.
			if (place == null) {
				drActivity.dismissKeyBoard();
				onMapMarkerDragging(true);
				Toast.makeText(
						drActivity,
						"Mueve el mapa hasta el punto de destino",
						Toast.LENGTH_LONG).show();
			} else {
				// Only the destination field is handled. Other fields fall through to default and
				// are ignored.
				switch (textView.getId()) {
				case R.id.destination_address_edit_text:
					// A place found after the view was unloaded has no map to go to.
					if (place.getLocation() != null && mapManager != null) {
						mapManager.addMarker(
								place.getLocation(), destinationMapMarker,
								"destinationMapMarker", R.drawable.punterodestino,
								false);
						// The marker stays hidden because the centre pin shows the destination.
						// The marker is only shown in full-route mode.
						destinationMapMarker.setVisible(false);
						// The move is programmatic, so its camera change must not be taken as a user
						// pan. The flag is cleared when the move ends, in case no change was reported.
						ignoreCameraChange = true;
						mapManager.setCameraPosition(place.getLocation(),
								destinationZoom, new Runnable() {
									@Override
									public void run() {
										ignoreCameraChange = false;
									}
								});
						// The route is requested straight away and does not wait for the camera
						// move to finish.
						calculateRoute();
					}
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onProgressChanged(boolean finding,
				AutoCompleteTextView textView) {
			// Toggles the address spinner for the whole search.
			findingAddress(finding);
		}
	};

	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Back and accept are ignored during the full-route overview because their buttons are
			// faded out then.
			case R.id.back_button:
				if (!showingFullRoute) {
					onBackPressed();
				}
				break;
			case R.id.accept_button:
				if (!showingFullRoute) {
					// When the request call completes, the taxi's active service, routes and
					// client are fetched. Only a result of 1 switches to OnServiceView, marks the
					// taxi ON_SERVICE and saves it under the "taxi" preference key.
					serviceManager.request(new ApiCompletion.ServiceManagerSimpleCompletion() {

						@Override
						public void completion(int result) {
							// Mostrar vista de servicio
							ServiceApiManager.getInstance().taxiService(serviceManager.getTaxi().getId(), new ApiCompletion.ServiceManagerDriverServiceAllCompletion() {
								@Override
								public void completion(int result, Service service, List<Route> routes, Client client) {
									if (result == 1) {
										drActivity.showView(new OnServiceView(drActivity, DRActivity.view, service, routes, serviceManager.getTaxi(), serviceManager.getDriver(), client), false, false, null);
										serviceManager.getTaxi().setStatus(Taxi.Status.ON_SERVICE);
										
										Preferences.saveObject(drActivity, "taxi", serviceManager.getTaxi());
									}
								}	
							}, null);
						}
					});
				}
				break;
			case R.id.show_full_route_button:
                if (!showingFullRoute) {
                    // Entering the overview shows the destination marker, turns the button into a
                    // tinted close icon, hides the centre pin and moves the other controls out of
                    // the way.
                    showingFullRoute = true;
                    destinationMapMarker.setVisible(true);
                    showFullRouteImageView.setImageResource(android.R.drawable.ic_delete);
                    showFullRouteImageView.getDrawable().setColorFilter(drActivity.getResources().getColor(R.color.button_background_4), PorterDuff.Mode.SRC_ATOP);
                    mapMarkerImageView.setVisibility(View.INVISIBLE);
                    animateAddressContainerView(true);
                    animateServiceOptionsView(true);
                    animateBackButton(true);
                    animateAcceptButton(true);
                    // up without hide moves the button up and keeps it visible, so it stays on
                    // screen as the close control.
                    animateShowFullRouteButton(true, false);
                    
                    // The bounds cover each route origin and the destination. With the single
                    // route calculateRoute stores, that is the user's position and the
                    // destination.
                    LatLngBounds.Builder b = new LatLngBounds.Builder();
                    for (Route route : serviceManager.getRoutes()) {
                    	b.include(new LatLng(route.getOriginLatitude(), route.getOriginLongitude()));
                    }
                    b.include(destinationMapMarker.getPosition());
                    LatLngBounds bounds = b.build();

                    // Change the map camera to fit all the markers in the map
                    try {
                    // Fits the bounds inside the pin container's size with 16 px padding and
                    // animates over 300 ms. A failure is only logged, and the view stays in
                    // overview mode.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,
                    		mapMarkerContainerView.getWidth(),
                    		mapMarkerContainerView.getHeight(), 16);
                    mapManager.getMap().animateCamera(cu, 300, null);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                } else {
                    showingFullRoute = false;
                    showFullRouteImageView.setImageResource(R.drawable.rutas);
                    animateAddressContainerView(false);
                    animateServiceOptionsView(false);
                    animateBackButton(false);
                    animateAcceptButton(false);
                    animateShowFullRouteButton(false, false);
                    // The destination marker is hidden and the centre pin restored only after the
                    // camera arrives. This keeps the destination visible during the animation. The
                    // return move is no user pan, so its camera change is ignored.
                    ignoreCameraChange = true;
                    mapManager.setCameraPosition(destinationMapMarker.getPosition(), destinationZoom, new Runnable() {
						
						@Override
						public void run() {
							ignoreCameraChange = false;
							// Permitir modificar el marker de destino
	                        destinationMapMarker.setVisible(false);
	                        mapMarkerImageView.setVisibility(View.VISIBLE);
						}
					});
                }
				break;
			case R.id.destination_address_clear_button:
				// Setting empty text runs the address watcher, which clears the service address,
				// hides this button and hides accept.
				destinationAddressEditText.setText("");
				break;
			default:
				break;
			}
		}
	};

	private TextWatcher addressTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Runs for typed and programmatic edits alike. Reverse-geocoded or selected text becomes
		// the destination address that is sent with the request.
		@Override
		public void afterTextChanged(Editable s) {
			// Update service destination info
			serviceManager.getService().setDestinationAddress(destinationAddressEditText.getText().toString());
			// The clear button is shown only while there is text.
			destinationAddressClearImageView.setVisibility(destinationAddressEditText.getText() == null || destinationAddressEditText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
			checkServiceInfo();
		}
	};

	// Animations

	private void animateAddressContainerView(boolean up) {
		// Fades over 200 ms and slides over 300 ms. Going up moves the bar by its own height, so
		// it leaves the top edge; going down returns it to offset 0.
		if (up) {
			drActivity.uiManager.alpha(addressContainerView, 200, 0, null);
			drActivity.uiManager.translateY(addressContainerView, 300,
					-addressContainerView.getHeight(), null);
		} else {
			drActivity.uiManager.alpha(addressContainerView, 200, 1, null);
			drActivity.uiManager.translateY(addressContainerView, 300, 0, null);
		}
	}
	
	private void animateBackButton(boolean hide) {
		// hide fades to 0 and shows at 1. The view is not removed, so it keeps its space in the
		// layout.
		drActivity.uiManager.alpha(backButton, 200, hide ? 0 : 1, null);
	}
	
	private void animateAcceptButton(boolean hide) {
		drActivity.uiManager.alpha(acceptButton, 200, hide ? 0 : 1, null);
	}
	
	private void animateShowFullRouteButton(boolean up, boolean hide) {
		// hide only fades the button. up lifts it by twice the address bar height minus 20 px; for
		// example a 150 px bar gives -280 px. Otherwise the offset is 0.
		drActivity.uiManager.alpha(showFullRouteButtonContainerView, 200, hide ? 0 : 1, null);
		drActivity.uiManager.translateY(
				showFullRouteButtonContainerView,
				300,
				up ? -(addressContainerView.getHeight()) * 2 + 20 : 0,
				null);
	}
	
	private void animateServiceOptionsView(boolean hide) {
		// Hiding slides the panel down by its full height. Showing leaves it offset by its height
		// minus the visible part, so only that part shows; for example 400 px and 120 px give an
		// offset of 280 px with 120 px on screen.
		if (hide) {
			drActivity.uiManager.alpha(serviceOptionsContainerView, 200, 0,
					null);
			drActivity.uiManager.translateY(serviceOptionsContainerView, 300,
					serviceOptionsContainerView.getHeight(), null);
		} else {
			drActivity.uiManager.alpha(serviceOptionsContainerView, 200, 1,
					null);
			drActivity.uiManager.translateY(
					serviceOptionsContainerView,
					300,
					serviceOptionsContainerView.getHeight()
							- visibleServiceOptionsContainerView.getHeight(),
					null);
		}
	}

	// Address lookup

	private void findAddress() {
		// Enables the adapter, then re-sets the current text so the text-change listeners run
		// again with the adapter on. The cursor is then moved to the end.
		destinationGooglePlacesAutocompleteAdapter.setEnabled(true);
		destinationAddressEditText.setText(destinationAddressEditText.getText());
		destinationAddressEditText.setSelection(destinationAddressEditText.getText().length());
	}

	private void onLocationChanged(CameraPosition position) {
		// Called only for camera changes that were not ignored: the camera target becomes the
		// destination.
		currentMapCameraPosition = position.target;
		destinationMapMarker = mapManager.addMarker(position.target,
				destinationMapMarker, "destinationMapMarker",
				R.drawable.punterodestino, false);
		// Reverse geocoding is asynchronous. calculateRoute below starts without waiting for the
		// address.
		updateAddress(position.target, destinationAddressEditText);
		destinationMapMarker.setVisible(false);
		calculateRoute();
	}

	private void updateAddress(LatLng location, final AutoCompleteTextView editText) {
		// The spinner is turned off whether or not an address came back.
		findingAddress(true);
		locationManager.findAddress(location,
			new LocationManager.AddressCallback() {
				@Override
				public void addressFound(String address) {
					// A null address leaves the text unchanged.
					if (address != null) {
						// Setting the text runs the address watcher, which stores it as the
						// service's destination address.
						editText.setText(address);
						editText.setSelection(editText.getText().length());
					}
					findingAddress(false);
				}
		});
	}

	private void findingAddress(boolean finding) {
		// The address icon and the spinner swap places, so only one of them shows.
		destinationAddressIconImageView.setVisibility(finding ? View.GONE : View.VISIBLE);
		destinationAddressProgressBar.setVisibility(finding ? View.VISIBLE : View.GONE);
	}

	// Service management

	private void calculateRoute() {
		// Reset values
		serviceManager.setRate(null);
		// Clearing the rate and routes first, and showing "..." totals, hides accept until a new
		// route arrives. An unfinished or failed lookup therefore never leaves old totals on
		// screen.
		serviceManager.getRoutes().clear();
		updateServiceInfo(true);

		// Without both marker positions no route is requested, and the placeholders stay.
		if (originMapMarker != null && originMapMarker.getPosition() != null
				&& destinationMapMarker != null
				&& destinationMapMarker.getPosition() != null) {
			serviceInfoProgressBar.setVisibility(View.VISIBLE);
			// The list was just cleared, so the colour index is 0 and the even-index colour is
			// used.
			routeManager.calculateRoute(originMapMarker.getPosition(), destinationMapMarker.getPosition(), true, true, 
					getRouteColor(serviceManager.getRoutes().size()), 
					new RouteManager.RouteCompletion() {
						@Override
						public void onRoutesGenerated(com.renneren.location.Route r) {
							if (r != null) {
								Route route = new Route();
								route.setOriginAddress(r.getOriginAddress());
								route.setDestinationAddress(r.getDestinationAddress());
								route.setOriginLatitude(r.getOriginCoordinate().latitude);
								route.setOriginLongitude(r.getOriginCoordinate().longitude);
								route.setDestinationLatitude(r.getDestinationCoordinate().latitude);
								route.setDestinationLongitude(r.getDestinationCoordinate().longitude);
								// Distance stays in kilometres. Seconds are divided by 60 to store
								// minutes, so 600 s gives 10.
								route.setDistance((float) r.getTotalDistanceInKilometers());
								route.setDuration(r.getTotalDurationInSeconds() / 60);
								route.setSteps(r.getSteps());
								serviceManager.getRoutes().add(route);
								calculateRate(route);
							} else {
								// With no route the list stays empty, so calculateRate only hides
								// the spinner.
								calculateRate(null);
							}
						}
					});
		}
	}
	
	private int getRouteColor(int index) {
		// Even indices use button_background_3 and odd indices use button_background_2,
		// alternating colours between consecutive routes.
		return drActivity.getResources().getColor(index % 2 == 0 ? R.color.button_background_3 : R.color.button_background_2);
	}

	private void calculateRate(Route newRoute) {
    	if (serviceManager.getRoutes() != null && !serviceManager.getRoutes().isEmpty()) {
    		// The price depends on the routes, the server time, whether the taxi is premium and
    		// whether the service is door to door.
    		Rate rate = RateManager.calculateRate(serviceManager.getRoutes(), DRActivity.getServerTime(), serviceManager.getTaxi().isPremium(), serviceManager.getService().isDoorToDoor());

    		serviceManager.setRate(rate);
			// The totals are shown only after a rate is set. The spinner is hidden in every case.
			updateServiceInfo(false);
    	}
		serviceInfoProgressBar.setVisibility(View.INVISIBLE);
	}

	private void updateServiceInfo(boolean cleanValues) {
		// The accept check runs first, so the button state follows the route list before the texts
		// change.
		checkServiceInfo();
		if (cleanValues) {
			serviceTotalCostTextView.setText("...");
			serviceTotalDistanceTextView.setText("...");
			serviceTotalDurationTextView.setText("...");
		} else {
			// Cost uses the default locale's grouping, for example 12500 shown as "$12,500" in an
			// English locale. Distance keeps at most two decimals, so 3.456 shows "3.46 Km.".
			// Duration is stored in minutes and multiplied by 60 to give seconds.
			serviceTotalCostTextView.setText("$" + NumberFormat.getInstance().format(serviceManager.getService().getCost()));
			serviceTotalDistanceTextView.setText(new DecimalFormat("#.##").format(serviceManager.getService().getDistance()) + " Km.");
			serviceTotalDurationTextView.setText(com.renneren.location.Route.getDurationString(serviceManager.getService().getDuration() * 60));
		}
	}
	
	private void checkServiceInfo() {
    	// Accept is shown only when a destination marker has a position, a route to it is known
    	// (the request is sent with its steps) and the address text is non-empty.
    	if (destinationMapMarker == null || destinationMapMarker.getPosition() == null || serviceManager.getRoutes().isEmpty()) {
    		acceptButton.setVisibility(View.INVISIBLE);
    	} else {
    		acceptButton.setVisibility(destinationAddressEditText.getText().toString().isEmpty() ? View.INVISIBLE : View.VISIBLE);
    	}
	}

	public void updateService() {
		// The current device location becomes the origin. Without it, an alert offers a retry,
		// which calls this method again, or going back.
		LatLng originPosition = DRActivity.location.getCurrentLocation();
		if (originPosition == null) {
			drActivity.uiManager.showAlert(
					"Error", 
					"No ha sido posible obtener tu ubicación. Asegúrate de tener activado el servicio de localización GPS e inténtalo nuevamente.", 
					"Reintentar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateService();
						}
					}, "Cancelar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBackPressed();
						}
					});
		} else {
			// Both markers start at the current location, with the destination hidden under the
			// pin. The first route therefore goes from that point to itself until the user picks a
			// destination.
			originMapMarker = mapManager.addMarker(originPosition, originMapMarker, "originMapMarker", R.drawable.punterousuario, false);
			destinationMapMarker = mapManager.addMarker(originPosition, destinationMapMarker, "destinationMapMarker", R.drawable.punterodestino, false);
			destinationMapMarker.setVisible(false);
			currentMapCameraPosition = destinationMapMarker.getPosition();
			calculateRoute();
		}
	}

	// Callback
	
	@Override
	public boolean onBackPressed() {
		// Back undoes the most recent mode first: it closes the overview with the same code as the
		// button, then restores overlays after pin placement. Only when neither is active does it
		// lock the screen and switch to StatusView. It returns false on every path.
		if (showingFullRoute) {
			onClickListener.onClick(showFullRouteButton);
		} else if (fixingMarkerInMap) {
			onMapMarkerDragging(false);
		} else {
			drActivity.uiManager.lockScreen(true);
			drActivity.showView(new StatusView(drActivity, DRActivity.view), false, true, null);
		}
		
		return false;
	}
	
}
