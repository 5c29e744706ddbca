/*
 * Turns raw button states into down and up events for one listener; subclasses report through
 * onButtonStateUpdated, or seed a state silently through setButtonState.
 */
package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.ControllerConfig;

import java.util.Map;

/**
 * A button: state 0 is down, any other value up. Only changes of state are reported.
 */
public class ButtonController extends ToyController {

    private static final int BUTTON_STATE_DOWN = 0;

    public interface Listener {
        void onButtonControllerUp(ButtonController controller);
        void onButtonControllerDown(ButtonController controller);
    }

    /**
     * Starts at 0, which is down, so a first report of 0 counts as no change and is dropped.
     */
    private int mButtonState;
    private Listener mListener;

    public ButtonController(ControllerConfig config, RaldaliaToy toy) {
        super(config, toy, "button");
    }

    public ButtonController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy, "button");
    }

    public void setOnButtonControllerListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Records the state without reporting it.
     */
    protected void setButtonState(int buttonState) {
        mButtonState = buttonState;
    }

    protected void onButtonStateUpdated(int buttonState) {
        // Only equality is compared, so states 1 then 2 report up twice, although any nonzero
        // value means up.
        if (buttonState == mButtonState) {
            return;
        }
        // The state is recorded even without a listener, so a listener set later hears only
        // changes that come after it.
        mButtonState = buttonState;
        if (mListener != null) {
            if (buttonState == BUTTON_STATE_DOWN) {
                mListener.onButtonControllerDown(this);
            } else {
                mListener.onButtonControllerUp(this);
            }
        }
    }
}
