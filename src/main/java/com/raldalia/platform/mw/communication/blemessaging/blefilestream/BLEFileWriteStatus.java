/*
 * Translates file-write status codes from the toy into enum constants through a map that the
 * static initializer fills once.
 */
package com.raldalia.platform.mw.communication.blemessaging.blefilestream;

import java.util.HashMap;
import java.util.Map;

public enum BLEFileWriteStatus {
	BLE_FILE_WRITE_STATUS_BUSY(0x01),
	BLE_FILE_WRITE_CREATED_OK(0x02),
	BLE_FILE_WRITE_STATUS_CHUNK_RECEIVED_OK(0x03),
	BLE_FILE_WRITE_STATUS_CHUNK_DATA_MISSING(0x04),
	BLE_FILE_WRITE_STATUS_FAILED(0x05),
	BLE_FILE_WRITE_STATUS_CLOSED_OK(0x06),
	BLE_FILE_CREATION_FAILED(0x07),
	BLE_FILE_FULLY_RECEIVED(0x09);
	
	private static Map<Integer, BLEFileWriteStatus> mMap = new HashMap<Integer, BLEFileWriteStatus>();
	
	static {
		for(BLEFileWriteStatus status: values()) {
			mMap.put(status.mStatusCode, status);
		}
	}
	
	private int mStatusCode;
	
	BLEFileWriteStatus(int statusCode) {
		mStatusCode = statusCode;
	}
	
	/**
	 * Returns null for any unmapped code, including 0x08, which is missing from the list.
	 */
	public static BLEFileWriteStatus valueOf(int statusCode) {
		return mMap.get(statusCode);
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}
}
