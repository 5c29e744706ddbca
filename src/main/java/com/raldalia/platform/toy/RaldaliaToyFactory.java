package com.raldalia.platform.toy;

import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.toy.ble.RaldaliaBLEToyScanner;
import com.raldalia.platform.toy.ble.config.Configuration;

/**
 * Interface for implementing a factory to create connected toys using toy configuration.
 *
 */
public interface RaldaliaToyFactory {

    /**
     * Creates a toy that is already connected.
     *
     * @param toyConfiguration The toy configuration.
     * @param scannedAndroidToy The android scanned toy to connect to.
     */
    RaldaliaToy createToy(Configuration toyConfiguration,
                       Communication mwCommunication,
                       RaldaliaBLEToyScanner scannedAndroidToy);
}
