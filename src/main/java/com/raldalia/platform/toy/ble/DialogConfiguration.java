/*
 * Packs one component's setup into a byte record made of the component id byte, then the
 * controller type byte, then the controller-specific payload. The type can be given either as a
 * ControllerType constant or as a raw integer code.
 */
package com.raldalia.platform.toy.ble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Helper class to format the configuration we pass over the wire to the Dialog chip
 */
public class DialogConfiguration {

	private final static String TAG = "DialogConfiguration";

	public enum ControllerType {
		DIGITAL_OUT(0), DIGITAL_IN(1), ANALOG_IN(2), COLOR_SENSOR(3), ACCELEROMETER(4), RFID(5);

		private final int mType;

		ControllerType(int type) {
			mType = type;
		}

		public int getType() {
			return mType;
		}
	}

	private int mComponentId;
	private int mControllerType;
	private byte[] mData;

	private DialogConfiguration(int componentId, byte[] data) {
		mComponentId = componentId;
		mData = data;
	}

	public DialogConfiguration(ControllerType type, int componentId, byte[] data) {
		this(componentId, data);
		mControllerType = type.getType();
	}

	public DialogConfiguration(int controllerType, int componentId, byte[] data) {
		this(componentId, data);
		mControllerType = controllerType;
	}

	public byte[] configurationData() {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so values above 255 wrap.
		// For example, id 3 with type RFID and payload {1} gives {3, 5, 1}.
		data.write(mComponentId);
		data.write(mControllerType);
		try {
			// A null payload makes write throw NullPointerException.
			data.write(mData);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}    
		return data.toByteArray();
	}
}
