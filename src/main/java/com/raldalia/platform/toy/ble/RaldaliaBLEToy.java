/*
 * Wraps a TICommunication console as a toy, routing incoming port values to the controllers that
 * own each port alias and reporting connection progress to the scanner. On CONNECTED the merged
 * port config of all controllers is pushed to the console. Once that config is reported valid, the
 * sample period is set and each controller may configure the console. The scanner is then told the
 * toy is connected, either at once or, if ports were queued with addPortsToUpdateAfterConnection,
 * after their first data update. Disconnect errors clear the serial number and notify the optional
 * disconnect listener and the base class.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.mw.ConnectionState;
import com.raldalia.platform.mw.communication.ti.TICommunication;
import com.raldalia.platform.mw.communication.ti.TICommunicationCallback;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ble.config.Configuration;
import com.raldalia.platform.toy.controller.ToyController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The TI console toy. Exposes the toy's ports through its TICommunication. Every configured port
 * alias is routed to the controller that declared it, and connection events are reported back to
 * the scanner.
 */
public class RaldaliaBLEToy extends RaldaliaToy {

    /**
     * Console this toy talks through; the callback is registered on it in the constructor before
     * connect() is called.
     */
    private TICommunication mConsole;
    /**
     * Port alias to owning controller; filled once in the constructor and used to dispatch each
     * incoming port value.
     */
    private Map<String, BLEToyController> mToyControllers;

    private RaldaliaBLEToyScanner mToyScanner;
    private String mSecureSerialNumber;

    /**
     * Ports whose first data update marks the toy as connected; emptied on that first update.
     */
    private List<String> mPortsToUpdateAfterConnection;

    /**
     * init a new RaldaliaBLEToy object.
     *
     * @param configuration the Toy's configuration
     * @param console       device's TICommunication
     * @param toyScanner    a reference to Scanner
     */
    public RaldaliaBLEToy(Configuration configuration, TICommunication console, RaldaliaBLEToyScanner toyScanner) {
        super(configuration, new BLEToyControllerFactory());
        mConsole = console;
        // Field initializers run before the constructor body, so mConsoleCallback is already
        // non-null here and receives every event from connect() onward.
        mConsole.setCallback(mConsoleCallback);
        console.connect();

        mToyScanner = toyScanner;

        mPortsToUpdateAfterConnection = new ArrayList<>();

        // map every configured port alias to the controller that owns it
        mToyControllers = new HashMap<>();
        // If two controllers declare the same alias, the later one in iteration order overwrites
        // the earlier mapping.
        for (ToyController toyController : getToyControllers().values()) {
            Map<String, Object> configuredPorts = ((BLEToyController) toyController).getPortConfig();
            for (String portAlias : configuredPorts.keySet()) {
                mToyControllers.put(portAlias, (BLEToyController) toyController);
            }
        }

    }

    /**
     * Called before connection completes; while this list is non-empty, onPortConfigUpdated
     * requests these ports instead of reporting the toy connected.
     */
    void addPortsToUpdateAfterConnection(String portName) {
        mPortsToUpdateAfterConnection.add(portName);
    }

    /**
     * Returns null both when no controller owns the alias and when the owner does not implement
     * DataUpdateListener.
     */
    private BLEToyController.DataUpdateListener getBLEDataReceiverToyController(String portAlias) {
        BLEToyController toyController = mToyControllers.get(portAlias);
        return toyController instanceof BLEToyController.DataUpdateListener
                ? (BLEToyController.DataUpdateListener) toyController : null;
    }

    /**
     * Merges every controller's port config into one map; on a duplicate alias the last putAll
     * wins.
     */
    private Map<String, Object> getPortConfig() {
        Map<String, Object> portConfig = new HashMap<>();
        for (ToyController toyController : getToyControllers().values()) {
            portConfig.putAll(((BLEToyController) toyController).getPortConfig());
        }
        return portConfig;
    }

    private void configConsoleByToyControllers() {
        for (ToyController toyController : getToyControllers().values()) {
            configConsoleByToyController((BLEToyController) toyController);
        }
    }

