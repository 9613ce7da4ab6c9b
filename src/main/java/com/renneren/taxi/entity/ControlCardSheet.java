package com.renneren.taxi.entity;

import com.renneren.entity.Entity;

/**
 * A control card sheet, sent to the server as JSON. Nothing in the app fills one in yet.
 */
public class ControlCardSheet extends Entity {
}
