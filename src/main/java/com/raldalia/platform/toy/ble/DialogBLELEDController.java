/*
 * Drives LEDs wired to a Dialog board's digital outputs. The constructor maps each LED alias to an
 * output pin, and configBuilder registers all of them as one digital output under one component id
 * with a starting value of 1. setLedState sends inverted values for the named LEDs.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.LEDConfig;
import com.raldalia.platform.toy.controller.LEDController;

import java.util.HashMap;
import java.util.Map;

class DialogBLELEDController extends LEDController implements ConfigurationBuilder.DialogConfigurator {

    /**
     * Used as the starting value for every LED pin.
     */
    private static final int DIALOG_LED_DIGITAL_OUT_OFF = 1;

    private int mComponentId;
    private DialogToy mDialogToy;
    private Map<String, DialogPinConfig> mLedAliasToPinConfig;

    public DialogBLELEDController(LEDConfig config, RaldaliaToy toy, DialogBLEComponentIdProvider componentIdProvider) {
        super(config, toy);

        // get component id from provider
        mComponentId = componentIdProvider.getNextComponentId();
        mDialogToy = (DialogToy)toy;

        // create mapping between led name to dialog pin config from configuration parameters
        mLedAliasToPinConfig = new HashMap<>();
        Map<String, String> leds = config.getLeds();
        for (String ledAlias : leds.keySet()) {
            String pad = leds.get(ledAlias);
            DialogPinConfig pinConfig = new DialogPinConfig(pad, "output");
            mLedAliasToPinConfig.put(ledAlias, pinConfig);
        }
    }

    @Override
    public void configBuilder(ConfigurationBuilder configurationBuilder) {
        // Unlike the input controllers, this controller is not assigned to its id here; it only
        // sends data.
        configurationBuilder.addDigitalOut(mComponentId, mLedAliasToPinConfig, DIALOG_LED_DIGITAL_OUT_OFF);
    }

    @Override
    public void setLedState(Map<String, Double> newLedState) {
        // Flipping bits to set leds on and off instead of turning off and on.
        Map<String, Integer> ledsStates = new HashMap<>();
        for (String ledAlias: newLedState.keySet()) {
            // intValue truncates the Double before it is flipped: 1.0 gives 0, 0.0 gives 1, and
            // 0.7 truncates to 0 and so gives 1.
            int flippedValue = flipValue(newLedState.get(ledAlias).intValue());
            ledsStates.put(ledAlias, flippedValue);
        }

        // send data to board
        mDialogToy.getCommunication().sendDigitalOutData(mComponentId, ledsStates);
    }

    private int flipValue(int value) {
        return 1 - value;
    }
}
