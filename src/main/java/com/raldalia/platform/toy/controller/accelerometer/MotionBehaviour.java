/*
 * Base for behaviours that smooth each incoming sample before acting on it. Every instance keeps
 * its own smoothed x, y and z, starting at zero.
 */
package com.raldalia.platform.toy.controller.accelerometer;

public abstract class MotionBehaviour {
	public static final double SENSATIVITY_LOW = 0.2;
	public static final double SENSATIVITY_MEIDUM = 0.5;
	public static final double SENSATIVITY_HIGH = 0.8;
	
	private double mSensitivity;
	private double mX;
	private double mY;
	private double mZ;
	
	MotionBehaviour(double sensitivity) {
		mSensitivity = sensitivity;
		mX = 0;
		mY = 0;
		mZ = 0;
	}
	
	public void onDataChanged(AccelerometerController accelerometerController, double newX,double newY,double newZ,int timeStamp) {
		
		// The stored value moves from the previous one toward the new sample by the sensitivity.
		mX =  (1-mSensitivity)*mX +  mSensitivity*newX;
		mY =  (1-mSensitivity)*mY +  mSensitivity*newY;
		mZ =  (1-mSensitivity)*mZ +  mSensitivity*newZ;
		
		// With sensitivity 0.5 and a steady reading of 1, the stored value goes 0.5, then 0.75,
		// then 0.875, so subclasses see a lag after every change.
		onAccelerometerDataUpdated(accelerometerController,mX,mY,mZ, timeStamp);
		
	}
	
	public abstract void onAccelerometerDataUpdated(AccelerometerController accelerometerController, double x,double y,double z,int timeStamp);

}
