/*
 * Carries one RFID reading: a timestamp and the tag values, kept as the very list object that was
 * passed in.
 */
package com.raldalia.platform.mw.communication.blemessaging;

import java.util.List;

public class DialogRFIDMessage {
	
	private int mTimeStamp;
	private List<Integer> mTagValues;

	public DialogRFIDMessage(int timeStamp, List<Integer> tagValues) {
		super();
		mTimeStamp = timeStamp;
		mTagValues = tagValues;
	}

	public int getTimeStamp() {
		return mTimeStamp;
	}

	public List<Integer> getTagValues() {
		return mTagValues;
	}
}
