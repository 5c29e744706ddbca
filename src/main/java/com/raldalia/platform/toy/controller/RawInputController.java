/*
 * Receives bytes for a "rawinput" controller and passes each array through onUpdate to a single
 * optional listener. Setting a new listener replaces the previous one.
 */
package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.RawConfig;

/**
 * Hands on the raw bytes that the toy sends.
 */
public class RawInputController extends ToyController {

    public interface OnRawInputUpdateListener {
        void onRawInputControllerUpdate(RawInputController controller, byte[] data);
    }

    private OnRawInputUpdateListener mListener;

    public RawInputController(RawConfig config, RaldaliaToy toy) {
        super(config, toy, "rawinput");
    }

    public void setOnUpdateListener(OnRawInputUpdateListener listener) {
        mListener = listener;
    }

    /**
     * With no listener the data is dropped; nothing is kept for a listener set later.
     */
    protected void onUpdate(byte[] data) {
        if (mListener != null) {
            mListener.onRawInputControllerUpdate(this, data);
        }
    }
}
