package com.raldalia.platform.mw.console;

import java.util.Map;

/**
 * Callback of the Console driver. Subclasses must implement the connection-state, port-config and
 * port-data callbacks. The rest default to doing nothing.
 */
public abstract class RaldaliaConsoleCallback {

    public abstract void onConnectionStateUpdated(Console console, int connectionState, int connectionError);

    public abstract void onPortConfigUpdated(Console console, boolean isValid);

    public abstract void onPortDataUpdated(Console console, Map<String, Object> portValues);

    public void onToyInfoUpdated(Console console, Map<String, Integer> dataMap) { }

    public void onBatteryStatusUpdated(Console console, boolean status) { }

    public void onButtonStateUpdated(Console console, boolean state) { }

    public void onUpTimeUpdated(Console console, long timeInMilis) { }

    public void onFirmwareDownloadStatusUpdated(Console console, int status, int percentageCompleted) { }

    public void onGestureRecognized(Console console, String gesture) { }
}
