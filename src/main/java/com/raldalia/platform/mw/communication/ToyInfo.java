package com.raldalia.platform.mw.communication;

/**
 * The basic info that determines the identity of a BLE Device
 * 
 */
public class ToyInfo {

	/**
	 * Toy type identifier
	 */
	private int mToyTypeId;
	/**
	 * Given to distinguish between different toys of the same {@link #mToyTypeId}
	 */
	private int mUniqueId;

	private boolean mIsPreConfigured;

	/**
	 * Only meaningful when mIsPreConfigured is true.
	 */
	private boolean mHasPreConfiguredSuccessfully;

	/**
	 * A toy built this way counts as not pre-configured, so hasFailedToPreConfigure returns false.
	 */
	public ToyInfo(int toyTypeId, int uniqueId) {
		this(toyTypeId, uniqueId, false, false);
	}

	public ToyInfo(int toyTypeId, int uniqueId, boolean isPreConfigured, boolean preConfigurationResult) {
		mToyTypeId = toyTypeId;
		mUniqueId = uniqueId;
		mIsPreConfigured = isPreConfigured;
		mHasPreConfiguredSuccessfully = preConfigurationResult;
	}

	/**
	 * @return Toy type identifier
	 */
	public int getToyTypeId() {
		return mToyTypeId;
	}

	/**
	 * @return Given to distinguish between different toys of the same
	 *         {@link #mToyTypeId}
	 */
	public int getUniqueId() {
		return mUniqueId;
	}

	public boolean isPreConfigured() {
		return mIsPreConfigured;
	}

	/**
	 * @return whether or not the pre-configuration succeeded.
	 */
	public boolean getPreConfigurationResult() {
		return mHasPreConfiguredSuccessfully;
	}

	/**
	 * @return whether or not the toy has pre-configured and has failed the
	 *         configuration.
	 */
	public boolean hasFailedToPreConfigure() {
		return mIsPreConfigured && !mHasPreConfiguredSuccessfully;
	}
}
