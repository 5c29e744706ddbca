package com.raldalia.platform.toy.ble;

import java.util.Map;

/**
 * Interface to implement that able to convert ToyController configuration
 * to BLEToy port configuration. Any BLEToyController that has specific port config for BLEToy should implement this interface.
 *
 */
public interface BLEToyController {
    // region Interface DataUpdateListener
    /**
     * Use this interface to implement data update callback for the toy controller.
     */
    interface DataUpdateListener {
        /**
         * Invoked with new data that is read from the toy.
         *
         * @param portAlias The port alias that was updated by the toy.
         * @param newData The new data to update.
         */
        void onDataUpdated(String portAlias, Object newData);
    }
    // endregion

    Map<String, Object> getPortConfig();
}
