/*
 * Drives a BLE toy's LEDs. The constructor collects one port index per LED alias from the "leds"
 * configuration, getPortConfig reports each as a type-3 port, and setLedState passes the requested
 * state to the owning BLE toy's sendData. It implements no DataUpdateListener, so nothing read
 * from the toy is routed to it.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.controller.LEDController;

import java.util.HashMap;
import java.util.Map;

class BLELEDController extends LEDController implements BLEToyController {

    private Map<String, Integer> mPortIndex;
    private RaldaliaBLEToy mBleToy;

    public BLELEDController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);
        // This throws ClassCastException unless the toy is a RaldaliaBLEToy.
        mBleToy = (RaldaliaBLEToy) getToy();
        mPortIndex = new HashMap<>();

        // Each key of "leds" is a port alias and its value that port's index; an empty section
        // gives a controller with no ports.
        Map<String, Object> ledsConfiguration = ConfigurationUtil.getMap(configuration, "leds");

        for (String portAlias : ledsConfiguration.keySet()) {
            Integer portIndex = ConfigurationUtil.getInt(ledsConfiguration, portAlias);
            mPortIndex.put(portAlias, portIndex);
        }
    }

    /**
     * Get the BLEToyControllers port configuration.
     *
     * @return The configuration of the BLEToyController objects.
     */
    @Override
    public Map<String, Object> getPortConfig() {
        Map<String, Object> mainMap = new HashMap<>();

        for (String portAlias : mPortIndex.keySet()) {
            Map<String, Integer> portConfig = new HashMap<>();
            portConfig.put("PortConfigType", 3);
            portConfig.put("PortConfigIndex", mPortIndex.get(portAlias));
            // Unlike the button, piezo and accelerometer ports, which use 0, LED ports set the
            // notification flag to 1.
            portConfig.put("PortConfigNotification", 1);
            mainMap.put(portAlias, portConfig);
        }

        return mainMap;
    }

    @Override
    public void setLedState(Map<String, Double> newLedState) {
        // The copy widens the value type, since a Map of String to Double cannot be passed where a
        // Map of String to Object is needed; the keys are sent unchanged as given by the caller.
        Map<String, Object> dataToSend = new HashMap<>(newLedState);

        mBleToy.sendData(dataToSend);
    }
}
