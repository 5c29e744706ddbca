package com.raldalia.platform.toy.ble.config.dialog;

import com.raldalia.platform.toy.ble.config.AccelerometerConfig;

import java.util.Map;

public class DialogAccelerometerConfig extends AccelerometerConfig {

    private String chip;
    /**
     * Pin type to the "port.pin" pad it sits on.
     */
    private Map<String, String> pins;

    public String getChip() {
        return chip;
    }

    public Map<String, String> getPins() {
        return pins;
    }
}
