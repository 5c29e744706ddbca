package com.raldalia.platform.toy.ble.config;

import java.util.Map;

public class RFIDConfig extends ControllerConfig {

    private String chip;
    private String protocol;
    private Map<String, Reader> readers;

    public String getChip() {
        return chip;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Reader name to its configuration.
     */
    public Map<String, Reader> getReaders() {
        return readers;
    }

    public static class Reader {

        /**
         * Pin type to the "port.pin" pad it sits on.
         */
        private Map<String, String> pins;

        public Map<String, String> getPins() {
            return pins;
        }
    }
}
