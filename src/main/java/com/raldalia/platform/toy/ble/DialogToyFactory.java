/*
 * Creates a DialogToy when the communication is a DialogCommunication and returns null for any
 * other kind, so callers must handle null.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.dialog.DialogCommunication;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyFactory;
import com.raldalia.platform.toy.ble.config.Configuration;

public class DialogToyFactory implements RaldaliaToyFactory {

	@Override
	public RaldaliaToy createToy(Configuration configuration, Communication communication, RaldaliaBLEToyScanner toyScanner) {
	  RaldaliaToy toy = null;
		
	  if(communication instanceof DialogCommunication) {
	    // Building the DialogToy also starts connecting, because its constructor calls connect.
	    toy = new DialogToy(configuration, (DialogCommunication)communication, toyScanner);
	  }
    return toy;	  
	}
}
