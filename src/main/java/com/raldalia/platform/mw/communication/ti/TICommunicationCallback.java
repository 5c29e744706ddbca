/*
 * Receives events from a TICommunication, and each method gets the communication it came from.
 * Subclasses must handle connection state, port configuration and port data. Toy info, battery,
 * button, uptime and firmware progress have empty defaults and can be overridden as needed.
 */
package com.raldalia.platform.mw.communication.ti;

import com.raldalia.platform.mw.ConnectionState;

import java.util.Map;

public abstract class TICommunicationCallback {

    public abstract void onConnectionStateUpdated(TICommunication communication, ConnectionState connectionState, int status);

    public abstract void onPortConfigUpdated(TICommunication communication, boolean preConfigured);

    public void onToyInfoUpdated(TICommunication communication, Map<String, Integer> dataMap){ };

    public abstract void onPortDataUpdated(TICommunication communication, Map<String, Object> dataValue);

    public void onBatteryStatusUpdated(TICommunication communication, boolean status){

    };

    public void onButtonStateUpdated(TICommunication communication, boolean state){ };

    public void onUpTimeUpdated(TICommunication communication, long timeInMilis){ };

    public void onFirmwareDownloadStatusUpdated(TICommunication console, int status, int percentageCompleted) {

    }
}
