package com.raldalia.platform.toy.ble;

import com.raldalia.platform.mw.communication.ti.TICommunication;

/**
 * Configures a TI console through its TICommunication.
 */
interface ConsoleConfigurizer {

    /**
     * Package-private; called with the Console to configure.
     */
    void configConsole(TICommunication console);

}
