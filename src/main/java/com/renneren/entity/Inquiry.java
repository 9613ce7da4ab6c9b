/*
 * Collects a rating's fields through setters only; nothing here reads them back except the JSON
 * text form from Entity.toString.
 */
package com.renneren.entity;

/**
 * The rating left after a service; of type CLIENT when the driver rates the client.
 */
public class Inquiry extends Entity {

    /**
     * CLIENT is the only constant, so any Inquiry whose type is set rates a client.
     */
    public enum Type {
        CLIENT
    }

    private Type type;
    private int serviceId;
    private float serviceRating;
    private String comments;
    private boolean badService;
    private boolean badRate;

    public void setType(Type type) { this.type = type; }
    public void setServiceId(int serviceId) { this.serviceId = serviceId; }
    public void setServiceRating(float serviceRating) { this.serviceRating = serviceRating; }
    public void setComments(String comments) { this.comments = comments; }
    public void setBadService(boolean badService) { this.badService = badService; }
    public void setBadRate(boolean badRate) { this.badRate = badRate; }
}
