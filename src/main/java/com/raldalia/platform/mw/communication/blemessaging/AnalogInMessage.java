/*
 * Holds one analog input reading and its timestamp, both set in the constructor and never changed
 * afterwards.
 */
package com.raldalia.platform.mw.communication.blemessaging;

public class AnalogInMessage {
	
	private int mValue;
	private int mTimeStamp;
	
	public AnalogInMessage(int value, int timeStamp) {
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
