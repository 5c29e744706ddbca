package com.raldalia.standin;

import static com.raldalia.platform.mw.communication.dialog.DialogCommunication.*;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.raldalia.platform.mw.communication.dialog.FileWriteStatus;
import com.raldalia.platform.mw.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a toy built on a Dialog board. It advertises the Dialog service with its
 * manufacturer data, offers the Raldalia and device-information services, receives files and its
 * configuration, formats drives, drives its outputs, and lets a caller act as the toy's user.
 */
public class DialogBoardStandIn extends ToyStandIn {

    private static final byte CREATE_FILE = (byte) 0xf6;
    private static final byte FORMAT_DRIVE = (byte) 0xf9;
    private static final int CONFIGURATION_DRIVE = 4;
    private static final int DIGITAL_OUT = 0;
    private static final int PACKETS_PER_CHUNK = 244;
    private static final int DIGITAL_IN_BYTES = 17;

    private final byte[] mManufacturerData;
    private final String mFirmwareVersion;
    private final List<UUID> mRawCharacteristics = new ArrayList<>();
    private final List<ReceivedFile> mFiles = new ArrayList<>();
    private final Map<Integer, List<String>> mDigitalOutPads = new HashMap<>();
    private final Map<String, Integer> mOutputLevels = new LinkedHashMap<>();
    private final byte[] mDigitalInLevels = new byte[DIGITAL_IN_BYTES];
    private ReceivedFile mFile;
    private int mPacketsInChunk;
    private FileWriteStatus mNextFileFailure;

    /** A file the toy received. */
    public static class ReceivedFile {
        public final String name;
        public final int drive;
        public final int size;
        public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        ReceivedFile(String name, int drive, int size) {
            this.name = name;
            this.drive = drive;
            this.size = size;
        }
    }

    /**
     * @param flags bit 0: pre-configured, bit 1: its pre-configuration succeeded.
     */
    public DialogBoardStandIn(Context context, String address, int toyTypeId, int counter, int flags, String firmwareVersion) {
        super(context, address);
        mManufacturerData = ByteBuffer.allocate(8).put((byte) 0x01).put((byte) flags)
                .put((byte) toyTypeId).put((byte) (toyTypeId >> 8)).putInt(counter).array();
        mFirmwareVersion = firmwareVersion;
        // the inputs idle high
        Arrays.fill(mDigitalInLevels, (byte) 0xFF);
    }

    /** Offers a raw characteristic in the Raldalia service too. */
    public void addRawCharacteristic(UUID characteristic) {
        mRawCharacteristics.add(characteristic);
    }

    /**
     * The next file fails: CREATION_FAILED answers its creation, CLOSE_FAILED its close.
     */
    public void failNextFile(FileWriteStatus failure) {
        mNextFileFailure = failure;
    }

    /** The files received so far, the configuration among them. */
    public List<ReceivedFile> files() {
        return mFiles;
    }

    /** The level of each digital output, by its "port.pin" pad, as last written. */
    public Map<String, Integer> outputLevels() {
        return mOutputLevels;
    }

    // region the toy's user

    /** Sets a digital input's level and reports all of them, as the board does. */
    public void setDigitalIn(int componentId, int level) {
        int bit = 1 << (componentId % 8);
        mDigitalInLevels[componentId / 8] = (byte) (level == 0 ? mDigitalInLevels[componentId / 8] & ~bit : mDigitalInLevels[componentId / 8] | bit);
        reportDigitalIn();
    }

    /** An accelerometer sample, in g on each axis. */
    public void sendAccelerometer(int componentId, double x, double y, double z, int timeStamp) {
        notifyApp(BLE_ACCELEROMETER_UUID, packet(9).putShort((short) timeStamp).put((byte) componentId)
                .putShort((short) Math.round(x * 1024)).putShort((short) Math.round(y * 1024)).putShort((short) Math.round(z * 1024)).array());
    }

    /** Analog readings in one packet: pairs of component id and value. */
    public void sendAnalog(int... componentIdsAndValues) {
        ByteBuffer packet = packet(2 + componentIdsAndValues.length / 2 * 3).putShort((short) 0);
        for (int i = 0; i < componentIdsAndValues.length; i += 2) {
            packet.put((byte) componentIdsAndValues[i]).putShort((short) componentIdsAndValues[i + 1]);
        }
        notifyApp(BLE_ANALOG_IN_UUID, packet.array());
    }

    public void sendColour(int componentId, int red, int green, int blue, int clear) {
        notifyApp(BLE_COLOUR_SENSOR_UUID, packet(9).put((byte) componentId).putShort((short) red).putShort((short) green)
                .putShort((short) blue).putShort((short) clear).array());
    }

    /** The tags now on the reader. */
    public void sendTags(int componentId, int... tags) {
        ByteBuffer packet = packet(4 + tags.length).putShort((short) 0).put((byte) componentId).put((byte) tags.length);
        for (int tag : tags) {
            packet.put((byte) tag);
        }
        notifyApp(BLE_RFID_UUID, packet.array());
    }

