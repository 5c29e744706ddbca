package com.raldalia.platform.toy.ble;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ToyControllerFactory;
import com.raldalia.platform.toy.controller.ToyController;

import java.util.HashMap;
import java.util.Map;

class BLEToyControllerFactory implements ToyControllerFactory {
    private static final String PROPERTY_TYPE = "type";

    private Map<String, Class<? extends ToyController>> mBLEToyControllers;

    // region Constructor
    public BLEToyControllerFactory() {
        mBLEToyControllers = new HashMap<>();
        // The keys must match the "type" value in each controller's configuration.
        mBLEToyControllers.put("button", BLEButtonController.class);
        mBLEToyControllers.put("accelerometer", BLEAccelerometerController.class);
        mBLEToyControllers.put("hotspot", BLEHotspotController.class);
        mBLEToyControllers.put("led", BLELEDController.class);
        mBLEToyControllers.put("piezo", BLEPiezoController.class);
    }
    // endregion

    /**
     * Parses the configuration into a map, where every number is a Double, and creates its
     * controller.
     */
    @Override
    public ToyController makeToyController(JsonObject controller, RaldaliaToy toy) {
        Map<String, Object> configuration = new Gson().fromJson(controller, new TypeToken<Map<String, Object>>() {}.getType());
        return makeToyController(configuration, toy);
    }

    /**
     * Creates a toy controller of the defined type in the controller object.
     *
     * @param controller The toy controller configuration as defined in Toy's configuration.
     */
    public ToyController makeToyController(Map<String, Object> controller, RaldaliaToy toy) {
        // An unknown type makes get return null. The resulting NullPointerException is wrapped
        // below, like any failure inside a controller constructor.
        String type = ConfigurationUtil.getString(controller, PROPERTY_TYPE);

        try {
            // Each registered class needs a public constructor taking exactly (Map, RaldaliaToy),
            // because getConstructor finds only public constructors.
            return mBLEToyControllers.get(type)
                    .getConstructor(Map.class, RaldaliaToy.class)
                    .newInstance(controller, toy);
        } catch (Exception e) {
            throw new RaldaliaToyException("Could not find toy controller of type " + type, e);
        }
    }
}
