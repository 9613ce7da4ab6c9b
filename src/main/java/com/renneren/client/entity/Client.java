package com.renneren.client.entity;

import com.renneren.entity.Entity;

/**
 * The client of a service as the driver sees it: name, phone, photo URL and rating.
 */
public class Client extends Entity {

    private int id;
    private String name;
    private String phone;
    private String photo;
    private float rating;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getPhone() { return phone; }
    public String getPhoto() { return photo; }
    public float getRating() { return rating; }
}
