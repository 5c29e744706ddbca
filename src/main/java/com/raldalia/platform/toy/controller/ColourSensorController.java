/*
 * Colour sensor controller that only holds a listener for red, green, blue and illuminance
 * readings; the field is protected, so subclasses can call it directly.
 */
package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.ColorSensorConfig;

public class ColourSensorController extends ToyController {

    public interface Listener {
        void onColourUpdated(ColourSensorController controller, int red, int green, int blue, int illuminance);
    }

    protected Listener mListener;

    public ColourSensorController(ColorSensorConfig config, RaldaliaToy toy) {
        super(config, toy, "coloursensor");
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
