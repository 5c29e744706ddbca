package com.raldalia.platform.mw.communication;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.raldalia.platform.mw.scanner.ParsedAdvertisedData;

import java.util.UUID;

/**
 * Individual toy projects should have a way to detect that a ToyInfo is from
 * themselves, grab the UUID of their service, and construct the communication
 * objects for that service.
 * 
 */
public interface MiddlewareFactory {
	/**
	 * Interface method that determines whether or not a service record
	 * represents that of toy, and if so then returns the ToyInfo object of that
	 * device.
	 * 
	 * @return the toy info if the service record represents this toy.
	 */
	public ToyInfo parseAdvertisement(ParsedAdvertisedData advertisedData);

	/**
	 * Interface method to return the UUID of the service to scan for.
	 * 
	 * @return the UUID of the service to scan for.
	 */
	public UUID getServiceToScanFor();

	/**
	 * Interface method to return the Communication object of the service
	 * represented by the ToyInfo.
	 * 
	 * @return the Communication object of the service represented by the
	 *         ToyInfo.
	 */
	public Communication buildCommunication(Context context, BluetoothDevice device, ToyInfo toyInfo);
}
