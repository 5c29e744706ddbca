/*
 * Reports tilt as an angle by scaling the smoothed, orientation-adjusted axis values by 90, so 0.5
 * becomes 45 degrees.
 */
package com.raldalia.platform.toy.controller.accelerometer;

class ContinuousTiltBehaviour extends TiltBehaviour {
	
	private static final double MAX_CONTINUOUS_TILT_ANGLE_DEGREES = 90;

	ContinuousTiltBehaviour(MotionOrientation horizontalAxis,
			MotionOrientation verticalAxis) {
		super(horizontalAxis, verticalAxis);
	}

	@Override
	public void onRelevantAxisUpdated(AccelerometerController accelerometerController, double x, double y) {
		// No clamping is applied, so a value of 1.2 gives 108.
		double convertedX = x * MAX_CONTINUOUS_TILT_ANGLE_DEGREES;
		double convertedY = y * MAX_CONTINUOUS_TILT_ANGLE_DEGREES;
		AccelerometerController.Listener listener = accelerometerController.getListener();
		if (listener != null) {
			listener.onContinuousTiltUpdated(accelerometerController, convertedX, convertedY);
		}
	}
}
