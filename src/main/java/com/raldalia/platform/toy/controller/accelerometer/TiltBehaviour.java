package com.raldalia.platform.toy.controller.accelerometer;

/**
 * Projects each smoothed sample, taken with sensitivity 0.5, onto the configured horizontal and
 * vertical axes and passes the two signed values to onRelevantAxisUpdated. The remaining axis and
 * the timestamp are not passed on.
 */
abstract class TiltBehaviour extends MotionBehaviour {
	
	
	protected MotionOrientation mHorizontalAxis;
	protected MotionOrientation mVerticalAxis;
	
	TiltBehaviour(MotionOrientation horizontalAxis, MotionOrientation verticalAxis) {
		super(SENSATIVITY_MEIDUM);
		mHorizontalAxis = horizontalAxis;
		mVerticalAxis = verticalAxis;
	}
	
	@Override
	public void onAccelerometerDataUpdated(AccelerometerController accelerometerController, double x, double y, double z,int timeStamp) {
		double relivantXAxis = mHorizontalAxis.getRelevantAxisValue(x, y, z);
		double relivantYAxis = mVerticalAxis.getRelevantAxisValue(x, y, z);
		onRelevantAxisUpdated(accelerometerController,relivantXAxis,relivantYAxis);
	}
	
	public abstract void onRelevantAxisUpdated(AccelerometerController accelerometerController,double x,double y);

	
}
