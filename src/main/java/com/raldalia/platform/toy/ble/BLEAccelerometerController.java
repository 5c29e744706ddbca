/*
 * Adapts the accelerometer controller to a BLE toy. The constructor takes the port index from the
 * parsed configuration, getPortConfig describes that single port under the controller's alias, and
 * onDataUpdated unpacks each reading map from the toy into a call to onDataChanged.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.controller.accelerometer.AccelerometerController;

import java.util.HashMap;
import java.util.Map;

class BLEAccelerometerController extends AccelerometerController
        implements BLEToyController, BLEToyController.DataUpdateListener {

    // region Data Members
    private int mPortIndex;
    // endregion Data Members

    // region Constructor
    public BLEAccelerometerController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);

        // Gson parses every JSON number as a Double, so portIndex arrives as a Double and is
        // truncated to an int; a missing key fails with a NullPointerException when unboxed.
        mPortIndex = ((Double) configuration.get("portIndex")).intValue();
    }
    // endregion


    // region DataUpdateListener implementation
    @Override
    @SuppressWarnings("unchecked")
    public void onDataUpdated(String portAlias, Object newData) {
        // newData must be a map holding the three axis values as Double and TimeStamp as Integer;
        // a missing key or another boxed type throws on the cast or unboxing.
        Map<String, Object> mapResult = (Map<String, Object>) newData;
        double newDataX = (Double) mapResult.get("AccelerometerDataX");
        double newDataY = (Double) mapResult.get("AccelerometerDataY");
        double newDataZ = (Double) mapResult.get("AccelerometerDataZ");
        int newTimeStamp = (Integer) mapResult.get("TimeStamp");
        onDataChanged(newDataX, newDataY, newDataZ, newTimeStamp);
    }
    // endregion

    // region BLEToyController Implementation
    /**
     * Get the BLEToyControllers port configuration.
     *
     * @return The configuration of the BLEToyController objects.
     */
    @Override
    public Map<String, Object> getPortConfig() {
        Map<String, Object> mainMap = new HashMap<>();
        Map<String, Object> portConfig = new HashMap<>();

        portConfig.put("PortConfigType", 7);
        portConfig.put("PortConfigIndex", mPortIndex);
        portConfig.put("PortConfigNotification", 0);
        // The result has exactly one entry, keyed by the controller's alias, with type 7 and
        // notification flag 0.
        mainMap.put(mAlias, portConfig);

        return mainMap;
    }
    // endregion
}
