package com.raldalia.platform.toy;

import com.google.gson.JsonObject;
import com.raldalia.platform.toy.controller.ToyController;

/**
 * This is called once per controller entry while RaldaliaToy is being constructed, and it receives
 * that partly built toy.
 */
public interface ToyControllerFactory {
    /**
     * Makes a toy controller given its JSON config.
     *
     * @param controllerConfiguration The controller configuration in JSON object
     * @param toy The toy object
     * @return The most generic ToyController object, client should cast it to the
     * right toy controller
     * @throws RaldaliaToyException if the controller type is not found
     */
    ToyController makeToyController(JsonObject controllerConfiguration, RaldaliaToy toy);
}
