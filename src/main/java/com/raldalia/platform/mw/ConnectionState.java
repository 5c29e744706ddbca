package com.raldalia.platform.mw;

public enum ConnectionState {
	/**
	 * The device is not connected, not initialized, and has no initialized
	 * connection state
	 */
	NOT_CONNECTED(0),
	/**
	 * The device is connected, and has been initialized by the middleware layer
	 */
	CONNECTED(1),
	/**
	 * The device is in the process of connecting and initializing with the
	 * middleware layer
	 */
	INITIALIZING(2),
	/**
	 * The device has failed to connect
	 */
	FAILED_TO_CONNECT(3);

	private int mCode;

	ConnectionState(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/**
	 * Maps a numeric code back to its state and must match the codes given to the constants. An
	 * unknown code throws instead of returning null.
	 */
	public static ConnectionState get(int code) {
		ConnectionState state = null;
		switch (code) {
		case 0:
			state = NOT_CONNECTED;
			break;
		case 1:
			state = CONNECTED;
			break;
		case 2:
			state = INITIALIZING;
			break;
		case 3:
			state = FAILED_TO_CONNECT;
			break;
		default:
			throw new IllegalArgumentException("can't get connectionState with code " + code);
		}
		return state;
	}
}
