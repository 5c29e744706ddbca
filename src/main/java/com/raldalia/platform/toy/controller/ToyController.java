package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.ControllerConfig;

import java.util.Map;

/**
 * A controller of one of a toy's inputs or outputs, known by its alias.
 */
public abstract class ToyController {

    protected String mAlias;
    private RaldaliaToy mToy;
    private String mControllerType;

    protected ToyController(ControllerConfig config, RaldaliaToy toy, String controllerType) {
        this(config.getAlias(), toy, controllerType);
    }

    /**
     * For configurations parsed into a map, with the alias under "alias".
     */
    protected ToyController(Map<String, Object> configuration, RaldaliaToy toy, String controllerType) {
        this((String) configuration.get("alias"), toy, controllerType);
    }

    private ToyController(String alias, RaldaliaToy toy, String controllerType) {
        mAlias = alias;
        mToy = toy;
        mControllerType = controllerType;
    }

    public String getAlias() {
        return mAlias;
    }

    public RaldaliaToy getToy() {
        return mToy;
    }

    /**
     * @return the controller's type as the configuration names it, such as "button" or "led".
     */
    public String getControllerType() {
        return mControllerType;
    }
}
