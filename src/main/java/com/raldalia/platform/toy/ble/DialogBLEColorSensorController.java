/*
 * Drives a colour sensor on a Dialog board. The constructor turns the configuration's pin, chip,
 * exposure and gain strings into enum values, rejects an unknown chip, and only then draws a
 * component id. configBuilder packs those values into a byte array, sends it as a COLOR_SENSOR
 * configuration and ties this controller to the id. Each reading then arrives in onDataUpdated as
 * a map of red, green, blue and clear values and is passed to the listener.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ble.config.ColorSensorConfig;
import com.raldalia.platform.toy.controller.ColourSensorController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * The DialogBLEColorSensorController is a ColourSensorController implementation used with
 * Dialog boards driver.
 */
class DialogBLEColorSensorController extends ColourSensorController implements ConfigurationBuilder.DialogConfigurator, DialogDataReceiver {

    /**
     * Filled once in the constructor in the pin map's iteration order, which is also the order
     * configBuilder writes the pins in.
     */
    private ArrayList<DialogPinConfig> mPinConfigs = new ArrayList<>();
    private EColourSensorChips mChip;
    private EColourSensorExposure mExposure;
    private EColourSensorGain mGain;
    /**
     * Drawn last in the constructor, so a rejected chip does not advance the id provider.
     */
    private int mControllerNum;

    @Override
    public void onDataUpdated(int componentId, Object data) {
        // The map must hold Integer values under the keys red, green, blue and clear; each one is
        // cast to Integer.
        Map<String, Object> colourMap = (Map<String, Object>)data;
        mListener.onColourUpdated(this, (Integer)colourMap.get("red"), (Integer)colourMap.get("green"), (Integer)colourMap.get("blue"), (Integer)colourMap.get("clear"));
    }

