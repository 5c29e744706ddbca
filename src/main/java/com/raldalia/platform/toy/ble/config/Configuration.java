package com.raldalia.platform.toy.ble.config;

import com.google.gson.JsonArray;

/**
 * A toy's configuration as Gson parses it from its JSON.
 */
public class Configuration {

    private String version;
    private Integer toyTypeId;
    private JsonArray controllers;

    public String getVersion() {
        return version;
    }

    /**
     * @return the toy type id, or null when the configuration gives none.
     */
    public Integer getToyTypeId() {
        return toyTypeId;
    }

    /**
     * @return one JSON object per controller.
     */
    public JsonArray getControllers() {
        return controllers;
    }
}