    /** A packet on a raw characteristic, as it is. */
    public void sendRaw(UUID characteristic, byte[] packet) {
        notifyApp(characteristic, packet);
    }

    // endregion

    @Override
    protected byte[] advertisement() {
        return advertisement(null, BLE_RALDALIA_SERVICE_UUID, mManufacturerData);
    }

    @Override
    protected List<BluetoothGattService> services() {
        Map<UUID, byte[]> raldalia = new HashMap<>();
        for (UUID characteristic : Arrays.asList(BLE_FILE_STREAM_READ_UUID, BLE_FILE_STREAM_WRITE_UUID, BLE_COLOUR_SENSOR_UUID,
                BLE_DIGITAL_OUTPUT_UUID, BLE_DIGITAL_INPUT_UUID, BLE_ACCELEROMETER_UUID, BLE_ANALOG_IN_UUID, BLE_RFID_UUID)) {
            raldalia.put(characteristic, new byte[0]);
        }
        for (UUID characteristic : mRawCharacteristics) {
            raldalia.put(characteristic, new byte[0]);
        }
        return Arrays.asList(service(BLE_RALDALIA_SERVICE_UUID, raldalia),
                service(BLE_DEVICE_INFO_SERVICE_UUID, Map.of(BLE_FIRMWARE_VERSION_STRING_UUID, mFirmwareVersion.getBytes())));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (BLE_FILE_STREAM_WRITE_UUID.equals(characteristic)) {
            onFileStreamWrite(value);
        } else if (BLE_DIGITAL_OUTPUT_UUID.equals(characteristic)) {
            // [component id, 0, one bit per output in configuration order]
            List<String> pads = mDigitalOutPads.get(value[0] & 0xFF);
            for (int i = 0; i < pads.size(); i++) {
                mOutputLevels.put(pads.get(i), (value[2 + i / 8] >> (i % 8)) & 1);
            }
        }
    }

    private void onFileStreamWrite(byte[] value) {
        if (mFile == null && value[0] == CREATE_FILE && mNextFileFailure == FileWriteStatus.CREATION_FAILED) {
            mNextFileFailure = null;
            reply(FileWriteStatus.CREATION_FAILED);
        } else if (mFile == null && value[0] == CREATE_FILE) {
            // [command, drive, size (4 bytes), name length, name]
            mFile = new ReceivedFile(new String(value, 7, value[6]), value[1], ByteUtils.bytesToInt(value, 2));
            mPacketsInChunk = 0;
            reply(FileWriteStatus.CREATED_OK);
        } else if (mFile == null && value[0] == FORMAT_DRIVE) {
            reply(FileWriteStatus.FORMAT_COMPLETE);
        } else if (mFile != null) {
            // [sequence number, data]
            mFile.bytes.write(value, 1, value.length - 1);
            if (mFile.bytes.size() == mFile.size) {
                ReceivedFile file = mFile;
                mFile = null;
                if (mNextFileFailure == FileWriteStatus.CLOSE_FAILED) {
                    mNextFileFailure = null;
                    reply(FileWriteStatus.CLOSE_FAILED);
                    return;
                }
                mFiles.add(file);
                reply(FileWriteStatus.CLOSED_OK);
                if (file.drive == CONFIGURATION_DRIVE) {
                    readConfiguration(file.bytes.toByteArray());
                    reportDigitalIn();
                }
            } else if (++mPacketsInChunk == PACKETS_PER_CHUNK) {
                mPacketsInChunk = 0;
                byte[] chunkReceived = new byte[5];
                chunkReceived[0] = (byte) FileWriteStatus.CHUNK_RECEIVED_OK.getCode();
                ByteUtils.intToByteArray(mFile.bytes.size(), chunkReceived, 1);
                notifyApp(BLE_FILE_STREAM_WRITE_UUID, chunkReceived);
            }
        }
    }

    /** Learns which pad each digital output bit drives: entries [length, component id, type, data]. */
    private void readConfiguration(byte[] configuration) {
        for (int i = 0; i < configuration.length; i += 3 + configuration[i]) {
            if (configuration[i + 2] == DIGITAL_OUT) {
                List<String> pads = new ArrayList<>();
                // each output is [0, port, pin, initial level]
                for (int j = i + 3; j < i + 3 + configuration[i]; j += 4) {
                    pads.add(configuration[j + 1] + "." + configuration[j + 2]);
                    mOutputLevels.put(pads.get(pads.size() - 1), (int) configuration[j + 3]);
                }
                mDigitalOutPads.put(configuration[i + 1] & 0xFF, pads);
            }
        }
    }

    private void reportDigitalIn() {
        // [time stamp (2 bytes), 0, one bit per component id]
        notifyApp(BLE_DIGITAL_INPUT_UUID, packet(3 + DIGITAL_IN_BYTES).putShort((short) 0).put((byte) 0).put(mDigitalInLevels).array());
    }

    private void reply(FileWriteStatus status) {
        notifyApp(BLE_FILE_STREAM_WRITE_UUID, new byte[] {(byte) status.getCode()});
    }

    private static ByteBuffer packet(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
