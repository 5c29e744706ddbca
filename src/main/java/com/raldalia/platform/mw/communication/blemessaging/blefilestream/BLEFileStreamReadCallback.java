package com.raldalia.platform.mw.communication.blemessaging.blefilestream;

/**
 * Message class for the Data Read called back by dialog silicon
 *
 */
public class BLEFileStreamReadCallback extends BLEFileStreamReadMsg {
	public byte[] dataRead;
	
	/**
	 * Returns null for null or empty input. Otherwise the bytes are copied, so later changes to
	 * msgData do not reach dataRead.
	 */
	public static BLEFileStreamReadCallback bytesToMsg(byte[] msgData) {
		BLEFileStreamReadCallback cb = null;
		if (msgData != null && msgData.length > 0) {
			cb = new BLEFileStreamReadCallback();
			cb.dataRead = new byte[msgData.length];
			System.arraycopy(msgData, 0, cb.dataRead, 0, msgData.length);
		}
		
		return cb;
	}
}
