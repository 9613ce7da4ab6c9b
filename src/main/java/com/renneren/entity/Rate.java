package com.renneren.entity;

/**
 * The fare of a route: cost in pesos, distance in km, duration in minutes.
 */
public class Rate extends Entity {

    private int cost;
    private double distance;
    private int duration;

    public int getCost() { return cost; }
    public void setCost(int cost) { this.cost = cost; }
    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
}
