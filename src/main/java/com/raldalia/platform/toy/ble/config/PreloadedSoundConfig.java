package com.raldalia.platform.toy.ble.config;

import java.util.Map;

public class PreloadedSoundConfig extends ControllerConfig {

    /**
     * Sound name to the "port.pin" pad that plays it.
     */
    private Map<String, String> sounds;

    public Map<String, String> getSounds() {
        return sounds;
    }
}
