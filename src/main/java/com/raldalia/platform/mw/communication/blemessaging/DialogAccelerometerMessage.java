package com.raldalia.platform.mw.communication.blemessaging;

/**
 * Immutable accelerometer sample, in g on each axis, and its timestamp.
 */
public class DialogAccelerometerMessage {

	private double mX;
	private double mY;
	private double mZ;
	private int mTimeStamp;

	public DialogAccelerometerMessage(double x, double y, double z, int timeStamp) {
		mX = x;
		mY = y;
		mZ = z;
		mTimeStamp = timeStamp;
	}

	public double getX() {
		return mX;
	}

	public double getY() {
		return mY;
	}

	public double getZ() {
		return mZ;
	}

	public int getTimeStamp() {
		return mTimeStamp;
	}
}
