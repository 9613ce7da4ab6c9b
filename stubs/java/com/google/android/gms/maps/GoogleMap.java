// Stand-in for the Google Maps Android API (Google Play services is not available here): it keeps
// state and draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map shown in a view. It keeps its markers, camera, padding and the listeners it calls (lines and
 * the my-location layer are not drawn, so nothing of them is kept). Camera moves
 * take effect at once: the camera-change listener hears of each, and an animation's callback
 * finishes at once. The screen mapping is linear around the camera target, which sits at the centre
 * of the area inside the padding; at zoom z the world is 256 dp * 2^z wide.
 */
public final class GoogleMap {

    private static final float TILE_SIZE_DP = 256;
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** Returning false lets the map centre the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveTo(update.position.apply(this));
        if (callback != null)
            callback.onFinish();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera.target,
                paddingLeft + (view.getWidth() - paddingLeft - paddingRight) / 2f,
                paddingTop + (view.getHeight() - paddingTop - paddingBottom) / 2f,
                pixelsPerDegree(camera.zoom));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    /** The camera that shows bounds, padding pixels inside each edge of a width x height area. */
    CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double pixelsPerDegree = Math.min(
                Math.max(1, width - 2 * padding) / (bounds.northeast.longitude - bounds.southwest.longitude),
                Math.max(1, height - 2 * padding) / (bounds.northeast.latitude - bounds.southwest.latitude));
        double zoom = Math.log(pixelsPerDegree * 360 / (TILE_SIZE_DP * density())) / Math.log(2);
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraPosition(center, (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0, 0);
    }

    /** fit in the view's area inside the map's padding. */
    CameraPosition fit(LatLngBounds bounds, int padding) {
        return fit(bounds, view.getWidth() - paddingLeft - paddingRight, view.getHeight() - paddingTop - paddingBottom, padding);
    }

    /** Pans the camera as a finger moving (dx, dy) pixels drags the map. */
    void drag(float dx, float dy) {
        float pixelsPerDegree = pixelsPerDegree(camera.zoom);
        moveTo(new CameraPosition(new LatLng(camera.target.latitude + dy / pixelsPerDegree, camera.target.longitude - dx / pixelsPerDegree),
                camera.zoom, camera.tilt, camera.bearing));
    }

    /** A tap at (x, y): on the topmost marker there, else on the map. */
    void click(int x, int y) {
        Projection projection = getProjection();
        List<Marker> shown = new ArrayList<>(markers);
        for (int i = shown.size() - 1; i >= 0; i--) {
            Marker marker = shown.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (marker.isHit(point.x, point.y, x, y)) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker))
                    moveTo(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing));
                return;
            }
        }
        if (onMapClickListener != null)
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
    }

    private void moveTo(CameraPosition position) {
        camera = position;
        if (onCameraChangeListener != null)
            onCameraChangeListener.onCameraChange(position);
    }

    private float pixelsPerDegree(float zoom) {
        return TILE_SIZE_DP * density() * (float) Math.pow(2, zoom) / 360;
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }
}
