package com.renneren.entity;

import com.renneren.util.JSONSerializer;

/**
 * Base of the app's entities: their text form is their JSON (see JSONSerializer), which is what
 * intent extras, push payloads and request bodies carry.
 */
public abstract class Entity {

    /**
     * Marks the enums that can drive the activity's status (Driver.Status).
     */
    public interface EnumInterface {
    }

    @Override
    public String toString() {
        return JSONSerializer.toJSONString(this);
    }
}
