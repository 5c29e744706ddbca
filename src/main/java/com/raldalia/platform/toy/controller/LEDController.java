/*
 * Abstract LED controller that can be built from a config object or from a raw map, both under the
 * type "led"; subclasses decide how a map of LED alias to brightness reaches the toy.
 */
package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.LEDConfig;

import java.util.Map;

public abstract class LEDController extends ToyController {

    public LEDController(LEDConfig config, RaldaliaToy toy) {
        super(config, toy, "led");
    }

    public LEDController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy, "led");
    }

    /**
     * @param newLedState LED alias to its brightness.
     */
    public abstract void setLedState(Map<String, Double> newLedState);
}
