/*
 * Piezo settings as Gson fills them for the Dialog board: only the pad it sits on.
 */
package com.raldalia.platform.toy.ble.config.dialog;

import com.raldalia.platform.toy.ble.config.ControllerConfig;

public class DialogPiezoConfig extends ControllerConfig {

    /**
     * The "port.pin" pad.
     */
    private String pin;

    public String getPin() {
        return pin;
    }
}
