package com.raldalia.platform.mw.communication.blemessaging.blefilestream;

public enum DialogFileSystemDrive {
	   FLASH((byte)0),
	    EEPROM((byte)1),
	    INTERNAL((byte)2),
	    VS1000((byte)3),
	    CONFIGURATION((byte)4),
	    SUOTA((byte)5),                                           
	    
	    DEFAULT((byte) 9), // This is a sentinel value and not a real drive in memory.
	    UNSPECIFIED((byte) 10); // Drive hasn't been specified. 
	
	private final byte mCode;
	
	private DialogFileSystemDrive(int code) {
		mCode = (byte) code;
	}
	
	/**
	 * The single byte written as the drive field of file commands. DEFAULT and UNSPECIFIED are not
	 * physical drives.
	 */
	public byte getValue() {
		return mCode;
	}
}
