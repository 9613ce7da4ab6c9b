/*
 * Hosts a MapView inside a DRView once location permission is granted, then offers camera
 * animation, marker creation and animated moves, and reports map gestures to a MapManagerListener.
 * Touches arrive from a TouchableWrapper and camera moves from the map; the two listeners share
 * flags so that onCameraPositionChanged fires at most once between touch-downs and is held back
 * while a finger is down. If permission is missing, init only asks for it and map stays null, so
 * getMap returns null and the marker methods would fail; destroy also nulls both references.
 */
package com.renneren.taxi.ui.view.onservice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.renneren.taxi.R;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapManager {

    /**
     * Gesture events for the hosting screen; onDraggingEnd's argument tells whether the camera
     * target differs from where the drag began.
     */
    public interface MapManagerListener {
        void onCameraPositionChanged(CameraPosition cameraPosition);
        void onDraggingStart();
        void onDragging();
        void onDraggingEnd(boolean moved);
    }

    private DRActivity drActivity;
    private DRView drView;
    private MapManagerListener mapManagerListener;

    private MapView googleMapView;
    private GoogleMap map;

    /**
     * cameraChanged: the camera moved since the last touch-down; touchDown: a finger is on the
     * map.
     */
    private boolean cameraChanged, touchDown;
    /**
     * cameraChangeNotified: onCameraPositionChanged already sent since the last touch-down;
     * draggingNotified: onDraggingStart sent for the current touch.
     */
    private boolean cameraChangeNotified, draggingNotified;
    /**
     * Camera target saved at the first drag of a touch, compared on release.
     */
    private LatLng lastCameraPositionLocation;

    public MapManager(DRActivity drActivity, DRView drView) {
        this.drActivity = drActivity;
        this.drView = drView;
        init();
    }

    /**
     * Bails out when neither fine nor coarse location is granted; otherwise the MapView gets the
     * activity's bundle in onCreate before its map is read, and onResume is forwarded last so the
     * view starts drawing.
     */
    private void init() {
        if (ActivityCompat.checkSelfPermission(drActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(drActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            drActivity.requestPermissions();
        } else {
            ((TouchableWrapper) drView.findViewById(R.id.map_view_touchable_wrapper)).setOnTouchListener(onTouchListener);
            googleMapView = (MapView) drView.findViewById(R.id.map_view);
            googleMapView.onCreate(drActivity.bundle);

            map = googleMapView.getMap();
            MapsInitializer.initialize(drActivity);
            map.setOnCameraChangeListener(onCameraChangeListener);

            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(true);

            googleMapView.onResume();
        }
    }

    public GoogleMap getMap() {
        return map;
    }

    public MapView getGoogleMapView() {
        return googleMapView;
    }

    /**
     * Animates over 300 ms; a null location does nothing and never runs completion. completion
     * runs only on finish, not on cancel, and an exception here, such as a null map, is printed
     * and completion is skipped.
     */
    public void setCameraPosition(LatLng location, float zoom, final Runnable completion) {
        if (location != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(location).zoom(zoom).build();
            try {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 300, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (completion != null) {
                            completion.run();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a marker when marker is null, otherwise updates and returns the one given; callers
     * keep the returned marker. A null position returns the argument unchanged, and title is only
     * applied on creation.
     */
    public Marker addMarker(LatLng position, Marker marker, String title, int icon, boolean animate) {
        if (position != null) {
            Bitmap iconBitmap = null;
            if (icon != 0) {
                iconBitmap = BitmapFactory.decodeResource(drActivity.getResources(), icon);
                // Width 36 dp and height 1.4 times that, e.g. at density 2: 72 px wide and (int)
                // 100.8 = 100 px high.
                int iconWidth = pxFromDp(drActivity, 36);
                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconWidth, (int) (iconWidth * 1.4), false);
            }
            if (marker == null) {
                MarkerOptions markerOptions = new MarkerOptions().position(position).title(title);
                if (iconBitmap != null) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                }
                marker = map.addMarker(markerOptions);
            } else {
                if (iconBitmap != null) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                }
                // A failed animation is only printed, unlike addTaxiMarker, which then jumps
                // straight to the position.
                if (animate) {
                    try {
                        animateMarker(marker, position, map, 300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    marker.setPosition(position);
                }
            }
        }
        return marker;
    }

    /**
     * Always adds a new square 30 dp marker; anchor (0.5, 0.7) puts the map point 70% down the
     * icon. A null position returns null.
     */
    public Marker addFavoriteMarker(LatLng position, String title, int icon) {
        Marker marker = null;
        if (position != null) {
            Bitmap iconBitmap = null;
            if (icon != 0) {
                iconBitmap = BitmapFactory.decodeResource(drActivity.getResources(), icon);
                int iconSize = pxFromDp(drActivity, 30);
                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, false);
            }
            MarkerOptions markerOptions = new MarkerOptions().position(position).anchor(0.5F, 0.7F).title(title);
            if (iconBitmap != null) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
            }

            marker = map.addMarker(markerOptions);
        }
        return marker;
    }

    /**
     * Like addMarker but with a 35 dp wide icon centred on the point and a 1000 ms move; if
     * animating throws, the marker jumps directly to position.
     */
    public Marker addTaxiMarker(LatLng position, Marker marker, int icon) {
        if (position != null) {
            Bitmap iconBitmap = null;
            if (icon != 0) {
                iconBitmap = BitmapFactory.decodeResource(drActivity.getResources(), icon);
                int iconWidth = pxFromDp(drActivity, 35);
                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconWidth, (int) (iconWidth * 1.4), false);
            }

            if (marker == null) {
                MarkerOptions markerOptions = new MarkerOptions().position(position).anchor(0.5F, 0.5F);
                if (iconBitmap != null) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                }

                marker = map.addMarker(markerOptions);
            } else {
                if (iconBitmap != null) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                }
                try {
                    animateMarker(marker, position, map, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    marker.setPosition(position);
                }
            }
        }
        return marker;
    }

    /**
     * The start point goes through a screen-pixel round trip, so animation begins from the
     * marker's position snapped to the projection. The Handler binds to the calling thread's
     * Looper, so this must run on a thread that has one, such as the UI thread.
     */
    public static void animateMarker(final Marker marker, final LatLng toPosition, GoogleMap map, final long duration) throws NullPointerException {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // LinearInterpolator returns its input, so t is elapsed over duration, e.g.
                    // 150 ms into a 300 ms move gives t = 0.5 and a point midway; t can exceed 1
                    // on the last frame.
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));

                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        // Snaps exactly to the target, undoing any overshoot from a t above 1.
                        marker.setPosition(toPosition);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public MapManagerListener getMapManagerListener() {
        return mapManagerListener;
    }

    public void setMapManagerListener(MapManagerListener mapManagerListener) {
        this.mapManagerListener = mapManagerListener;
    }

    private final GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Every change is recorded; while a finger is down the notification waits for
            // onTouchUp.
            cameraChanged = true;

            if (!touchDown && !cameraChangeNotified) {
                cameraChangeNotified = true;
                if (mapManagerListener != null) {
                    // Reports the map's current position rather than the callback's argument.
                    mapManagerListener.onCameraPositionChanged(map.getCameraPosition());
                }
            }
        }
    };

    private final TouchableWrapper.OnTouchListener onTouchListener = new TouchableWrapper.OnTouchListener() {
        @Override
        public void onDrag() {
            // Sent on every drag event, before the start check.
            if (mapManagerListener != null) {
                mapManagerListener.onDragging();
            }

            // Only the first drag of a touch saves the target and reports onDraggingStart.
            if (touchDown && !draggingNotified) {
                lastCameraPositionLocation = map.getCameraPosition().target;
                draggingNotified = true;

                if (mapManagerListener != null) {
                    mapManagerListener.onDraggingStart();
                }
            }
        }

        @Override
        public void onTouchDown() {
            drActivity.dismissKeyBoard();

            // Resets the per-gesture flags so a new touch can produce one drag start and one
            // camera notification.
            cameraChanged = false;
            touchDown = true;
            cameraChangeNotified = false;
            draggingNotified = false;
        }

        @Override
        public void onTouchUp() {
            if (mapManagerListener != null) {
                // A touch without a drag reports moved as false; a drag compares against the
                // target saved at its start.
                mapManagerListener.onDraggingEnd(draggingNotified && !map.getCameraPosition().target.equals(lastCameraPositionLocation));
            }

            // Clearing touchDown first lets later camera changes, such as fling motion, notify
            // directly. If the camera moved during the touch and nothing was sent yet, it is sent
            // now, e.g. press, drag, release gives onDraggingStart, onDraggingEnd, then one
            // onCameraPositionChanged.
            touchDown = false;
            if (cameraChanged && !cameraChangeNotified) {
                cameraChangeNotified = true;
                if (mapManagerListener != null) {
                    mapManagerListener.onCameraPositionChanged(map.getCameraPosition());
                }
            }
        }
    };

    public static int dpFromPx(final Context context, final int px) {
        // Truncates toward zero, e.g. 100 px at density 1.5 gives 66 dp.
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    public static int pxFromDp(final Context context, final int dp) {
        // Truncates toward zero, e.g. 35 dp at density 1.5 gives 52 px, not 52.5.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Only drops the references; afterwards getMap and getGoogleMapView return null.
     */
    public void destroy() {
        map = null;
        googleMapView = null;
    }
}
