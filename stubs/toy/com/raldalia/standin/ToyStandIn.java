package com.raldalia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a toy, a Bluetooth LE device, over Robolectric's shadow Bluetooth: the part that
 * both toy stand-ins share. It advertises to the scans running, offers the toy's GATT services on
 * connection, sees every write and read of the app, and answers on the main looper, as a device
 * answers later.
 */
public abstract class ToyStandIn {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int ALL_PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
            | BluetoothGattCharacteristic.PROPERTY_INDICATE;

    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final BluetoothManager mBluetoothManager;
    private final BluetoothDevice mDevice;
    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();
    private final Map<UUID, byte[]> mLastWritten = new HashMap<>();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;

    protected ToyStandIn(Context context, String address) {
        mBluetoothManager = context.getSystemService(BluetoothManager.class);
        mDevice = mBluetoothManager.getAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onGattConnection);
    }

    /** The raw advertisement: its data structures, each [length, type, data...]. */
    protected abstract byte[] advertisement();

    /** The services offered on connection. */
    protected abstract List<BluetoothGattService> services();

    /** The app wrote the characteristic. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /** The app reads the characteristic: the value to answer, or null for its current value. */
    protected byte[] onRead(UUID characteristic) {
        return null;
    }

    /** Offers the advertisement to every LE scan running now. */
    public void advertise() {
        BluetoothAdapter adapter = mBluetoothManager.getAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(mDevice, -60, advertisement());
        }
    }

    /** The last bytes the app wrote to the characteristic, or null. */
    public byte[] lastWritten(UUID characteristic) {
        return mLastWritten.get(characteristic);
    }

    /** Whether the app holds a connection to this toy. */
    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    /** Whether the app closed its connection to this toy. */
    public boolean isClosed() {
        return mGatt != null && shadowOf(mGatt).isClosed();
    }

    /** The toy drops the connection. */
    public void dropConnection() {
        mMainHandler.post(() -> shadowOf(mGatt).notifyDisconnection(mDevice.getAddress()));
    }

    /** Sends a notification or indication of the characteristic, on the main looper, while connected, as reads are answered. */
    protected void notifyApp(UUID characteristic, byte[] value) {
        mMainHandler.post(() -> {
            if (!isConnected()) {
                return;
            }
            BluetoothGattCharacteristic c = mCharacteristics.get(characteristic);
            c.setValue(value);
            mAppCallback.onCharacteristicChanged(mGatt, c);
        });
    }

    protected static BluetoothGattService service(UUID uuid, Map<UUID, byte[]> characteristicValues) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (Map.Entry<UUID, byte[]> entry : characteristicValues.entrySet()) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(entry.getKey(), ALL_PROPERTIES,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            c.setValue(entry.getValue());
            service.addCharacteristic(c);
        }
        return service;
    }

    /** An advertisement of its name (when not null), its service and its manufacturer data. */
    public static byte[] advertisement(String name, UUID service, byte[] manufacturerData) {
        ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
        if (name != null) {
            adStructure(advertisement, 0x09, name.getBytes());
        }
        adStructure(advertisement, 0x07, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
        adStructure(advertisement, 0xFF, manufacturerData);
        return advertisement.toByteArray();
    }

    private static void adStructure(ByteArrayOutputStream advertisement, int type, byte[] data) {
        advertisement.write(data.length + 1);
        advertisement.write(type);
        advertisement.write(data, 0, data.length);
    }

    private void onGattConnection(BluetoothGatt gatt) {
        mGatt = gatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        mAppCallback = shadowGatt.getGattCallback();
        for (BluetoothGattService service : services()) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(c);
                mCharacteristics.put(c.getUuid(), c);
            }
        }
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mAppCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mAppCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                mAppCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                mLastWritten.put(c.getUuid(), value);
                onWrite(c.getUuid(), value);
                mAppCallback.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                byte[] answer = onRead(c.getUuid());
                if (answer != null) {
                    c.setValue(answer);
                }
                byte[] read = c.getValue();
                mMainHandler.post(() -> {
                    if (isConnected()) {
                        mAppCallback.onCharacteristicRead(g, c, read, status);
                    }
                });
            }
        });
        // The toy answers the connection later, once connectGatt has returned
        mMainHandler.post(() -> {
            shadowOf(mBluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
            shadowGatt.notifyConnection(mDevice.getAddress());
        });
    }
}
