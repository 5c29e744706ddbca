/*
 * Reduces each axis to a direction code and reports only when the pair of codes changes.
 */
package com.raldalia.platform.toy.controller.accelerometer;

public class DiscreteTiltBehaviour extends TiltBehaviour {
	public static final double TILT_DEFAULT_THRESHOLD = 0.5;
	public static final int TILT_RIGHT = 1;
	public static final int TILT_LEFT = 2;
	public static final int TILT_UP = 3;
	public static final int TILT_DOWN = 4;
	public static final int TILT_CENTER = 5;
	
	/**
	 * No direction code equals 99, so the first sample always reports.
	 */
	private static final int INITIAL_TILT_VALUE = 99;

	private double mThreshold = TILT_DEFAULT_THRESHOLD;
	private int mCurrentHorizontalTilt = INITIAL_TILT_VALUE;
	private int mCurrentVerticalTilt = INITIAL_TILT_VALUE;

	DiscreteTiltBehaviour(MotionOrientation horizontalAxis,
			MotionOrientation verticalAxis) {
		super(horizontalAxis, verticalAxis);
	}

	@Override
	public void onRelevantAxisUpdated(AccelerometerController accelerometerController, double x, double y) {
		int newHorizontalTilt = getTiltValue(x,TILT_LEFT,TILT_RIGHT);
		int newVerticalTilt = getTiltValue(y,TILT_DOWN,TILT_UP);
		
		// A change on either axis is enough, and the listener then gets both current codes, so an
		// unchanged axis is sent again.
		if (newHorizontalTilt != mCurrentHorizontalTilt || newVerticalTilt != mCurrentVerticalTilt) {
			mCurrentHorizontalTilt = newHorizontalTilt;
			mCurrentVerticalTilt = newVerticalTilt;
			AccelerometerController.Listener listener = accelerometerController.getListener();
			if (listener != null) {
				listener.onDiscreteTiltUpdated(accelerometerController, newHorizontalTilt, newVerticalTilt);
			}
		}
	}
	
	/**
	 * Values whose magnitude exceeds the 0.5 threshold map to above or bellow by sign. On the
	 * horizontal axis 0.7 gives TILT_RIGHT, -0.7 gives TILT_LEFT, and exactly 0.5 stays
	 * TILT_CENTER.
	 */
	private int getTiltValue(double value,int bellow,int above) {
		double absValue = Math.abs(value);
		int tiltDirection = TILT_CENTER;
		if (absValue > mThreshold){
			// absValue is above the threshold here, so the division never divides by zero and
			// yields 1 or -1.
			int sign = (int)(value/absValue);
			if (sign > 0) {
				tiltDirection = above;
			} else {
				 tiltDirection = bellow;
			}
		}
		return tiltDirection;
	}

}
