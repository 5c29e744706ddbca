/*
 * Writes a fixed byte array to a characteristic. The value is set on the characteristic object
 * first because writeCharacteristic sends whatever value that object holds when called.
 */
package com.raldalia.platform.mw.communication.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class WriteCharacteristicStrategy extends BluetoothGattStrategy {
    private byte[] mData;

    public WriteCharacteristicStrategy(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        super(gatt, characteristic);
        this.mData = data;
    }

    @Override
    public void handleGattAction() {
        mCharacteristic.setValue(mData);
        mGatt.writeCharacteristic(mCharacteristic);
    }
}
