/*
 * Detects shakes from the change between consecutive smoothed samples, using sensitivity 0.8.
 */
package com.raldalia.platform.toy.controller.accelerometer;

class ShakeBehaviour extends MotionBehaviour {
	
	private static final double SHAKE_THRESHOLD_STRONG = 2;
	private static final double SHAKE_THRESHOLD_MEDIUM = 0.9;
	private static final double SHAKE_THRESHOLD_WEAK = 0.6; 
	
	private static final int SHAKE_MIN_TIME_PERIOD = 1200;
	private long mLastShakeTime;
	private double mThreshold;
	private double mPreviousX;
	private double mPreviousY;
	private double mPreviousZ;
	
	ShakeBehaviour() {
		super(SENSATIVITY_HIGH);
		mLastShakeTime = 0;
		mThreshold = SHAKE_THRESHOLD_MEDIUM;
		mPreviousX = 0;
		mPreviousY = 0;
		mPreviousZ = 0;
		
	}
	
	@Override
	public void onAccelerometerDataUpdated(AccelerometerController accelerometerController,double x, double y, double z,int timeStamp) {
		double changeX = Math.abs(mPreviousX - x);
		double changeY = Math.abs(mPreviousY - y);
		double changeZ = Math.abs(mPreviousZ - z);
		
		// A shake needs more than 1200 timestamp units since the last one and at least two axes
		// each changing by over 0.9. From (0,0,0), a raw sample (1.25,1.25,0) smooths to (1,1,0),
		// so x and y both change by 1.0. Because mLastShakeTime starts at 0, timestamps up to 1200
		// never trigger.
		if( (  timeStamp - mLastShakeTime) > SHAKE_MIN_TIME_PERIOD && 
				((changeX > mThreshold && changeY > mThreshold) || 
				( changeX > mThreshold && changeZ > mThreshold) ||
				( changeY > mThreshold && changeZ > mThreshold))) {
						
			mLastShakeTime = timeStamp;
			AccelerometerController.Listener listener = accelerometerController.getListener();
			if (listener != null) {
				listener.onShake(accelerometerController);
			}
		}
		
		// These are stored on every sample, shake or not, so the next change is measured from
		// here.
		mPreviousX = x;
		mPreviousY = y;
		mPreviousZ = z;
	}
}
