/*
 * Turns indications on or off for one characteristic. It sets the local notification flag, then
 * writes the Client Characteristic Configuration descriptor (0x2902) so the peripheral starts or
 * stops sending.
 */
package com.raldalia.platform.mw.communication.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class SetIndicationStrategy extends BluetoothGattStrategy {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    private boolean mEnabled;

    public SetIndicationStrategy(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        super(gatt, characteristic);
        this.mEnabled = enabled;
    }

    @Override
    public void handleGattAction() {
        mGatt.setCharacteristicNotification(mCharacteristic, mEnabled);
        BluetoothGattDescriptor descriptor = mCharacteristic
                .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

        // Disabling writes the notification-disable value, which is all zeros and so clears
        // indications as well.
        descriptor.setValue(mEnabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mGatt.writeDescriptor(descriptor);
    }
}
