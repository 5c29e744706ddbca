package com.raldalia.platform.mw.communication;

import android.bluetooth.BluetoothDevice;

import com.raldalia.platform.mw.ConnectionState;

/**
 * Represents a generic interface for connecting with a toy
 * 
 */
public abstract class Communication {

	/**
	 * The Bluetooth Device that this object is connecting with
	 */
	protected BluetoothDevice mDevice;

	/**
	 * Base initialization for a communication layer
	 */
	public Communication(BluetoothDevice btDevice) {
		mDevice = btDevice;
	}

	/**
	 * Initializes the connection to the toy.
	 */
	public abstract int connect();

	/**
	 * Two communications are equal when they wrap equal Bluetooth devices, whatever their
	 * subclass, so mDevice must not be null.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof Communication) && mDevice.equals(((Communication) o).mDevice);
	}

	/**
	 * @return the toy info for the given device.
	 */
	public abstract ToyInfo getToyInfo();

	/**
	 * @return the firmware version that the toy is currently running.
	 */
	public abstract String getFirmwareVersion();

	/**
	 * Hashes only the device so that it stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		return mDevice.hashCode();
	}

	public abstract void setConnectionState(ConnectionState state);
}
