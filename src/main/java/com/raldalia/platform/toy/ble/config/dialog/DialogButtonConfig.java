/*
 * Button settings as Gson fills them for the Dialog board: the pad the button sits on and its
 * optional pull resistor.
 */
package com.raldalia.platform.toy.ble.config.dialog;

import com.raldalia.platform.toy.ble.config.ControllerConfig;

public class DialogButtonConfig extends ControllerConfig {

    /**
     * The "port.pin" pad.
     */
    private String pin;
    /**
     * "pullup", "pulldown" or none.
     */
    private String resistor;

    public String getPin() {
        return pin;
    }

    public String getResistor() {
        return resistor;
    }
}
