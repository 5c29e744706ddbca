/*
 * Base for single GATT operations: a subclass captures a connection and characteristic at
 * construction and performs its action when handleGattAction is called.
 */
package com.raldalia.platform.mw.communication.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BluetoothGattStrategy {

    protected BluetoothGatt mGatt;
    protected BluetoothGattCharacteristic mCharacteristic;

    public BluetoothGattStrategy(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.mGatt = gatt;
        this.mCharacteristic = characteristic;
    }

    public abstract void handleGattAction();
}
