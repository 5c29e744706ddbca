/*
 * Recognizes TI-based consoles from BLE advertisements and creates their connections.
 * parseAdvertisement accepts an advertisement only when isTIPeripheral passes and the manufacturer
 * data holds at least eight bytes. It then reads the system id and toy type id into a ToyInfo, and
 * buildCommunication turns such a ToyInfo into a TICommunication.
 */
package com.raldalia.platform.mw.communication.ti;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.MiddlewareFactory;
import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.mw.scanner.ParsedAdvertisedData;

import java.util.Set;
import java.util.UUID;

/**
 * A TI console must advertise both the service UUID and the exact name "RaldaliaConsole".
 */
public class TIMiddlewareFactory implements MiddlewareFactory {

    private final static String RALDALIA_TI_SERVICE_UUID = "00FFAFB2-C919-E493-E74B-A26912E081FA";
    private static final String TI_SCAN_ADV_NAME = "RaldaliaConsole";

    @Override
    public UUID getServiceToScanFor() {
        return UUID.fromString(RALDALIA_TI_SERVICE_UUID);
    }

    @Override
    public ToyInfo parseAdvertisement(ParsedAdvertisedData advertisementData) {
        // Null means the name, service or manufacturer data did not match. Unlike the Dialog path,
        // no configuration flags go into the ToyInfo.
        ToyInfo parsedData = null;

        if (isTIPeripheral(advertisementData)) {
            RaldaliaAdvConsoleData advConsoleData = parseManufacturerSpecificData(advertisementData.getManufacturerData());
            if (advConsoleData != null) {
                int toyTypeId = advConsoleData.toyTypeId;
                int systemId = advConsoleData.systemId;
                parsedData = new ToyInfo(toyTypeId, systemId);
            }
        }
        return parsedData;
    }

    @Override
    public Communication buildCommunication(Context context, BluetoothDevice bluetoothDevice, ToyInfo toyInfo) {
        return new TICommunication(context, bluetoothDevice, toyInfo);
    }

    private boolean isTIPeripheral(ParsedAdvertisedData advertisementData) {
        String peripheralAdvName = advertisementData.getName();
        Set<UUID> raldaliaServiceAdvSet = advertisementData.getServices();
        // The null check comes first so equals is never called on a missing name; the name match
        // is case-sensitive.
        return peripheralAdvName != null && raldaliaServiceAdvSet.contains(getServiceToScanFor())
                && peripheralAdvName.equals(TI_SCAN_ADV_NAME);
    }

    public static class RaldaliaAdvConsoleData {
        public int manufacturerCode;

        public int flags;

        public int systemId;

        public int toyTypeId;

        public int toySerial;
    }

    /**
     * Returns null for missing or short data instead of throwing. Example: bytes 01 00 12 34 00 05
     * 00 07 give systemId 0x1234 = 4660, toyTypeId 5 and toySerial 7.
     */
    private RaldaliaAdvConsoleData parseManufacturerSpecificData(byte[] bytes) {
        if (bytes == null || bytes.length < 8) {
            return null;
        }else {
            RaldaliaAdvConsoleData advData = new RaldaliaAdvConsoleData();
            int i = 0;
            advData.manufacturerCode = (bytes[i++] & 0xFF);
            advData.flags = (bytes[i++] & 0xFF);
            // each following field is two bytes, big-endian
            advData.systemId = ((bytes[i] & 0xFF) << 8) | (bytes[3] & 0xFF);
            // i advances past both bytes of the field; the second byte of each field is read at a
            // fixed index, which equals i + 1 at that point.
            i += 2;
            advData.toyTypeId = ((bytes[i] & 0xFF) << 8) | (bytes[5] & 0xFF);
            i += 2;
            advData.toySerial = ((bytes[i] & 0xFF) << 8) | (bytes[7] & 0xFF);
            return advData;
        }
    }
}