    @Override
    public void configBuilder(ConfigurationBuilder configurationBuilder) {
        // Each pin is [PIN_TYPE marker, type, port, pin], then the chip, gain and exposure each
        // follow their marker; an unset gain or exposure is left out.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (DialogPinConfig pinConfig : mPinConfigs) {
            // Markers and values are written as enum ordinals, and ByteArrayOutputStream.write
            // keeps only the low eight bits, so each takes one byte.
            data.write(EColourSensorConfigTypes.COLOUR_SENSOR_CONFIG_PIN_TYPE.ordinal());
            configurationBuilder.appendPinConfig(pinConfig, data);
        }
        data.write(EColourSensorConfigTypes.COLOUR_SENSOR_CONFIG_CHIP_TYPE.ordinal());
        // Example: TCS3472 with gain "4", no exposure and no pins gives the bytes 1, 1, 2, 2,
        // which are the chip marker, chip ordinal, gain marker and gain ordinal.
        data.write(mChip.ordinal());
        if (mGain != null) {
            data.write(EColourSensorConfigTypes.COLOUR_SENSOR_CONFIG_GAIN.ordinal());
            data.write(mGain.ordinal());
        }
        if (mExposure != null) {
            data.write(EColourSensorConfigTypes.COLOUR_SENSOR_CONFIG_EXPOSURE.ordinal());
            data.write(mExposure.ordinal());
        }
        // The same component id serves as the configuration's number and as the id the controller
        // is assigned to.
        configurationBuilder.addConfiguration(new DialogConfiguration(DialogConfiguration.ControllerType.COLOR_SENSOR, mControllerNum, data.toByteArray()));
        configurationBuilder.assignToyController(this, mControllerNum);
    }

    /**
     * The ordinals of all four enums go onto the wire, so reordering or inserting constants
     * changes the bytes the board receives.
     */
    private enum EColourSensorConfigTypes {COLOUR_SENSOR_CONFIG_PIN_TYPE, COLOUR_SENSOR_CONFIG_CHIP_TYPE, COLOUR_SENSOR_CONFIG_GAIN, COLOUR_SENSOR_CONFIG_EXPOSURE}

    private enum EColourSensorChips {COLOUR_SENSOR_NONE, COLOUR_SENSOR_TCS3472}

    private enum EColourSensorExposure {
        COLOUR_SENSOR_EXPOSURE_DEFAULT,
        COLOUR_SENSOR_EXPOSURE_2_4MS,
        COLOUR_SENSOR_EXPOSURE_24MS,
        COLOUR_SENSOR_EXPOSURE_50MS,
        COLOUR_SENSOR_EXPOSURE_101MS,
        COLOUR_SENSOR_EXPOSURE_154MS,
        COLOUR_SENSOR_EXPOSURE_700MS
    }

    private enum EColourSensorGain {
        COLOUR_SENSOR_GAIN_DEFAULT,
        COLOUR_SENSOR_GAIN_1X,
        COLOUR_SENSOR_GAIN_4X,
        COLOUR_SENSOR_GAIN_16X,
        COLOUR_SENSOR_GAIN_60X
    }

    public DialogBLEColorSensorController(ColorSensorConfig config, RaldaliaToy toy, DialogBLEComponentIdProvider componentIdProvider) {
        super(config, toy);

        // get pin configurations from configuration and create DialogPinConfig items from
        // pin configurations
        Map<String, String> pinConfiguration = config.getPins();
        for (String portAlias : pinConfiguration.keySet()) {
            String pad = pinConfiguration.get(portAlias);
            DialogPinConfig pinConfig = new DialogPinConfig(pad, portAlias);
            mPinConfigs.add(pinConfig);
        }

        // get chip type from configuration
        String chip = config.getChip();
        mChip = getChipFromString(chip);
        // getChipFromString never returns null, so this check alone rejects a missing or unknown
        // chip.
        if (mChip == EColourSensorChips.COLOUR_SENSOR_NONE) {
            throw new RaldaliaToyException("Unrecognized or invalid colour sensor chip type");
        }

        // get exposure configuration
        String exposure = config.getExposure();
        // Exposure and gain may end up null, and configBuilder then leaves out their entries.
        mExposure = getExposureFromString(exposure);

        // get gain configuration
        String gain = config.getGain();
        mGain = getGainFromString(gain);

        // get component id from provider
        mControllerNum = componentIdProvider.getNextComponentId();
    }

    private static EColourSensorChips getChipFromString(String strChip) {
        EColourSensorChips chip;
        // A null name is switched on as an empty string, because switching on a null String throws
        // NullPointerException; it then falls to the default.
        switch (strChip == null ? "" : strChip) {
            case "TCS3472":
                chip = EColourSensorChips.COLOUR_SENSOR_TCS3472;
                break;
            default:
                chip = EColourSensorChips.COLOUR_SENSOR_NONE;
                break;
        }
        return chip;
    }

    private static EColourSensorExposure getExposureFromString(String strExposure) {
        EColourSensorExposure exposure = null;
        if (strExposure != null && strExposure != "") {
            // A string with no matching case, such as "10ms", leaves the exposure null.
            switch (strExposure) {
                case "default":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_DEFAULT;
                    break;
                case "2.4ms":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_2_4MS;
                    break;
                case "24ms":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_24MS;
                    break;
                case "50ms":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_50MS;
                    break;
                case "101ms":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_101MS;
                    break;
                case "154ms":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_154MS;
                    break;
                case "700ms":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_700MS;
                    break;
            }
        }
        return exposure;
    }

    private static EColourSensorGain getGainFromString(String strGain) {
        EColourSensorGain gain = null;
        if (strGain != null && strGain != "") {
            // Matching is exact, so "4x" or " 4" leave the gain null.
            switch (strGain) {
                case "default":
                    gain = EColourSensorGain.COLOUR_SENSOR_GAIN_DEFAULT;
                    break;
                case "1":
                    // The digits name the gain factor. For example, "16" gives
                    // COLOUR_SENSOR_GAIN_16X, whose ordinal is 4.
                    gain = EColourSensorGain.COLOUR_SENSOR_GAIN_1X;
                    break;
                case "4":
                    gain = EColourSensorGain.COLOUR_SENSOR_GAIN_4X;
                    break;
                case "16":
                    gain = EColourSensorGain.COLOUR_SENSOR_GAIN_16X;
                    break;
                case "60":
                    gain = EColourSensorGain.COLOUR_SENSOR_GAIN_60X;
                    break;
            }
        }
        return gain;
    }
}
