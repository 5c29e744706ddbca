package com.raldalia.platform.toy.ble;

/**
 * The DialogBLEComponentIdProvider class is an id provider for devices that have increasing
 * integers as ids, starting from zero.
 */
class DialogBLEComponentIdProvider {
    /**
     * Ids follow construction order: the first controller gets 0 and the next gets 1.
     */
    private int mControllerCounter = 0;

    public DialogBLEComponentIdProvider() {}

    /**
     * Return the next id to be used for a device and increase the counter. Ids start from 0.
     * @return the next id to use for a device.
     */
    public int getNextComponentId() {
        // This is a post-increment, so the current value is returned and then raised. Past
        // Integer.MAX_VALUE it wraps to negative.
        return mControllerCounter++;
    }
}
