/*
 * Turns notifications on or off for one characteristic by setting Android's local notification
 * flag and writing the 0x2902 client configuration descriptor. Both steps are needed, since the
 * local flag alone does not make the peripheral send.
 */
package com.raldalia.platform.mw.communication.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class SetNotificationStrategy extends BluetoothGattStrategy {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    private boolean mEnabled;

    public SetNotificationStrategy(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        super(gatt, characteristic);
        this.mEnabled = enabled;
    }

    @Override
    public void handleGattAction() {
        mGatt.setCharacteristicNotification(mCharacteristic, mEnabled);
        BluetoothGattDescriptor descriptor = mCharacteristic
                .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

        // Differs from SetIndicationStrategy only in this enable value.
        descriptor.setValue(mEnabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mGatt.writeDescriptor(descriptor);
    }


}
