/*
 * Maps a drive-format status code from the toy to its enum constant, and 0x08 (format completed)
 * is the only known code.
 */
package com.raldalia.platform.mw.communication.blemessaging.blefilestream;

import java.util.HashMap;
import java.util.Map;

public enum BLEDriveFormatStatus {
	BLE_DRIVE_FORMAT_COMPLETED(0x08);
	
	private static Map<Integer, BLEDriveFormatStatus> sMap = new HashMap<Integer, BLEDriveFormatStatus>();
	
	static {
		for(BLEDriveFormatStatus status : values()) {
			sMap.put(status.mStatus, status);
		}
	}
	
	private final int mStatus;
	
	BLEDriveFormatStatus(int status) {
		mStatus = status;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	/**
	 * Looks the code up in the static map, so any other code, such as 0x09, returns null.
	 */
	public static BLEDriveFormatStatus valueOf(int statusCode) {
		return sMap.get(statusCode);
	}
}
