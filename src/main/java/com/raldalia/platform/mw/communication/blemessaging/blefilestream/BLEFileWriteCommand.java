package com.raldalia.platform.mw.communication.blemessaging.blefilestream;

import java.util.HashMap;
import java.util.Map;

public enum BLEFileWriteCommand {
	/**
	 * Creates a file with the given name length and file size.
	 */
	CREATE(0xf6),
	/**
	 * Confirms / Closes the file currently created
	 */
	CLOSE(0xf8),
	/**
	 * Formats the given drive
	 */
	FORMAT(0xf9);

	/**
	 * Keys are positive ints such as 0xf6, so a signed byte read from the wire (-10) must be
	 * masked with 0xff before lookup.
	 */
	private static Map<Integer, BLEFileWriteCommand> mMap = new HashMap<Integer, BLEFileWriteCommand>();

	static {
		for (BLEFileWriteCommand command : values()) {
			mMap.put(command.mCommand, command);
		}
	}

	/**
	 * Attempt to create the command from the byte code
	 * 
	 * @return the matching command, or null if it doesn't exist
	 */
	public static BLEFileWriteCommand valueOf(int command) {
		return mMap.get(command);
	}

	private int mCommand;

	BLEFileWriteCommand(int command) {
		mCommand = command;
	}

	public int getCommand() {
		return mCommand;
	}
}
