/*
 * Creates a RaldaliaBLEToy only for TI communications and returns null otherwise, which lets the
 * scanner try the next factory; building the toy starts its connection.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.ti.TICommunication;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyFactory;
import com.raldalia.platform.toy.ble.config.Configuration;

public class TIToyFactory implements RaldaliaToyFactory {

    @Override
    public RaldaliaToy createToy(Configuration config, Communication communication, RaldaliaBLEToyScanner toyScanner) {
        RaldaliaToy toy = null;
        if (communication instanceof TICommunication)
            toy = new RaldaliaBLEToy(config, (TICommunication) communication, toyScanner);
        return toy;
    }
}
