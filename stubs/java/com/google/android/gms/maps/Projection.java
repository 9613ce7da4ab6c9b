// Stand-in for the Google Maps Android API (Google Play services is not available here): it keeps
// state and draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/** Maps points to screen pixels and back, linearly around the camera target at (centerX, centerY). */
public final class Projection {

    private final LatLng target;
    private final float centerX, centerY, pixelsPerDegree;

    Projection(LatLng target, float centerX, float centerY, float pixelsPerDegree) {
        this.target = target;
        this.centerX = centerX;
        this.centerY = centerY;
        this.pixelsPerDegree = pixelsPerDegree;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point(Math.round(centerX + (float) (location.longitude - target.longitude) * pixelsPerDegree),
                Math.round(centerY - (float) (location.latitude - target.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude + (centerY - point.y) / pixelsPerDegree,
                target.longitude + (point.x - centerX) / pixelsPerDegree);
    }
}
