package com.raldalia.platform.mw.ssn;

import com.raldalia.platform.mw.utils.ByteUtils;

/**
 * The leading bytes of a secure serial number: the toy type id (two bytes, low byte first), then
 * the counter (four bytes, big-endian).
 */
public class DialogSerialNumber {

	private int mToyTypeId;
	private int mCounter;

	public DialogSerialNumber(byte[] bytes) {
		mToyTypeId = ByteUtils.toUint16(bytes[0], bytes[1]);
		mCounter = ByteUtils.bytesToInt(bytes, 2);
	}

	public int getToyTypeId() {
		return mToyTypeId;
	}

	public int getCounter() {
		return mCounter;
	}
}
