/*
 * Starts a read of the stored characteristic; readCharacteristic only begins the request, and the
 * value arrives later through the GATT callback.
 */
package com.raldalia.platform.mw.communication.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class ReadCharacteristicStrategy extends BluetoothGattStrategy {

    public ReadCharacteristicStrategy(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super(gatt, characteristic);
    }

    @Override
    public void handleGattAction() {
        mGatt.readCharacteristic(mCharacteristic);
    }
}
