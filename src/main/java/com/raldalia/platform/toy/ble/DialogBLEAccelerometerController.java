/*
 * Drives an accelerometer on a Dialog board. The constructor draws a component id, checks the chip
 * name and builds the pin configs. configBuilder then registers the accelerometer under that id
 * and ties this controller to it, and readings arrive in onDataUpdated, which passes on x, y, z
 * and the timestamp.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.mw.communication.blemessaging.DialogAccelerometerMessage;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.dialog.DialogAccelerometerConfig;
import com.raldalia.platform.toy.controller.accelerometer.AccelerometerController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DialogBLEAccelerometerController extends AccelerometerController implements ConfigurationBuilder.DialogConfigurator,
        DialogDataReceiver {

    /**
     * Maps configuration chip names to Chip values. A null name maps to NONE, which the
     * constructor rejects just like a name that is not in the map.
     */
    private static final Map<String, Chip> sChipStringToChip = new HashMap<>();
    static {
        sChipStringToChip.put(null, Chip.NONE);
        sChipStringToChip.put("MMA8653FC", Chip.MMA8653FC);
    }

    private int mComponentId;
    private Chip mChip;
    private List<DialogPinConfig> mPinConfigs;


    /**
     * The id is drawn before the chip check, so a rejected configuration has already advanced the
     * provider's counter.
     */
    public DialogBLEAccelerometerController(DialogAccelerometerConfig config, RaldaliaToy toy, DialogBLEComponentIdProvider componentIdProvider) {
        super(config, toy);

        // get component id from provider
        mComponentId = componentIdProvider.getNextComponentId();

        // get the chip type from configuration string and validate it
        String chipStringFromConfiguration = config.getChip();
        mChip = sChipStringToChip.get(chipStringFromConfiguration);
        if (mChip == null || mChip == Chip.NONE) {
            throw new RuntimeException("UnknownAccelerometerChip: Unknown chip type for accelerometer config: " + config);
        }

        // create list of pin configurations from configuration object
        mPinConfigs = new ArrayList<>();
        // Each entry becomes one DialogPinConfig, with the key as the port type and the value as
        // the pad; pins are listed in the map's iteration order.
        Map<String, String> pinTypeToPinConfig = config.getPins();
        for (String portType : pinTypeToPinConfig.keySet()) {
            String pad = pinTypeToPinConfig.get(portType);
            DialogPinConfig pinConfig = new DialogPinConfig(pad, portType);
            mPinConfigs.add(pinConfig);
        }
    }

    @Override
    public void onDataUpdated(int componentId, Object data) {
        DialogAccelerometerMessage msg = (DialogAccelerometerMessage)data;
        onDataChanged(msg.getX(), msg.getY(), msg.getZ(), msg.getTimeStamp());
    }

    @Override
    public void configBuilder(ConfigurationBuilder configurationBuilder) {
        configurationBuilder.addAccelerometer(mComponentId, mPinConfigs, mChip);
        configurationBuilder.assignToyController(this, mComponentId);
    }

    /**
     * Each chip carries an explicit number through getType, so its value does not depend on
     * declaration order.
     */
    enum Chip {NONE(0), MMA8653FC(1);

        private final int mType;

        Chip(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }


    enum ConfigType {PIN(0), CHIP(1);

        private final int mType;

        ConfigType(int type) {
            mType = type;
        }

        public int getValue() {
            return mType;
        }

    }
}
