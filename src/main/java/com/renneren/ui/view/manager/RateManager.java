package com.renneren.ui.view.manager;

import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.util.BasicRate;

import java.util.List;

/**
 * The fare of a service made of routes: the basic fare of their whole distance and duration at the
 * given time, with the quality factor for a premium taxi, plus the door-to-door surcharge.
 */
public class RateManager {

    /** Pesos added to a door-to-door service. */
    private static final int DOOR_TO_DOOR_SURCHARGE = 700;

    private RateManager() {
    }

    /** time is in epoch milliseconds; distance comes out in km and duration in minutes, as the routes hold them. */
    public static Rate calculateRate(List<Route> routes, long time, boolean premium, boolean doorToDoor) {
        float distance = 0;
        int duration = 0;
        for (Route route : routes) {
            distance += route.getDistance();
            duration += route.getDuration();
        }
        int cost = new BasicRate(distance, duration, time, true, premium).getCost();
        if (doorToDoor)
            cost += DOOR_TO_DOOR_SURCHARGE;

        Rate rate = new Rate();
        rate.setCost(cost);
        rate.setDistance(distance);
        rate.setDuration(duration);
        return rate;
    }
}
