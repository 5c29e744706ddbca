package com.raldalia.platform.toy.ble;

import com.raldalia.platform.mw.console.Console;

/**
 * Configures a Console.
 */
interface ConsoleConfigurizer {

    /**
     * Package-private; called with the Console to configure.
     */
    void configConsole(Console console);

}
