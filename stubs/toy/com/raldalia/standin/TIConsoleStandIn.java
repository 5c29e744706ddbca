package com.raldalia.standin;

import static com.raldalia.platform.mw.communication.ti.TICommunication.BLE_DEVINFO_CHRC_SW_REV_UUID;
import static com.raldalia.platform.mw.communication.ti.TICommunication.BLE_DEVINFO_CHRC_SYSTEMID_UUID;
import static com.raldalia.platform.mw.communication.ti.TICommunication.BLE_DEVINFO_SERVICE_UUID;
import static com.raldalia.platform.mw.communication.ti.TICommunication.RALDALIA_BLE_SERVICE_UUID;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.raldalia.platform.mw.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a TI console toy. It advertises as a console, offers the console service with its
 * characteristics at their offsets and the device-information service, and answers the secure
 * serial number reads with a blob that nobody signed.
 */
public class TIConsoleStandIn extends ToyStandIn {

    private static final String NAME = "RaldaliaConsole";
    private static final UUID CONSOLE_SERVICE = UUID.fromString(RALDALIA_BLE_SERVICE_UUID);
    private static final int[] CHARACTERISTIC_OFFSETS = {0x01, 0x02, 0x03, 0x04, 0x20, 0x21, 0x22, 0x23, 0x24, 0x28, 0x29, 0x2A,
            0x40, 0x4F, 0x50, 0x54, 0x58, 0x60, 0x64, 0x68, 0x6C};
    private static final int SECURE_SERIAL_NUMBER_OFFSET = 0x22;
    private static final int SECURE_SERIAL_NUMBER_READ_INIT_OFFSET = 0x24;
    private static final int SECURE_SERIAL_NUMBER_PACKET_DATA = 16;

    private final byte[] mManufacturerData;
    private final String mFirmwareVersion;
    private final byte[] mSecureSerialNumber = new byte[276];
    private int mSecureSerialNumberPacket;
    private int mSecureSerialNumberPacketsRead;

    public TIConsoleStandIn(Context context, String address, int systemId, int toyTypeId, int counter, String firmwareVersion) {
        super(context, address);
        mManufacturerData = ByteBuffer.allocate(8).put((byte) 0x01).put((byte) 0)
                .putShort((short) systemId).putShort((short) toyTypeId).putShort((short) counter).array();
        mFirmwareVersion = firmwareVersion;
        // the serial number: toy type id (low byte first), counter, then a signature left empty
        mSecureSerialNumber[0] = (byte) toyTypeId;
        mSecureSerialNumber[1] = (byte) (toyTypeId >> 8);
        ByteUtils.intToByteArray(counter, mSecureSerialNumber, 2);
    }

    /** How many secure serial number packets the app read. */
    public int secureSerialNumberPacketsRead() {
        return mSecureSerialNumberPacketsRead;
    }

    @Override
    protected byte[] advertisement() {
        return advertisement(NAME, CONSOLE_SERVICE, mManufacturerData);
    }

    @Override
    protected List<BluetoothGattService> services() {
        Map<UUID, byte[]> console = new HashMap<>();
        for (int offset : CHARACTERISTIC_OFFSETS) {
            console.put(characteristic(offset), new byte[2]);
        }
        return Arrays.asList(service(CONSOLE_SERVICE, console), service(UUID.fromString(BLE_DEVINFO_SERVICE_UUID),
                Map.of(UUID.fromString(BLE_DEVINFO_CHRC_SYSTEMID_UUID), new byte[8],
                        UUID.fromString(BLE_DEVINFO_CHRC_SW_REV_UUID), mFirmwareVersion.getBytes())));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (characteristic.equals(characteristic(SECURE_SERIAL_NUMBER_READ_INIT_OFFSET))) {
            mSecureSerialNumberPacket = 0;
        }
    }

    /** The serial number is read in packets: [packet number (2 bytes, low first), 16 bytes]. */
    @Override
    protected byte[] onRead(UUID characteristic) {
        if (!characteristic.equals(characteristic(SECURE_SERIAL_NUMBER_OFFSET))) {
            return null;
        }
        int from = mSecureSerialNumberPacket * SECURE_SERIAL_NUMBER_PACKET_DATA;
        byte[] packet = new byte[2 + SECURE_SERIAL_NUMBER_PACKET_DATA];
        packet[0] = (byte) mSecureSerialNumberPacket++;
        System.arraycopy(mSecureSerialNumber, from, packet, 2, Math.min(SECURE_SERIAL_NUMBER_PACKET_DATA, mSecureSerialNumber.length - from));
        mSecureSerialNumberPacketsRead++;
        return packet;
    }

    /** The console's characteristics are its service's UUID with the offset added to the first byte. */
    private static UUID characteristic(int offset) {
        return new UUID(CONSOLE_SERVICE.getMostSignificantBits() + ((long) offset << 56), CONSOLE_SERVICE.getLeastSignificantBits());
    }
}
