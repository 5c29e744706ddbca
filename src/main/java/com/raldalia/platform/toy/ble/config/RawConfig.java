package com.raldalia.platform.toy.ble.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class RawConfig extends ControllerConfig {

    public enum AckType {
        @SerializedName("notification") NOTIFICATION,
        @SerializedName("indication") INDICATION
    }

    private String characteristic;
    private AckType ackType;
    private boolean appSpecific;
    private Integer controllerType;
    private List<Configuration> configuration;
    /**
     * Command name to the bytes it sends.
     */
    private Map<String, byte[]> commands;

    public String getCharacteristic() {
        return characteristic;
    }

    public AckType getAckType() {
        return ackType;
    }

    public boolean getAppSpecific() {
        return appSpecific;
    }

    /**
     * @return the board's controller type code, or null for a controller the board needs no
     * configuration for.
     */
    public Integer getControllerType() {
        return controllerType;
    }

    public List<Configuration> getConfiguration() {
        return configuration;
    }

    public Map<String, byte[]> getCommands() {
        return commands;
    }

    /**
     * One entry of the board configuration: a "pin" (pinType and its "port.pin" pad as value) or a
     * "uint8" (parameterType and its value).
     */
    public static class Configuration {

        private String type;
        private Integer parameterType;
        private String value;
        private Integer pinType;

        public String getType() {
            return type;
        }

        public Integer getParameterType() {
            return parameterType;
        }

        public String getValue() {
            return value;
        }

        public Integer getPinType() {
            return pinType;
        }
    }
}
