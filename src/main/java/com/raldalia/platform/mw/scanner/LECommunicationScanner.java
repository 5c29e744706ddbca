/*
 * Process-wide BLE scanner that turns advertisements into Communication objects. scan stores the
 * criteria and listener, empties the per-scan device map and starts a legacy LE scan. For each
 * advertisement, the callback parses it and asks each factory in turn. The first factory that
 * returns a ToyInfo settles that advertisement: if the toy passes the type filter and its device
 * is new in this scan, that factory builds the communication, which is recorded and handed to the
 * listener. Factories added after a scan starts are asked from the next advertisement on. The
 * callback calls get on the criteria, so scan needs a non-null map.
 */
package com.raldalia.platform.mw.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.MiddlewareFactory;
import com.raldalia.platform.mw.communication.ToyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide BLE scanner. Each advertisement is offered to the middleware factories in the order
 * they were added; the first that recognises it builds the device's communication, once per device
 * and scan.
 */
public class LECommunicationScanner {

    /**
     * Key read from the scan criteria; when it is absent, toys of every type id are reported.
     */
    private static final String CRITERIA_TOY_TYPE_ID = "CriteriaToyTypeID";

    private static LECommunicationScanner sScanner;

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private List<MiddlewareFactory> mMiddlewareFactories;
    /**
     * Devices already reported in the current scan; scan clears it, so a new scan reports the same
     * device again with a freshly built communication.
     */
    private Map<BluetoothDevice, Communication> mCommunications;
    private Map<String, Integer> mCriteria;
    private Listener mListener;

    public interface Listener {
        void onCommunicationFound(Communication communication, ToyInfo toyInfo);
    }

    private LECommunicationScanner(Context context) {
        mContext = context;
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mMiddlewareFactories = new ArrayList<>();
        mCommunications = new HashMap<>();
    }

    /**
     * Only the first call's context is used.
     */
    public static LECommunicationScanner getScanner(Context context) {
        if (sScanner == null) {
            sScanner = new LECommunicationScanner(context);
        }
        return sScanner;
    }

    public void addMiddlewareFactory(MiddlewareFactory factory) {
        mMiddlewareFactories.add(factory);
    }

    /**
     * Starts a scan. With "CriteriaToyTypeID" in the criteria only toys of that type id are
     * reported.
     */
    public void scan(Map<String, Integer> criteria, Listener listener) {
        mCriteria = criteria;
        mListener = listener;
        mCommunications.clear();
        // stopScan passes the same callback instance, which is what lets the adapter stop this
        // scan.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    public void stopScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ParsedAdvertisedData advertisedData = new ParsedAdvertisedData(scanRecord);
            for (MiddlewareFactory factory : mMiddlewareFactories) {
                ToyInfo toyInfo = factory.parseAdvertisement(advertisedData);
                if (toyInfo != null) {
                    // For example, with criteria {"CriteriaToyTypeID": 7}, a toy whose ToyInfo
                    // gives type id 9 is recognised but not reported.
                    Integer toyTypeId = mCriteria.get(CRITERIA_TOY_TYPE_ID);
                    if ((toyTypeId == null || toyTypeId == toyInfo.getToyTypeId()) && !mCommunications.containsKey(device)) {
                        Communication communication = factory.buildCommunication(mContext, device, toyInfo);
                        mCommunications.put(device, communication);
                        mListener.onCommunicationFound(communication, toyInfo);
                    }
                    // Returns after the first factory that recognises the advertisement, even when
                    // the toy was filtered out or already reported, so later factories never see
                    // it.
                    return;
                }
            }
        }
    };
}
