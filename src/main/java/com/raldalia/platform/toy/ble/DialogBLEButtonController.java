/*
 * Reads a push button wired to a Dialog board's digital input. The constructor draws a component
 * id and turns the configured pin and resistor into an input pin config. configBuilder registers
 * that digital input and ties this controller to its id, and onDataUpdated receives each input
 * value.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.mw.communication.blemessaging.DigitalInMessage;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.dialog.DialogButtonConfig;
import com.raldalia.platform.toy.controller.ButtonController;

import java.util.HashMap;
import java.util.Map;

class DialogBLEButtonController extends ButtonController implements DialogDataReceiver, ConfigurationBuilder.DialogConfigurator {

    private int mComponentId;
    private ConfigurationBuilder.DigitalInResistor mResistor;
    private DialogPinConfig mPinConfig;
    /**
     * True until the first reading arrives; it is set in the constructor and cleared only in
     * onDataUpdated.
     */
    private boolean mIsFirstUpdate;

    public DialogBLEButtonController(DialogButtonConfig config, RaldaliaToy toy, DialogBLEComponentIdProvider componentIdProvider) {
        super(config, toy);

        // get component id from provider
        mComponentId = componentIdProvider.getNextComponentId();

        // get the pull-up/pull-down resistor configuration
        String pad = config.getPin();
        mResistor = getResistorFromPinConfig(config.getResistor());

        // create pin configuration from configuration object
        mPinConfig = new DialogPinConfig(pad, "input");

        mIsFirstUpdate = true;
    }

    /**
     * Only "pullup" and "pulldown" select a resistor. Null, any other string or a different letter
     * case all yield NONE, so a misspelt value silently means no resistor.
     */
    private ConfigurationBuilder.DigitalInResistor getResistorFromPinConfig(String config) {
        Map<String, ConfigurationBuilder.DigitalInResistor> resistors = new HashMap<>();

        resistors.put("pullup", ConfigurationBuilder.DigitalInResistor.PULLUP);
        resistors.put("pulldown", ConfigurationBuilder.DigitalInResistor.PULLDOWN);
        resistors.put(null, ConfigurationBuilder.DigitalInResistor.NONE);

        return (resistors.get(config) == null) ?
                ConfigurationBuilder.DigitalInResistor.NONE :
                resistors.get(config);
    }

    @Override
    public void onDataUpdated(int componentId, Object data) {
        DigitalInMessage message = (DigitalInMessage)data;
        // The first reading goes to setButtonState and clears the flag; every later reading goes
        // to onButtonStateUpdated.
        if (!mIsFirstUpdate) {
            onButtonStateUpdated(message.getValue());
        } else {
            setButtonState(message.getValue());
            mIsFirstUpdate = false;
        }
    }

    @Override
    public void configBuilder(ConfigurationBuilder configurationBuilder) {
        configurationBuilder.addDigitalIn(mComponentId, mPinConfig, mResistor);
        configurationBuilder.assignToyController(this, mComponentId);
    }
}
