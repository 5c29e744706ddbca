/*
 * Wraps a raw input payload, storing and returning the given array itself without copying it.
 */
package com.raldalia.platform.mw.communication.blemessaging;

public class DialogRawInputMessage {
	
	private byte[] mData;
	
	public DialogRawInputMessage(byte[] data) {
		mData = data;
	}
	
	public byte[] getData() {
		return mData;
	}
}
