/*
 * Reads a piezo sensor on a Dialog board's analog input. The constructor draws a component id and
 * makes an analog pin config, and configBuilder registers that analog input and ties this
 * controller to the id. Each DialogAnalogInMessage then reaches onDataUpdated, and its value goes
 * to onUpdate.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.mw.communication.blemessaging.DialogAnalogInMessage;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.dialog.DialogPiezoConfig;
import com.raldalia.platform.toy.controller.PiezoController;

class DialogBLEPiezoController extends PiezoController implements ConfigurationBuilder.DialogConfigurator, DialogDataReceiver {

    private int mComponentId;
    private DialogPinConfig mPinConfig;

    public DialogBLEPiezoController(DialogPiezoConfig config, RaldaliaToy toy, DialogBLEComponentIdProvider componentIdProvider) {
        super(config, toy);

        mComponentId = componentIdProvider.getNextComponentId();
        String pad = config.getPin();
        mPinConfig = new DialogPinConfig(pad, "analog");
    }

    @Override
    public void onDataUpdated(int componentId, Object data) {
        // The data must be a DialogAnalogInMessage, or the cast throws ClassCastException.
        DialogAnalogInMessage msg = (DialogAnalogInMessage)data;
        onUpdate(msg.getValue());
    }

    @Override
    public void configBuilder(ConfigurationBuilder configurationBuilder) {
        configurationBuilder.addAnalogIn(mComponentId, mPinConfig);
        configurationBuilder.assignToyController(this, mComponentId);
    }
}
