/*
 * Adds an incoming path to RawOutputController under the type "rawio": onUpdate passes each
 * received byte array unchanged to a single optional listener.
 */
package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.RawConfig;

/**
 * A raw output that also hands on the raw bytes that the toy sends.
 */
public abstract class RawIOController extends RawOutputController {

    public interface Listener {
        void onRawIOControllerUpdate(RawIOController controller, byte[] data);
    }

    private Listener mListener;

    public RawIOController(RawConfig config, RaldaliaToy toy) {
        super(config, toy, "rawio");
    }

    public void setOnUpdateListener(Listener listener) {
        mListener = listener;
    }

    /**
     * While no listener is set the data is dropped, so bytes that arrive before
     * setOnUpdateListener are lost.
     */
    protected void onUpdate(byte[] data) {
        if (mListener != null) {
            mListener.onRawIOControllerUpdate(this, data);
        }
    }
}
