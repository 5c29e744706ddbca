/*
 * Colour sensor settings as Gson fills them from a controller's JSON: the pads of its pins, plus
 * the chip, exposure and gain, all kept as strings.
 */
package com.raldalia.platform.toy.ble.config;

import java.util.Map;

public class ColorSensorConfig extends ControllerConfig {

    /**
     * Pin type to the "port.pin" pad it sits on.
     */
    private Map<String, String> pins;
    private String chip;
    private String exposure;
    private String gain;

    public Map<String, String> getPins() {
        return pins;
    }

    public String getChip() {
        return chip;
    }

    public String getExposure() {
        return exposure;
    }

    public String getGain() {
        return gain;
    }
}
