package com.renneren.taxi.ui.view.map.ratecalculator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

/**
 * The fare calculator's map area, placed in its layout as a view. Once inflated, the map is ready in
 * the static map, and every touch on the area goes to the drag listener. It is a view, not a
 * support Fragment, because the calculator builds its next screen while the current one is still
 * attached, and a second layout fragment with the same id would be refused.
 */
public class MapFragment extends FrameLayout {

    public interface OnDragListener {
        void onDrag(MotionEvent event);
    }

    /** The map of the area inflated last; the calculator clears it when it unloads. */
    public static GoogleMap map;
    private static OnDragListener onDragListener;

    public MapFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        MapView mapView = new MapView(context, null);
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mapView.onCreate(null);
        map = mapView.getMap();
        mapView.onResume();
    }

    public static void setOnDragListener(OnDragListener listener) {
        onDragListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (onDragListener != null)
            onDragListener.onDrag(event);
        return super.dispatchTouchEvent(event);
    }
}
