/*
 * Adapts the piezo controller to a BLE toy. It reads one port index from configuration, reports
 * that port as type 4 under the controller's alias, and hands each integer read from the toy to
 * the base class's onUpdate.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.controller.PiezoController;

import java.util.HashMap;
import java.util.Map;

class BLEPiezoController extends PiezoController
        implements
        BLEToyController, BLEToyController.DataUpdateListener {
    private int mPortIndex;

    public BLEPiezoController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);
        mPortIndex = ConfigurationUtil.getInt(configuration, "portIndex");
    }

    @Override
    public Map<String, Object> getPortConfig() {
        Map<String, Object> mainMap = new HashMap<>();
        Map<String, Object> portConfig = new HashMap<>();

        portConfig.put("PortConfigType", 4);
        portConfig.put("PortConfigIndex", mPortIndex);
        portConfig.put("PortConfigNotification", 0);
        mainMap.put(mAlias, portConfig);

        return mainMap;
    }

    @Override
    public void onDataUpdated(String portAlias, Object newData) {
        // newData must be a non-null Integer, or the cast and unboxing throw.
        int dataResult = (Integer) newData;
        super.onUpdate(dataResult);
    }
}
