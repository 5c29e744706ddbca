/*
 * Passes each value a subclass reports through onUpdate to its listener, unfiltered: unlike the
 * button, repeated equal values are each delivered.
 */
package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.ControllerConfig;

import java.util.Map;

public class PiezoController extends ToyController {

    public interface Listener {
        void onDataUpdated(PiezoController controller, int value);
    }

    private Listener mListener;

    public PiezoController(ControllerConfig config, RaldaliaToy toy) {
        super(config, toy, "piezo");
    }

    public PiezoController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy, "piezo");
    }

    public void setPiezoControllerListener(Listener listener) {
        mListener = listener;
    }

    /**
     * With no listener set, the value is dropped and not kept for later.
     */
    protected void onUpdate(int value) {
        if (mListener != null) {
            mListener.onDataUpdated(this, value);
        }
    }
}
