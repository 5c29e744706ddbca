/*
 * Adapts the button controller to a BLE toy. It reads one port index from configuration, reports
 * that port with type 5 under the controller's alias, and forwards each integer state read from
 * the toy to onButtonStateUpdated.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.controller.ButtonController;

import java.util.HashMap;
import java.util.Map;

class BLEButtonController extends ButtonController
        implements
        BLEToyController, BLEToyController.DataUpdateListener {

    private int mPortIndex;

    public BLEButtonController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);

        // The index is read through ConfigurationUtil.getInt rather than by casting the Double
        // directly.
        mPortIndex = ConfigurationUtil.getInt(configuration, "portIndex");
    }

    @Override
    public void onDataUpdated(String portAlias, Object newData) {
        // newData must be a non-null Integer, or the cast and unboxing throw.
        int buttonState = (Integer) newData;
        onButtonStateUpdated(buttonState);
    }

    @Override
    public Map<String, Object> getPortConfig() {
        Map<String, Object> mainMap = new HashMap<>();
        Map<String, Object> portConfig = new HashMap<>();

        portConfig.put("PortConfigType", 5);
        portConfig.put("PortConfigIndex", mPortIndex);
        portConfig.put("PortConfigNotification", 0);
        mainMap.put(mAlias, portConfig);

        return mainMap;
    }
}
