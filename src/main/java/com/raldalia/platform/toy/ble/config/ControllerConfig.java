package com.raldalia.platform.toy.ble.config;

/**
 * The part of a controller's configuration that every controller has.
 */
public class ControllerConfig {

    private String alias;
    private String type;

    public String getAlias() {
        return alias;
    }

    public String getType() {
        return type;
    }

    public void validate() {
        if (alias == null) {
            throw new IllegalArgumentException("alias is missing from controller configuration of type " + type);
        }
    }
}
