/*
 * Builds toy controllers from their JSON configuration. Subclasses register a ControllerMaker per
 * type string with addMaker, and makeToyController reads the config's "type" field, looks up the
 * matching maker and hands it the config and toy. Registering the same type twice keeps only the
 * last maker.
 */
package com.raldalia.platform.toy.ble;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ToyControllerFactory;
import com.raldalia.platform.toy.controller.ToyController;

import java.util.HashMap;
import java.util.Map;

public abstract class ToyControllerFactoryImpl implements ToyControllerFactory {

    /**
     * Type string to maker; protected so subclasses can register makers directly.
     */
    protected Map<String, ControllerMaker> mControllerMakers;

    protected ToyControllerFactoryImpl() {
        mControllerMakers = new HashMap<>();
    }

    protected void addMaker(String controllerType, ControllerMaker maker) {
        mControllerMakers.put(controllerType, maker);
    }

    @Override
    public ToyController makeToyController(JsonObject jsonControllerConfig, RaldaliaToy toy) {
        String controllerType;
        JsonElement jsonControllerType = jsonControllerConfig.get("type");
        // A missing "type" throws IllegalArgumentException, while a type with no maker throws
        // RaldaliaToyException.
        if (jsonControllerType == null) {
            throw new IllegalArgumentException("type is missing from controller configuration " + jsonControllerConfig);
        } else {
            controllerType = jsonControllerType.getAsString();
        }

        // The type is matched exactly as written in the config.
        ControllerMaker maker = mControllerMakers.get(controllerType);
        if (maker == null)
            throw new RaldaliaToyException("Could not find toy controller of type " + controllerType);
        return maker.make(jsonControllerConfig, toy);
    }
}
