/*
 * Holds one Dialog analog input reading with its timestamp, both fixed at construction with no
 * setters.
 */
package com.raldalia.platform.mw.communication.blemessaging;

public class DialogAnalogInMessage {
	
	private int mValue;
	private int mTimeStamp;
	
	public DialogAnalogInMessage(int value, int timeStamp) {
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
