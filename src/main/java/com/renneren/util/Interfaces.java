package com.renneren.util;

import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;

/**
 * Callback types shared across the app.
 */
public class Interfaces {

    public interface TaskNoParamNoReturn {
        void run();
    }

    /**
     * The driver's status as the server gave it; connected is false when it could not be asked.
     */
    public interface DriverStatus {
        void onStatusUpdated(boolean connected, boolean locked, boolean disabled, Driver.Status status, float rating);
    }

    /**
     * The taxi's status as the server gave it; connected is false when it could not be asked.
     */
    public interface TaxiStatus {
        void onStatusUpdated(boolean connected, boolean locked, boolean disabled, Taxi.Status status, float rating, boolean entertainment);
    }
}
