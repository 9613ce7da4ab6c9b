package com.renneren.util;

import java.util.Calendar;

/**
 * The fare of a basic service leg, in pesos: a starting charge plus a charge per km and per
 * minute, a surcharge at night (20:00 to 05:00), and, for quality (premium) service, the quality
 * factor. Fares are rounded to the nearest 100 pesos.
 */
public class BasicRate {

    static final int STARTING_CHARGE = 3000;
    static final int PER_KILOMETER = 900;
    static final int PER_MINUTE = 200;
    static final int NIGHT_SURCHARGE = 2000;
    static final double QUALITY_FACTOR = 1.133;

    private final int cost;

    /**
     * @param distance km
     * @param duration minutes
     * @param time     when the leg is driven, epoch ms
     */
    public BasicRate(float distance, int duration, long time, boolean applyQualityFactor) {
        double value = STARTING_CHARGE + distance * PER_KILOMETER + duration * PER_MINUTE;
        if (applyQualityFactor) {
            value *= QUALITY_FACTOR;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= 20 || hour < 5) {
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
