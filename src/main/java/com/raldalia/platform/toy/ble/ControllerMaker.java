/*
 * Turns a JSON controller configuration into a controller. make parses the JsonObject with Gson
 * into the configuration class given at construction, then hands the result and the toy to the
 * subclass's makeController. Each subclass fixes the configuration and controller types, and the
 * controller class is only kept for subclasses to read through getControllerClass.
 */
package com.raldalia.platform.toy.ble;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.ControllerConfig;
import com.raldalia.platform.toy.controller.ToyController;

public abstract class ControllerMaker<TConfig extends ControllerConfig, TController extends ToyController> {

    private Class<TConfig> mConfigurationClass;
    private Class<TController> mControllerClass;
    private Gson mGson;

    public ControllerMaker(Class<TConfig> configurationClass, Class<TController> controllerClass) {
        this.mConfigurationClass = configurationClass;
        this.mControllerClass = controllerClass;

        mGson = new Gson();
    }

    protected Class<TConfig> getConfigurationClass() {
        return this.mConfigurationClass;
    }

    protected Class<TController> getControllerClass() {
        return this.mControllerClass;
    }

    public TController make(JsonObject configuration, RaldaliaToy toy) {
        // Gson maps fields by name by default, so the JSON keys must match the configuration
        // class's field names.
        ControllerConfig config = mGson.fromJson(configuration, this.mConfigurationClass);
        return makeController(config, toy);
    }

    protected abstract TController makeController(ControllerConfig config, RaldaliaToy toy);
}
