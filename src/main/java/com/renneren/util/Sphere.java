package com.renneren.util;

/**
 * A sphere of a given radius (the Earth: 6371000 m), for distances between points given by
 * latitude and longitude in degrees.
 */
public class Sphere {

    private final double radius;

    public Sphere(double radius) {
        this.radius = radius;
    }

    /**
     * The great-circle distance between the two points, in the radius' unit (haversine formula).
     */
    public double getDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double phi1 = Math.toRadians(latitude1);
        double phi2 = Math.toRadians(latitude2);
        double sinDPhi = Math.sin((phi2 - phi1) / 2);
        double sinDLambda = Math.sin(Math.toRadians(longitude2 - longitude1) / 2);
        double a = sinDPhi * sinDPhi + Math.cos(phi1) * Math.cos(phi2) * sinDLambda * sinDLambda;
        return 2 * radius * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
