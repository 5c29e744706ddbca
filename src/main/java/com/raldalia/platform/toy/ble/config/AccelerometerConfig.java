package com.raldalia.platform.toy.ble.config;

import java.util.Map;

public class AccelerometerConfig extends ControllerConfig {

    /**
     * "horizontal" and "vertical", each mapped to a signed axis such as "x" or "-z".
     */
    private Map<String, String> orientation;

    public Map<String, String> getOrientation() {
        return orientation;
    }
}
