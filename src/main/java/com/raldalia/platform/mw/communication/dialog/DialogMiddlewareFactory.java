/*
 * Recognizes Dialog-based toys from BLE advertisements and creates their connections.
 * parseAdvertisement requires the scan service UUID among the advertised services. It then splits
 * the manufacturer data into a code byte, a flags byte and serial-number bytes. A ToyInfo is built
 * from two flag bits and the serial's toy type and counter, and buildCommunication later turns
 * such a ToyInfo into a DialogCommunication.
 */
package com.raldalia.platform.mw.communication.dialog;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.raldalia.platform.Ensure;
import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.MiddlewareFactory;
import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.mw.scanner.ParsedAdvertisedData;
import com.raldalia.platform.mw.ssn.DialogSerialNumber;

import java.util.Arrays;
import java.util.UUID;

public class DialogMiddlewareFactory implements MiddlewareFactory {
    private static final String RALDALIA_DIALOG_SERVICE_UUID = "0000AFB2-C919-E493-E74B-A26912E081FA";

    @Override
    public ToyInfo parseAdvertisement(ParsedAdvertisedData advertisementData) {
        // Stays null when the service is not advertised or the manufacturer data is under two
        // bytes, so null means the advertisement was not recognized.
        ToyInfo parsedData = null;
        if (isDialogPeripheral(advertisementData)) {
            RaldaliaAdvData raldaliaAdvData = parseManufacturerSpecificData(advertisementData.getManufacturerData());
            if (raldaliaAdvData != null) {
                boolean isCloudConfigured = parseIsPreConfiguredFlag(raldaliaAdvData.flags);
                boolean isCloudConfigSuccessful = parsePreConfiguredSuccessfullyFlag(raldaliaAdvData.flags);
                int toyTypeId = raldaliaAdvData.ssn.getToyTypeId();
                // The serial's counter serves as the system id.
                int systemId = raldaliaAdvData.ssn.getCounter();
                parsedData = new ToyInfo(toyTypeId, systemId, isCloudConfigured,isCloudConfigSuccessful);
            }
        }
        return parsedData;
    }

    private boolean parsePreConfiguredSuccessfullyFlag(int flags) {
        //Bit 1 IS_CLOUD_CONFIG_SUCCESSFUL
        return (((flags >> 1) & 0x01) == 0x01);
    }

    private boolean parseIsPreConfiguredFlag(int flags) {
        int mask = 0x01;

        // Tests bit 0, so flags 0x03 gives true and 0x02 gives false.
        return ((flags & mask) == 0x01);
    }

    @Override
    public Communication buildCommunication(Context context, BluetoothDevice bluetoothDevice, ToyInfo toyInfo) {
        return new DialogCommunication(context, bluetoothDevice, toyInfo);
    }

    @Override
    public UUID getServiceToScanFor() {
        return UUID.fromString(RALDALIA_DIALOG_SERVICE_UUID);
    }

    /**
     * UUID equality compares values, so the upper-case hex in the constant still matches.
     */
    boolean isDialogPeripheral(ParsedAdvertisedData advData) {
        // peripheral with services
        return advData.getServices().contains(getServiceToScanFor());
    }


    public static class RaldaliaAdvData {
        public int manufacturerCode;
        public int flags;
        public DialogSerialNumber ssn;
    }

    /**
     * Bytes are read unsigned through & 0xFF, and with exactly two bytes the serial gets an empty
     * array. For example, 01 03 followed by serial bytes gives code 1 and flags 3, with both flag
     * bits set.
     */
    private RaldaliaAdvData parseManufacturerSpecificData(byte[] bytes) {
        Ensure.notNull(bytes, "missing manufacturer specific data");
        if (bytes.length < 2) {
            return null;
        }
        RaldaliaAdvData advData = new RaldaliaAdvData();
        int i = 0;
        advData.manufacturerCode = (bytes[i++] & 0xFF);
        advData.flags = (bytes[i++] & 0xFF);
        byte[] bssn = Arrays.copyOfRange(bytes, i, bytes.length);
        advData.ssn = new DialogSerialNumber(bssn);
        return advData;
    }
}
