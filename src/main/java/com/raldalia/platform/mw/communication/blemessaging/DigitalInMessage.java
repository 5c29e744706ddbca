/*
 * Holds one digital input value with its timestamp, both fixed by the constructor.
 */
package com.raldalia.platform.mw.communication.blemessaging;

public class DigitalInMessage {

	private int mValue;
	private int mTimeStamp;

	public DigitalInMessage(int value, int timeStamp) {
		mValue = value;
		mTimeStamp = timeStamp;
	}

	public int getValue() {
		return mValue;
	}

	public int getTimeStamp() {
		return mTimeStamp;
	}
}
