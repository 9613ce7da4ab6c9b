package com.renneren.entity;

/**
 * A person known to the platform; only its document types are used here.
 */
public class User extends Entity {

    public enum DocumentType {
        CC, CE, NIT
    }
}
