/*
 * Process-wide scanner that finds toy communications and builds toys for them from a JSON
 * configuration, reporting discoveries, connections and failures to registered listeners. In
 * SCAN_ONLY mode found communications are kept by unique ID for a later connectToy(int, String).
 * In SCAN_AND_CONNECT mode each one is turned into a toy at once. Toys count as connecting until
 * they call onToyConnected, and once mMaxToys have connected the scan stops and the remaining
 * connecting toys are disconnected.
 */
package com.raldalia.platform.toy.ble;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.MiddlewareFactory;
import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.mw.communication.dialog.DialogMiddlewareFactory;
import com.raldalia.platform.mw.communication.ti.TIMiddlewareFactory;
import com.raldalia.platform.mw.scanner.LECommunicationScanner;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.RaldaliaToyFactory;
import com.raldalia.platform.toy.ble.config.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RaldaliaBLEToyScanner {

	private static final String TAG = RaldaliaBLEToyScanner.class.getSimpleName();

	private static RaldaliaBLEToyScanner sToyScanner;


    private LECommunicationScanner mScanner;
    private Configuration mConfig;
    /**
     * Filled only in SCAN_ONLY mode, keyed by ToyInfo unique ID, and cleared by stop().
     */
    private Map<Integer, Communication> mDiscoveredComms;
    /**
     * Toys created but not yet reported connected; stop() disconnects whatever is still here.
     */
    private Set<RaldaliaToy> mConnectingToys;
    private int mMaxToys;
    private int mConnectedToys;
    private ScanMode mScanMode;
    private Set<Listener> mToyConnectedListeners;
    /**
     * Tried in registration order: TI first, then Dialog.
     */
    private List<RaldaliaToyFactory> mToyFactories;


    private LECommunicationScanner.Listener mScanUpdated = new LECommunicationScanner.Listener() {
        @Override
        public void onCommunicationFound(Communication communication, ToyInfo toyInfo) {
            if (mScanMode == ScanMode.SCAN_AND_CONNECT)
                connectCommunicationToyToCommunication(communication);
            else mDiscoveredComms.put(communication.getToyInfo().getUniqueId(), communication);

            // Iterates over a copy, so a listener that adds or removes listeners inside its
            // callback does not disturb the loop.
            for (Listener callback : new ArrayList<>(mToyConnectedListeners)) {
                callback.onToyInfoFound(toyInfo);
            }
        }
    };

    private RaldaliaBLEToyScanner(Context context){
        if(context == null)
            throw new IllegalArgumentException("Context can't be null");
        Log.d(TAG, "Initializing Raldalia RaldaliaBLEToyScanner 2.14.0");
        mScanner = LECommunicationScanner.getScanner(context.getApplicationContext());
        mDiscoveredComms = new HashMap<>();
        mConnectingToys = new HashSet<>();
        mToyConnectedListeners = new HashSet<>();
        mToyFactories = new ArrayList<>();

        addToyExtension(new TIToyFactory());
        addCommunicationExtension(new TIMiddlewareFactory());

        addToyExtension(new DialogToyFactory());
        addCommunicationExtension(new DialogMiddlewareFactory());
    }

    /**
     * Later calls return the first instance, and the context passed to them is ignored.
     */
    public static RaldaliaBLEToyScanner get(Context context) {
        if (sToyScanner == null)
            sToyScanner = new RaldaliaBLEToyScanner(context);
        return sToyScanner;
    }

    private void addCommunicationExtension(MiddlewareFactory factory) {
        mScanner.addMiddlewareFactory(factory);
    }

    private void addToyExtension(RaldaliaToyFactory factory) {
        mToyFactories.add(factory);
    }



    /**
     * addOnToyConnectedListener add toy connected callback to the scanner.
     *
     * @param listener the toy connection callback.
     */
    public void addOnToyConnectedListener(Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        mToyConnectedListeners.add(listener);
    }

    public void removeOnToyConnectedListener(Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        mToyConnectedListeners.remove(listener);
    }


    public void scanForToys() {
        mScanMode = ScanMode.SCAN_ONLY;
        mConnectedToys = 0;
        mMaxToys = 1;
        startScan();
    }

    private void disconnectConnectingToys() {
        for (RaldaliaToy toy : mConnectingToys)
            toy.disconnect();
    }

    public void connectToy(String toyConfiguration) {
        connectToys(toyConfiguration, 1);
    }

    /**
     * The configuration parsed here becomes mConfig for this toy; the ID must come from a
     * SCAN_ONLY discovery that stop() has not yet cleared.
     */
    public void connectToy(int UniqueID, String toyConfiguration) {
        parseToyConfig(toyConfiguration);
        Communication communication = mDiscoveredComms.get(UniqueID);
        if (communication != null) {
            connectCommunicationToyToCommunication(communication);
        } else
            throw new IllegalArgumentException(String.format("Communication with UniqueID %d was not found", UniqueID));
    }

    private void connectToys(String toyConfiguration, int maxToys) {
        mScanMode = ScanMode.SCAN_AND_CONNECT;
        mConnectedToys = 0;
        mMaxToys = maxToys;
        parseToyConfig(toyConfiguration);
        startScan();
    }

    /**
     * JsonSyntaxException is a subclass of JsonParseException in Gson, so it must be caught first
     * to keep the syntax message.
     */
    private void parseToyConfig(String toyConfiguration) {
        try {
            mConfig = new Gson().fromJson(toyConfiguration, Configuration.class);
        } catch (JsonSyntaxException e) {
            throw new RaldaliaToyException("invalid Toy Configuration syntax: " + e.getMessage());
        } catch (JsonParseException e) {
            throw new RaldaliaToyException("Could not parse Toy Configuration");
        }
    }

    private void startScan() {
        mScanner.scan(getCriteriaMap(), mScanUpdated);
    }


    public void stop() {
        disconnectConnectingToys();
        mScanner.stopScan();
        mDiscoveredComms.clear();
        mConnectingToys.clear();
    }

    /**
     * Yields an empty map when there is no config or no toy type ID; e.g. a type ID of 7 gives
     * {CriteriaToyTypeID=7}.
     */
    private Map<String, Integer> getCriteriaMap() {
        Map<String, Integer> communicationCriteria = new HashMap<>();

        if (mConfig != null) {
            Integer toyTypeId = mConfig.getToyTypeId();
            if (toyTypeId != null) {
                communicationCriteria.put("CriteriaToyTypeID", toyTypeId);
            }
        }

        return communicationCriteria;
    }

    private void connectCommunicationToyToCommunication(Communication communication) {
        // A communication that failed pre-configuration gets no toy and is reported through
        // onFailedToConnect instead.
        if (!communication.getToyInfo().hasFailedToPreConfigure()) {
            RaldaliaToy toy = null;
            // The first factory that returns a toy wins; creating the toy already starts its
            // connection.
            for (RaldaliaToyFactory factory : mToyFactories) {
                toy = factory.createToy(mConfig, communication, this);
                if (toy != null)
                    break;
            }
            if (toy != null)
                mConnectingToys.add(toy);
            else throw new RuntimeException("A communication of type " + communication + " was found, no compatible toy class exist");
        } else invokeConnectionFailed(communication.getToyInfo());
    }

    /**
     * Called by toys; e.g. with mMaxToys 1 the first call notifies listeners, raises the count to
     * 1 and stops scanning.
     */
    public void onToyConnected(RaldaliaToy toy) {
        if (mConnectedToys < mMaxToys) {
            mConnectingToys.remove(toy);
            mConnectedToys++;
            for (Listener callback : new ArrayList<>(mToyConnectedListeners)) {
                callback.onToyConnected(toy);
            }
        }
        // Checked separately, so a call arriving after the limit is reached skips the listeners
        // but still calls stop().
        if (mConnectedToys >= mMaxToys) {
            stop();
        }
    }


    void invokeConnectionFailed(ToyInfo toyInfo) {
        for (Listener callback : new ArrayList<>(mToyConnectedListeners)) {
            callback.onFailedToConnect(toyInfo);
        }
    }

    private enum ScanMode {
        SCAN_ONLY,
        SCAN_AND_CONNECT
    }

    /**
     * An abstract class rather than an interface, so onToyInfoFound can have an empty default.
     */
    public abstract static class Listener {
        /**
         * An interface to receive callback when a toy with specific configuration just connected to the application.
         *
         * @see #addOnToyConnectedListener(RaldaliaBLEToyScanner.Listener)
         */
        public abstract void onToyConnected(RaldaliaToy toy);

        /**
         * Failed to connect the toy
         */
        public abstract void onFailedToConnect(ToyInfo toy);

        public void onToyInfoFound(ToyInfo toyInfo) {
        }
    }
}
