/*
 * Turns accelerometer samples into motion events for one toy. onDataChanged hands each sample to
 * the listener as raw data, then to the discrete tilt, continuous tilt and shake behaviours in
 * that order. Each behaviour smooths the axes on its own and reports through the listener it reads
 * back from this controller. The orientation map picks the horizontal and vertical axes at
 * construction, and a bad entry throws RaldaliaToyException.
 */
package com.raldalia.platform.toy.controller.accelerometer;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ble.config.AccelerometerConfig;
import com.raldalia.platform.toy.controller.ToyController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccelerometerController extends ToyController  {

	/**
	 * Callbacks run on whichever thread calls onDataChanged, and none of them fires while no
	 * listener is set.
	 */
	public interface Listener {
		void onUpdate(AccelerometerController controller, double x, double y, double z,int timestamp);
		void onDiscreteTiltUpdated(AccelerometerController controller, int horizontal, int vertical);
		void onContinuousTiltUpdated(AccelerometerController controller, double horizontal, double vertical);
		void onShake(AccelerometerController controller);

	}

	private List<MotionBehaviour> mBehaviours;
	private Listener mListener;

	public AccelerometerController(AccelerometerConfig config, RaldaliaToy toy){
		super(config,toy,"accelerometer");
		initBehaviours(config.getOrientation());
	}

	/**
	 * For configurations parsed into a map, with the orientation under "orientation".
	 */
	@SuppressWarnings("unchecked")
	public AccelerometerController(Map<String, Object> configuration, RaldaliaToy toy){
		super(configuration,toy,"accelerometer");
		// The value under "orientation" must be a map from "horizontal" and "vertical" to axis
		// names such as "-y".
		initBehaviours((Map<String, String>) configuration.get("orientation"));
	}
	
	/**
	 * Both tilt behaviours share the same two axis objects, and the list order fixes the order in
	 * which behaviours see each sample.
	 */
	private void initBehaviours(Map<String,String> orientation) {
		OrientationParser orientationParser = new OrientationParser();
		MotionOrientation horizontalAxis = orientationParser.getOrientationAxis(orientation,OrientationParser.HORIZONTAL_ORIENTATION);
		MotionOrientation verticalAxis = orientationParser.getOrientationAxis(orientation, OrientationParser.VERTICAL_ORIENTATION);

		mBehaviours = new ArrayList<MotionBehaviour>();
		mBehaviours.add(new DiscreteTiltBehaviour(horizontalAxis,verticalAxis));
		mBehaviours.add(new ContinuousTiltBehaviour(horizontalAxis,verticalAxis));
		mBehaviours.add(new ShakeBehaviour());

	}

	public void setAccelerometerControllerListener(Listener callback) {
		mListener = callback;
	}
	
	Listener getListener() {
		return mListener;
	}

	protected void onDataChanged(double x, double y, double z, int timeStamp) {
		
		// The raw callback fires before any behaviour runs, so for one sample a listener sees
		// onUpdate ahead of the tilt and shake events it triggers.
		if (null != mListener){
			mListener.onUpdate(this, x ,y ,z,timeStamp);
		}
		
		for (MotionBehaviour behaviour : mBehaviours) {
			behaviour.onDataChanged(this,x, y, z, timeStamp);	
		}
	}
	
	private class OrientationParser {
		private static final String HORIZONTAL_ORIENTATION = "horizontal";
		private static final String VERTICAL_ORIENTATION = "vertical";
		private Map<String, MotionOrientation> mOrientations;

		public OrientationParser() {
			mOrientations = new HashMap<String, MotionOrientation>();
			mOrientations.put("x", new MotionOrientation(MotionOrientation.AXIS_X, 1));
			mOrientations.put( "-x", new MotionOrientation(MotionOrientation.AXIS_X, -1));
			mOrientations.put("y", new MotionOrientation(MotionOrientation.AXIS_Y, 1));
			mOrientations.put("-y", new MotionOrientation(MotionOrientation.AXIS_Y, -1));
			mOrientations.put("z", new MotionOrientation(MotionOrientation.AXIS_Z, 1));
			mOrientations.put("-z", new MotionOrientation(MotionOrientation.AXIS_Z, -1));
		}

		/**
		 * Looks up the axis name stored under the given key, so "-y" gives the y axis with sign
		 * -1. Keys must match exactly, so "X" or a missing entry (axis null) finds nothing and
		 * throws.
		 */
		public MotionOrientation getOrientationAxis(Map<String, String> orientations,String orientation) {
			String axis = orientations.get(orientation);
			MotionOrientation motionOrientation = mOrientations.get(axis);
			if (motionOrientation == null) 
				throw new RaldaliaToyException("invalid orientation provided, expected -|+ followed by x,y or z axis. Found " + axis);
				
			return motionOrientation;
		}

	}

}
