package com.raldalia.platform.toy.ble.config;

import java.util.Map;

public class LEDConfig extends ControllerConfig {

    /**
     * LED alias to the "port.pin" pad it sits on.
     */
    private Map<String, String> leds;

    public Map<String, String> getLeds() {
        return leds;
    }
}
