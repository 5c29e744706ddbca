/*
 * Picks one axis out of a sample and applies a sign, so "-x" with x = 0.4 yields -0.4.
 */
package com.raldalia.platform.toy.controller.accelerometer;

class MotionOrientation {
 
	public static final char AXIS_X = 'x';
	public static final char AXIS_Y = 'y';
	public static final char AXIS_Z = 'z';
	private int mAxis;
	private int mSign;
	
	public MotionOrientation(int axis, int sign) {
		mAxis = axis;
		mSign = sign;
	}
	
	public double getRelevantAxisValue(double x,double y,double z) {
		double relevantAxisValue;
		if (mAxis == AXIS_X){
			relevantAxisValue = x;
		}else if (mAxis == AXIS_Y) {
			relevantAxisValue = y;
		} else {
			relevantAxisValue = z;
		}
		
		return mSign*relevantAxisValue;
	}
}