    /**
     * Controllers that are not ConsoleConfigurizer are skipped.
     */
    private void configConsoleByToyController(BLEToyController toyController) {
        if (toyController instanceof ConsoleConfigurizer)
            ((ConsoleConfigurizer) toyController).configConsole(mConsole);
    }

    private TICommunicationCallback mConsoleCallback = new TICommunicationCallback() {

        @Override
        public void onPortDataUpdated(TICommunication sender, Map<String, Object> portValues) {
            // A non-empty pending list means this is the first data update after config; replacing
            // the list makes later updates take the normal path.
            boolean isFirstPortUpdate = mPortsToUpdateAfterConnection.size() != 0;
            if (isFirstPortUpdate)
                mPortsToUpdateAfterConnection = new ArrayList<>();
            for (String portAlias : portValues.keySet()) {

                BLEToyController.DataUpdateListener toyController = getBLEDataReceiverToyController(portAlias);
                if (toyController == null) {
                    // TimeStamp arrives without an owning controller and is ignored; any other
                    // unknown alias aborts the whole update.
                    if (!portAlias.equals("TimeStamp"))
                        throw new RaldaliaToyException("received call for port alias " + portAlias + ", but controller was not found");
                    continue; // TimeStamp
                }
                Object value = portValues.get(portAlias);
                toyController.onDataUpdated(portAlias, value);
            }

            // Reported only after all values have been dispatched, so listeners see controllers
            // already holding their first data.
            if (isFirstPortUpdate)
                mToyScanner.onToyConnected(RaldaliaBLEToy.this);
        }

        @Override
        public void onConnectionStateUpdated(TICommunication sender, ConnectionState connectionState, int connectionError) {
            if (connectionState == ConnectionState.CONNECTED) {
                // Stored as text; stays null until this state arrives, and is cleared again on
                // disconnect.
                mSecureSerialNumber = String.valueOf(mConsole.getSerialNumber());
                mConsole.updatePortConfig(getPortConfig());
            } else if (connectionState == ConnectionState.NOT_CONNECTED && connectionError == 5 || connectionError == 2) {
                mSecureSerialNumber = null;
                if(mToyDisconnectListener != null)
                    mToyDisconnectListener.onToyDisconnected(RaldaliaBLEToy.this);
                invokeToyDisconnected();
            }
        }

        @Override
        public void onPortConfigUpdated(TICommunication sender, boolean isValid) {
            if (isValid) {
                // Runs only for a valid config; if the config is invalid the toy is never reported
                // connected.
                mConsole.updatePortSamplePeriod(getSampleRate());
                configConsoleByToyControllers();
                // With no queued ports the toy counts as connected now; otherwise the ports are
                // requested and the connected report waits for onPortDataUpdated.
                if (mPortsToUpdateAfterConnection.size() == 0)
                    mToyScanner.onToyConnected(RaldaliaBLEToy.this);
                else mConsole.updatePortData(mPortsToUpdateAfterConnection.toArray(
                        new String[mPortsToUpdateAfterConnection.size()]));
            }
        }
    };

    public interface ToyDisconnectListener {
        void onToyDisconnected(RaldaliaBLEToy toy);
    }

    /**
     * Optional; null is allowed and is checked before use.
     */
    private ToyDisconnectListener mToyDisconnectListener;

    public void setOnToyDisconnectedListener(ToyDisconnectListener listener) {
        mToyDisconnectListener = listener;
    }

    /**
     * disconnect from the peripheral device
     */
    @Override
    public void disconnect() {
        mConsole.disconnect();
    }

    void sendData(Map<String, Object> data) {
        // Writes are skipped silently when there is no console.
        if (mConsole != null)
            mConsole.writePortData(data);
    }

    @Override
    public int getToyTypeId() {
        return mConsole.getToyInfo().getToyTypeId();
    }

    @Override
    public String getFirmwareVersion() {
        return mConsole.getFirmwareVersion();
    }

    @Override
    public String getSecureSerialNumber() {
        // Null until a CONNECTED state has been received.
        return mSecureSerialNumber;
    }
}
