/*
 * Holds one leg with its ends, metrics, cost and raw Directions steps behind plain getters and
 * setters. ServiceApiManager.driverRequest turns each leg into a JSONObject for its request body.
 */
package com.renneren.entity;

import org.json.simple.JSONArray;

/**
 * One leg of a service's route as the server keeps it: distance in km, duration in minutes, the
 * leg's cost and its Directions steps.
 */
public class Route extends Entity {

    private String originAddress;
    private double originLatitude;
    private double originLongitude;
    private String destinationAddress;
    private double destinationLatitude;
    private double destinationLongitude;
    /**
     * distance is a float here, while Service and Rate keep distance as a double, so values copied
     * between them are narrowed or widened.
     */
    private float distance;
    private int duration;
    private int cost;
    /**
     * The Directions step objects are kept as received in a raw JSONArray, not as typed entities;
     * driverRequest also sends steps as a separate member.
     */
    private JSONArray steps;
    private long creationTime;

    public String getOriginAddress() { return originAddress; }
    public void setOriginAddress(String originAddress) { this.originAddress = originAddress; }
    public double getOriginLatitude() { return originLatitude; }
    public void setOriginLatitude(double originLatitude) { this.originLatitude = originLatitude; }
    public double getOriginLongitude() { return originLongitude; }
    public void setOriginLongitude(double originLongitude) { this.originLongitude = originLongitude; }
    public String getDestinationAddress() { return destinationAddress; }
    public void setDestinationAddress(String destinationAddress) { this.destinationAddress = destinationAddress; }
    public double getDestinationLatitude() { return destinationLatitude; }
    public void setDestinationLatitude(double destinationLatitude) { this.destinationLatitude = destinationLatitude; }
    public double getDestinationLongitude() { return destinationLongitude; }
    public void setDestinationLongitude(double destinationLongitude) { this.destinationLongitude = destinationLongitude; }
    public float getDistance() { return distance; }
    public void setDistance(float distance) { this.distance = distance; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public int getCost() { return cost; }
    public void setCost(int cost) { this.cost = cost; }
    public JSONArray getSteps() { return steps; }
    /**
     * setSteps stores the given array itself, so later changes to that array show in this leg.
     */
    public void setSteps(JSONArray steps) { this.steps = steps; }
    public long getCreationTime() { return creationTime; }
    public void setCreationTime(long creationTime) { this.creationTime = creationTime; }
}
