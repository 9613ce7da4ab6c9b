/*
 * Holds one chat line: the sender side is a From constant and creationTime is a long timestamp.
 */
package com.renneren.entity;

/**
 * A message of a service's chat between its driver and its client.
 */
public class ChatMessage extends Entity {

    /**
     * Written by constant name, so renaming DRIVER or CLIENT changes the text form.
     */
    public enum From {
        DRIVER, CLIENT
    }

    private int id;
    private int serviceId;
    private From from;
    private String message;
    private long creationTime;

    public int getId() { return id; }
    /**
     * serviceId has a setter but no getter; it is read only through the JSON text form.
     */
    public void setServiceId(int serviceId) { this.serviceId = serviceId; }
    public From getFrom() { return from; }
    public void setFrom(From from) { this.from = from; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public long getCreationTime() { return creationTime; }
    public void setCreationTime(long creationTime) { this.creationTime = creationTime; }
}
