/*
 * Holds a taxi's data as plain fields behind accessors and maps the vehicle labels of the
 * registration lists to VehicleType. id, companyId, serviceType, plus and premium have getters
 * only, so this class never assigns them.
 */
package com.renneren.taxi.entity;

import com.renneren.entity.Entity;
import com.renneren.entity.Service;

/**
 * A taxi a driver works with, identified by its plate.
 */
public class Taxi extends Entity {

    public enum Status {
        FREE, BUSY, ON_THE_WAY, ON_SERVICE, ON_INQUIRY
    }

    public enum VehicleType {
        SEDAN("Sedán"), CAMIONETA("Camioneta"), VAN("Van");

        /**
         * This private label is separate from Enum.name(): getName returns "Sedán", while
         * SEDAN.name() still returns "SEDAN".
         */
        private final String name;

        VehicleType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * The type labelled name (as the registration lists show it), or null.
         */
        public static VehicleType getByName(String name) {
            // Walks the constants in declaration order and returns the first whose label equals
            // name, ignoring case. A null name never matches, since equalsIgnoreCase(null) is
            // false, so it yields null.
            for (VehicleType type : values()) {
                // Only letter case is ignored, not accents: "sedán" gives SEDAN, but "SEDAN" gives
                // null because á and A differ.
                if (type.name.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    private int id;
    private String plate;
    private String brand;
    private int model;
    private int companyId;
    private VehicleType vehicleType;
    private Service.Type serviceType;
    /**
     * status and vehicleType start null until set, so a new Taxi has no FREE status by default.
     */
    private Status status;
    /**
     * rating has no range enforced here and reads 0 when it was never set.
     */
    private float rating;
    private boolean entertainment;
    private boolean plus;
    private boolean premium;
    private String operationCardUrl;
    private String propertyCardUrl;
    private String propertyCard2Url;

    public int getId() { return id; }
    public String getPlate() { return plate; }
    public void setPlate(String plate) { this.plate = plate; }
    public String getBrand() { return brand; }
    public void setBrand(String brand) { this.brand = brand; }
    public int getModel() { return model; }
    public void setModel(int model) { this.model = model; }
    public int getCompanyId() { return companyId; }
    public VehicleType getVehicleType() { return vehicleType; }
    public void setVehicleType(VehicleType vehicleType) { this.vehicleType = vehicleType; }
    public Service.Type getServiceType() { return serviceType; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public float getRating() { return rating; }
    public void setRating(float rating) { this.rating = rating; }
    public boolean isEntertainment() { return entertainment; }
    public void setEntertainment(boolean entertainment) { this.entertainment = entertainment; }
    public boolean isPlus() { return plus; }
    public boolean isPremium() { return premium; }
    public String getOperationCardUrl() { return operationCardUrl; }
    public void setOperationCardUrl(String operationCardUrl) { this.operationCardUrl = operationCardUrl; }
    public String getPropertyCardUrl() { return propertyCardUrl; }
    public void setPropertyCardUrl(String propertyCardUrl) { this.propertyCardUrl = propertyCardUrl; }
    public String getPropertyCard2Url() { return propertyCard2Url; }
    public void setPropertyCard2Url(String propertyCard2Url) { this.propertyCard2Url = propertyCard2Url; }
}
