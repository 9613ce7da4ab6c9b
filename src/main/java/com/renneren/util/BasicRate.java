package com.renneren.util;

import java.util.Calendar;

/**
 * The fare of a basic service leg, in pesos: a charge per km and per minute, on the service's
 * first leg (the flag) the starting charge and, at night (20:00 to 05:00), a surcharge, and, for
 * quality (premium) service, the quality factor. Fares are rounded to the nearest 100 pesos.
 */
public class BasicRate {

    static final int STARTING_CHARGE = 3000;
    static final int PER_KILOMETER = 900;
    static final int PER_MINUTE = 200;
    static final int NIGHT_SURCHARGE = 2000;
    public static final double QUALITY_FACTOR = 1.133;

    private final int cost;

    /**
     * @param distance km
     * @param duration minutes
     * @param time     when the leg is driven, epoch ms
     * @param applyFlagCost whether the leg starts the service, and so carries its one-time charges
     */
    public BasicRate(float distance, int duration, long time, boolean applyFlagCost, boolean applyQualityFactor) {
        double value = (applyFlagCost ? STARTING_CHARGE : 0) + distance * PER_KILOMETER + duration * PER_MINUTE;
        if (applyQualityFactor) {
            value *= QUALITY_FACTOR;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (applyFlagCost && (hour >= 20 || hour < 5)) {
            value += NIGHT_SURCHARGE;
        }
        cost = round(value);
    }

    public int getCost() {
        return cost;
    }

    /**
     * value rounded to the nearest 100 pesos.
     */
    public static int round(double value) {
        return (int) Math.round(value / 100) * 100;
    }
}
