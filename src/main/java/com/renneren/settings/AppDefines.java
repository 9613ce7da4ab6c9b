package com.renneren.settings;

import java.util.Locale;

/**
 * Build-wide settings: the servers' addresses, the company this build of the app belongs to, and
 * the links the app shares.
 */
public class AppDefines {

    /**
     * The backend's base URL, without a trailing slash.
     */
    public static final String SERVER_URL = System.getProperty("renneren.server.url", "http://127.0.0.1:8080");

    /**
     * Base URL of the Google web services (Places, Geocoding, Directions).
     */
    public static final String GOOGLE_URL = System.getProperty("renneren.google.url", SERVER_URL + "/google");

    /**
     * Page that follows a service's route; the service id is appended.
     */
    public static final String SERVICE_ROUTE_URL = SERVER_URL + "/route/";

    /**
     * The companies with their own app. RENNEREN is the platform's own, open to drivers of every
     * company (they pick theirs when registering).
     */
    public enum Company {
        RADIO_TAXI("Radio Taxi"), CITYTAXI("City Taxi"), TAXI_CUPOS("Taxi Cupos"), PROTURISMO("Proturismo"),
        TAXIS_A_LA_MANO("Taxis a la Mano"), CAR_TAXIS("Car Taxis"), ARROBA("Arroba"), TAXI_EJECUTIVO("Taxi Ejecutivo"),
        MEGA_TAXI_VIP("Mega Taxi VIP"), TAXI_CONTIGO("Taxi Contigo"), RENNEREN("Renneren");

        private final String companyName;

        Company(String companyName) {
            this.companyName = companyName;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getDriverAppName() {
            return companyName + " Conductor";
        }

        public String getUserAppName() {
            return companyName;
        }
    }

    public static Company company = Company.RENNEREN;

    /**
     * When set, a service requested by a client only has its code validated: it is finished at
     * once, and the company charges the fare by its own means.
     */
    public static boolean simpleRequest = false;

    public static String getDriverAppUrl(Company company) {
        return SERVER_URL + "/apps/driver/" + company.name().toLowerCase(Locale.ROOT);
    }

    public static String getDriverAppUrl() {
        return getDriverAppUrl(company);
    }

    public static String getUserAppUrl() {
        return SERVER_URL + "/apps/user/" + company.name().toLowerCase(Locale.ROOT);
    }
}
