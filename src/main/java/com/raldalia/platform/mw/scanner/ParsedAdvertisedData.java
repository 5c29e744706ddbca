package com.raldalia.platform.mw.scanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A raw BLE advertisement split into its data structures, each [length, type, data...]. Multi-byte
 * values come low byte first.
 */
public class ParsedAdvertisedData {

    private static final int TYPE_SERVICES_16_BIT_INCOMPLETE = 0x02;
    private static final int TYPE_SERVICES_128_BIT_COMPLETE = 0x07;
    private static final int TYPE_SHORT_NAME = 0x08;
    private static final int TYPE_COMPLETE_NAME = 0x09;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private String mName;
    private Set<UUID> mServices = new HashSet<>();
    private byte[] mManufacturerData;

    public ParsedAdvertisedData(byte[] advertisedData) {
        int i = 0;
        while (i < advertisedData.length && advertisedData[i] != 0) {
            int length = advertisedData[i] & 0xFF;
            int type = advertisedData[i + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(advertisedData, i + 2, Math.min(i + 1 + length, advertisedData.length));
            i += length + 1;

            if (type == TYPE_SHORT_NAME || type == TYPE_COMPLETE_NAME) {
                mName = new String(data);
            } else if (type == TYPE_MANUFACTURER_DATA) {
                mManufacturerData = data;
            } else if (type >= TYPE_SERVICES_16_BIT_INCOMPLETE && type <= TYPE_SERVICES_128_BIT_COMPLETE) {
                // 0x02/0x03 list 16-bit, 0x04/0x05 32-bit and 0x06/0x07 128-bit service UUIDs
                int uuidSize = type <= 0x03 ? 2 : type <= 0x05 ? 4 : 16;
                ByteBuffer uuids = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                while (uuids.remaining() >= uuidSize) {
                    if (uuidSize == 16) {
                        long lsb = uuids.getLong();
                        mServices.add(new UUID(uuids.getLong(), lsb));
                    } else {
                        long shortUuid = uuidSize == 2 ? uuids.getShort() & 0xFFFFL : uuids.getInt() & 0xFFFFFFFFL;
                        mServices.add(new UUID((shortUuid << 32) | 0x1000L, BASE_UUID_LSB));
                    }
                }
            }
        }
    }

    /**
     * @return the local name, or null when none is advertised.
     */
    public String getName() {
        return mName;
    }

    public Set<UUID> getServices() {
        return mServices;
    }

    /**
     * @return the manufacturer specific data as advertised, or null when there is none.
     */
    public byte[] getManufacturerData() {
        return mManufacturerData;
    }
}
