/*
 * Manages one Bluetooth LE link to a console device: it connects through BluetoothGatt, checks the
 * device by reading and verifying a secure serial number, configures its I/O ports, decodes port,
 * toy, battery, button and accelerometer values into maps, and can send a firmware image block by
 * block. Every characteristic read, write and notification change is queued so that only one runs
 * at a time, and each completion callback starts the next. Decoded results reach
 * RaldaliaConsoleCallback through messages posted to mHandler; gesture events are the one
 * exception and call the callback directly. A connection runs through connect, service discovery,
 * notification setup, info reads and the serial number check before it reaches CONNECTED, after
 * which uptime polling doubles as a keepalive. Port data flows only after updatePortConfig has
 * written a configuration and the readback has matched it.
 */
package com.raldalia.platform.mw.console;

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
import android.os.Message;
import android.util.Log;

import com.raldalia.platform.mw.communication.gatt.BluetoothGattStrategy;
import com.raldalia.platform.mw.communication.gatt.ReadCharacteristicStrategy;
import com.raldalia.platform.mw.communication.gatt.SetNotificationStrategy;
import com.raldalia.platform.mw.communication.gatt.WriteCharacteristicStrategy;
import com.raldalia.platform.mw.communication.oad.OadFileHeader;
import com.raldalia.platform.mw.communication.oad.OadHeader;
import com.raldalia.platform.mw.communication.oad.SuperImageHeader;
import com.raldalia.platform.mw.ssn.SecureSerialNumberManager;
import com.raldalia.platform.toy.ble.ConfigurationUtil;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The console registers itself as the serial number manager's listener in the constructor, but its
 * listener method has an empty body, so verification results are taken only from the verify return
 * value.
 */
public class Console implements SecureSerialNumberManager.SecureSerialNumberManagerListener {
    /**
     * These are the states passed to onConnectionStateUpdated. INITIALIZING spans the time from
     * the GATT link coming up until the serial number is verified.
     */
    public static final int STATE_NOT_CONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_INITIALIZING = 2;

    /**
     * This error code travels as the second int next to the state in onConnectionStateUpdated.
     * setConnectionState resets the stored code to OK once it has been reported.
     */
    public static final int CONNECTION_ERROR_OK = 0;
    public static final int CONNECTION_ERROR_TIMEOUT = 1;
    public static final int CONNECTION_ERROR_INIT_TIMEOUT = 2;
    public static final int CONNECTION_ERROR_INIT_FAILED = 3;
    public static final int CONNECTION_ERROR_SERIAL_NUMBER = 4;
    public static final int CONNECTION_ERROR_LOST = 5;

    /**
     * These are port types as callers give them under PORT_CONFIG_TYPE. updatePortConfig maps them
     * to the PORTCONFIG_TYPE_* byte values written to the console. Any value below
     * PORT_CONFIG_TYPE_LAST passes its range check, so 8 is accepted and written as disabled
     * through the default branch.
     */
    public static final int PORT_CONFIG_TYPE_DISABLED = 0;
    public static final int PORT_CONFIG_TYPE_ANALOG_IN_RAW = 1;
    public static final int PORT_CONFIG_TYPE_DIGITAL_IN_RAW = 2;
    public static final int PORT_CONFIG_TYPE_DIGITAL_OUT = 3;
    public static final int PORT_CONFIG_TYPE_ANALOG_IN = 4;
    public static final int PORT_CONFIG_TYPE_DIGITAL_IN = 5;
    public static final int PORT_CONFIG_TYPE_HOTSPOT = 6;
    public static final int PORT_CONFIG_TYPE_ACCELEROMETER = 7;
    public static final int PORT_CONFIG_TYPE_LAST = 9;

    /**
     * These are the keys of the per-port map stored under each alias in the configuration given to
     * updatePortConfig. TIME_STAMP and the ACCELEROMETER_DATA keys appear in maps delivered by
     * onPortDataUpdated.
     */
    public static final String PORT_CONFIG_TYPE = "PortConfigType";
    public static final String PORT_CONFIG_INDEX = "PortConfigIndex";
    public static final String PORT_CONFIG_NOTIFICATION = "PortConfigNotification";
    public static final String TIME_STAMP = "TimeStamp";
    /**
     * A hotspot port reports one of these instead of a tag alias. NONE is used when the reading
     * equals ANALOG_VALUE_NONE, and ERROR when no tag range contains the reading or no tags are
     * set.
     */
    public static final String TAG_ALIAS_NONE = "TagAliasNone";
    public static final String TAG_ALIAS_ERROR = "TagAliasError";
    public static final String ACCELEROMETER_DATA_X = "AccelerometerDataX";
    public static final String ACCELEROMETER_DATA_Y = "AccelerometerDataY";
    public static final String ACCELEROMETER_DATA_Z = "AccelerometerDataZ";

    /**
     * ON is 0, so a port whose PORT_CONFIG_NOTIFICATION entry is 0 makes incoming data for it be
     * forwarded to the callback.
     */
    public static final int PORT_NOTIFICATION_ON = 0;
    public static final int PORT_NOTIFICATION_OFF = 1;

    /**
     * recognizeGesture infers this orientation from which axis reads close to +1 or -1 while the
     * board is at rest.
     */
    public static final int MOTION_ORIENTATION_NONE = 0;
    public static final int MOTION_ORIENTATION_TOP = 1;
    public static final int MOTION_ORIENTATION_BOTTOM = 2;
    public static final int MOTION_ORIENTATION_LEFT = 3;
    public static final int MOTION_ORIENTATION_RIGHT = 4;
    public static final int MOTION_ORIENTATION_FRONT = 5;
    public static final int MOTION_ORIENTATION_REAR = 6;

    public static final int GESTURE_LEFT = 0;
    public static final int GESTURE_UP = 1;
    public static final int GESTURE_DOWN = 2;
    public static final int GESTURE_BACKWARD = 3;
    public static final int GESTURE_FORWARD = 4;

    /**
     * These byte values are written per physical port into the configuration characteristic. Both
     * ANALOG_IN and HOTSPOT become ANALOG_IN here, and ANALOG_IN_AND_RAW is the OR of ANALOG_IN
     * and ANALOG_IN_RAW.
     */
    public static final int PORTCONFIG_TYPE_DISABLED = 0x0;
    public static final int PORTCONFIG_TYPE_ANALOG_IN_RAW = 0x1;
    public static final int PORTCONFIG_TYPE_DIGITAL_IN_RAW = 0x2;
    public static final int PORTCONFIG_TYPE_DIGITAL_OUT = 0x4;
    public static final int PORTCONFIG_TYPE_ANALOG_IN = 0x10;
    public static final int PORTCONFIG_TYPE_ANALOG_IN_AND_RAW = 0x11;
    public static final int PORTCONFIG_TYPE_DIGITAL_IN = 0x20;

    /**
     * This is the base service UUID. Characteristic UUIDs are formed by adding a BLE_*_UUID_OFFSET
     * value to its first byte in addOffsetToUUIDString.
     */
    public static final String RALDALIA_BLE_SERVICE_UUID = "00FFAFB2-C919-E493-E74B-A26912E081FA";
    /**
     * These full 128-bit UUIDs are read through readValue16bitUUID, which uses them as given with
     * no offset arithmetic.
     */
    public static final String BLE_DEVINFO_SERVICE_UUID = "0000180A-0000-1000-8000-00805F9B34FB";
    public static final String BLE_DEVINFO_CHRC_SYSTEMID_UUID = "00002A23-0000-1000-8000-00805F9B34FB";
    public static final String BLE_DEVINFO_CHRC_SW_REV_UUID = "00002A28-0000-1000-8000-00805F9B34FB";

    private static final String TAG = Console.class.getSimpleName();

    private static final String TOY_TYPE_ID = "ToyTypeID";
    private static final String TOY_MEMORY_FORMAT = "ToyMemoryFormat";

    /**
     * OAD characteristics follow the same offset scheme as the main service: offsets 1 to 3 are
     * added to this UUID's first byte.
     */
    private static final String OAD_SERVICE_UUID = "D00AAFB2-C919-E493-E74B-A26912E081FA";
    private static final int OAD_IDENTIFY_UUID_OFFSET = 1;
    private static final int OAD_BLOCK_UUID_OFFSET = 2;
    private static final int OAD_VERSION_INFO_UUID_OFFSET = 3;
    /**
     * Each OAD block carries 16 image bytes after a 2-byte block number. firmwareDownload rejects
     * an image whose length is not a multiple of this size.
     */
    private static final int OAD_BLOCK_SIZE_BYTES = 16;
    private static final int OAD_BLOCKS_IN_SEQUENCE = 16;
    private static final int OAD_BLOCK_MAX = 62;
    private static final int OAD_HAL_FLASH_WORD_SIZE = 4;            // Word size in bytes
    private static final int OAD_HAL_FLASH_PAGE_SIZE = 2048;        // Page Size in bytes
    /**
     * Each acknowledgement re-arms the block timer with this delay. If the timer expires,
     * retryOADBlock resends from the last acknowledged block and the timer re-arms itself.
     */
    private static final int OAD_BLOCK_ACK_MAX_TIME = 1000;        // mSec, maximum waiting time for acknowledgement

    /**
     * The attach-state handler treats only 0 as attached; any other value, including the error
     * value, is handled as a detach.
     */
    private static final String TOY_ATTACH_STATE = "ToyAttachState";
    private static final int TOY_STATE_ATTACHED = 0;
    private static final int TOY_STATE_DETACHED = 1;
    private static final int TOY_STATE_ERROR = 254;

    /**
     * This is the total width of a tag's match window as a percent of HOTSPOT_ADC_MAX_VALUE.
     * getTagAlias puts half on each side of a tag value, so 4.5 gives about ±23 ADC counts.
     */
    private static final double DEFAULT_TAG_TOLERANCE = 4.5; // percents
    private static final int ANALOG_VALUE_NONE = 0xFFFE;    // 65534
    private static final int HOTSPOT_ADC_MAX_VALUE = 1023;

    /**
     * This pseudo port index is reserved for the accelerometer. It bypasses the MAX_PORTS_INDEX
     * check, has no slot in mPortConfigData, and all accelerometer data is attributed to it.
     */
    private static final int PORTCONFIG_ACCELROMETER_PORT_INDEX = 128;

    /**
     * The connection timeout covers connect until the GATT link is up. The init timeout restarts
     * on entering INITIALIZING and covers discovery through serial number verification. Once
     * connected, uptime is polled every 3000 ms.
     */
    private static final int CONNECTION_TIMEOUT = 15000; // ms
    private static final int INIT_CONNECTION_TIMEOUT = 15000; // ms
    private static final int PERIODIC_UPTIME_QUERY_INTERVAL = 3000; // ms

    /**
     * These are the return codes of the public operations. STATUS_SUCCESS means requests were
     * queued; the actual values arrive later through the callback.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_ERROR_DETACHED = 1;
    private static final int STATUS_ERROR_NOT_CONNECTED = 2;
    private static final int STATUS_ERROR_NOT_CONFIGURED = 3;
    private static final int STATUS_ERROR_INVALID_PARAMS = 4;
    private static final int STATUS_ERROR_CONNECTION_IN_PROGRESS = 5;
    private static final int STATUS_ERROR_INTERNAL = 6;
    private static final int STATUS_ERROR_INVALID_PORT_ALIAS = 7;
    private static final int STATUS_ERROR_UNDEFINED_PORT_ALIAS = 8;
    private static final int STATUS_ERROR_PORT_WRITE_NOT_ALLOWED = 9;
    private static final int STATUS_ERROR_INVALID_OAD_IMAGE = 10;
    private static final int STATUS_ERROR_OLD_OAD_IMAGE = 11;

    /**
     * These offsets are added to RALDALIA_BLE_SERVICE_UUID's first byte to reach each
     * characteristic. getCharacteristicOffset recovers the offset from an incoming value, and the
     * decoder switches on it.
     */
    private static final int BLE_TOY_SECURE_SERIALNUM_UUID_OFFSET = 34;
    private static final int BLE_TOY_TYPE_ID_UUID_OFFSET = 33;
    private static final int BLE_UPTIME_UUID_OFFSET = 3;
    private static final int BLE_BUTTON_UUID_OFFSET = 2;
    private static final int BLE_BATTERY_UUID_OFFSET = 1;

    /**
     * MyHandler turns each of these message codes into exactly one callback method call.
     */
    private static final int MSG_CONNECTION_STATE_UPDATED = 101;
    private static final int MSG_BATTERY_STATUS_UPDATED = 102;
    private static final int MSG_BUTTON_STATUS_UPDATED = 103;
    private static final int MSG_TOY_INFO_UPDATED = 104;
    private static final int MSG_PORT_CONFIG_UPDATED = 105;
    private static final int MSG_PORT_UP_TIME_UPDATED = 106;
    private static final int MSG_PORT_DATA_UPDATED = 107;
    private static final int MSG_FIRMWARE_DOWNLOAD_STATUS_UPDATED = 108;

    /**
     * These status values go as the first int to onFirmwareDownloadStatusUpdated, with the
     * percentage as the second.
     */
    private static final int OAD_STATUS_COMPLETED = 0;
    private static final int OAD_STATUS_PROGRESS = 1;
    private static final int OAD_STATUS_FAILED = 2;

    /**
     * Port data layouts differ by characteristic. Analog and digital inputs start with a 2-byte
     * timestamp. Digital output readback has no prefix. The accelerometer sends 2 timestamp bytes
     * followed by three 2-byte axes.
     */
    private static final int BLE_PORTCONFIG_UUID_OFFSET = 64;
    private static final int BLE_CONFIG_APPLY_UUID_OFFSET=79;
    private static final int BLE_ANALOG_IN_RAW_UUID_OFFSET=80;
    private static final int BLE_DIGITAL_IN_RAW_UUID_OFFSET=84;
    private static final int BLE_DIGITAL_OUT_UUID_OFFSET=88;
    private static final int BLE_ANALOG_IN_UUID_OFFSET=96;
    private static final int BLE_ACCELEROMETER_IN_RAW_UUID_OFFSET=104;
    private static final int BLE_DIGITAL_IN_UUID_OFFSET=100;
    private static final int BLE_ACCELEROMETER_IN_UUID_OFFSET=108;

    /**
     * The sample period is a 16-bit little-endian value in milliseconds; updatePortSamplePeriod
     * writes it and the decoder reads it back.
     */
    private static final int BLE_SAMPLE_PERIOD_UUID_OFFSET=4;

    /**
     * writeToyInfo writes the serial number and the type first, then writes 1 to the apply
     * characteristic, all in queue order.
     */
    private static final int BLE_TOY_WRITE_APPLY_UUID_OFFSET=40;
    private static final int BLE_TOY_TYPE_ID_WRITE_UUID_OFFSET=41;
    private static final int BLE_TOY_SERIALNUM_WRITE_UUID_OFFSET=42;

    /**
     * Reading the attach state starts a chain: type ID, then memory version, then the toy info
     * report. Writing 1 to READINIT restarts the secure serial number packet sequence.
     */
    private static final int BLE_TOY_ATTACH_STATE_UUID_OFFSET=32;
    private static final int BLE_TOY_SECURE_SERIALNUM_READINIT_UUID_OFFSET=36;
    private static final int BLE_TOY_MEMORY_VER_UUID_OFFSET=35;

    /**
     * MAX_PORTS_INDEX is the length of mPortConfigData and mOutPortData. It limits accepted port
     * indexes to 0 through 11, with 128 allowed in addition for the accelerometer.
     */
    private static final int MAX_PORTS_ADC_INDEX = 7;
    private static final int MAX_PORTS_INDEX = 12;

    /**
     * mHandler carries every posted callback message and every timer. It is created with the
     * no-argument Handler constructor, so the Looper of the thread that builds the Console decides
     * where those run.
     */
    private final MyHandler mHandler;
    private BluetoothDevice mDevice;
    private BluetoothGatt mBluetoothGatt;
    private Context mContext;
    private int mUniqueId;
    private int mConnectionState;
    private int mConnectionErrorCode;
    /**
     * This is the type ID of the attached toy. It is set to 0 when a detach is reported and
     * updated from the type ID read after an attach.
     */
    private Integer mAttachedToyTypeId;
    private int mToyAttachmentState;
    /**
     * This map goes from tag alias to nominal ADC value. getTagAlias matches hotspot readings
     * against it, so it must be set before hotspot data arrives.
     */
    private Map<String, Integer> mTagsAliases;
    /**
     * This map goes from alias to a per-port map holding PORT_CONFIG_TYPE, PORT_CONFIG_INDEX and
     * PORT_CONFIG_NOTIFICATION. It is null until updatePortConfig runs and is reset to null on a
     * detach. Every alias, type and notification lookup scans it.
     */
    private Map<String, Object> mPortConfig;
    /**
     * Attach state, type ID and memory format collect here across the chained reads. The map is
     * cleared on every attach-state update and copied before posting, so the handler receives a
     * snapshot.
     */
    private Map<String, Integer> mToyInfo;
    private RaldaliaConsoleCallback mConsoleCallback;
    /**
     * This array holds one wire type byte per physical port, 0 to 11, and updatePortConfig
     * rebuilds it. The configuration read back from the console is compared to it byte for byte.
     */
    private byte[] mPortConfigData;
    /**
     * This array holds current digital output levels, one byte per configured output in ascending
     * port index order. writePortData sends its first mOutputPortsCount bytes.
     */
    private byte[] mOutPortData;
    /**
     * This scratch map is rebuilt for each incoming data packet and then copied into the posted
     * message, so later packets do not change what the handler sees.
     */
    private Map<String, Object> mPortValues;
    //arrays holding required port configuration
    private List<Integer> mPortIndexConvAnalogInRaw;
    /**
     * Position i in each list holds the physical port index of the i-th value in that
     * characteristic's data. updatePortConfig fills the lists and sorts them ascending, so the
     * i-th value maps to the i-th smallest configured port index.
     */
    private List<Integer> mPortIndexConvDigitalInRaw;
    private List<Integer> mPortIndexConvDigitalOut;
    private List<Integer> mPortIndexConvAnalogIn;
    private List<Integer> mPortIndexConvDigitalIn;
    /**
     * This tolerance percent feeds getTagAlias; the constructor sets it and nothing shown changes
     * it afterwards.
     */
    private double mTagsTolerance;
    /**
     * This is the length of the digital output payload, equal to the number of configured digital
     * output ports.
     */
    private int mOutputPortsCount;
    /**
     * This flag is set only when the console's configuration readback matches mPortConfigData, and
     * disconnect clears it. Port data reads and writes refuse to run until it is true.
     */
    private boolean mIsConfigured;
    /**
     * This flag is set once the firmware version characteristic has been read. Until then
     * firmwareDownload only stores the image it is given.
     */
    private boolean mOADflag;
    private int mSerialNumber;
    /**
     * Uptime is extended past 16 bits here. createTimestamp raises the upper bits each time the
     * console's 16-bit counter wraps.
     */
    private int mConsoleTimeStamp;
    private int mConsoleSamplePeriod;
    /**
     * This counts bytes of the 276-byte secure serial number blob received so far. It is reset
     * whenever the packet sequence restarts and set to 276 after the last packet.
     */
    private int mTotalSecureSerialNumDataReceived;
    /**
     * This counts failed serial number attempts; the third failure ends the connection attempt.
     * The constructor and disconnect reset it.
     */
    private int mSSNRetryCounter;
    private SecureSerialNumberManager.SecureSerialNumberBlob mSecureSerialNum;
    private byte[] mSystemId;
    private String mFirmwareInfo;
    /**
     * Accelerometer data feeds recognizeGesture only while this is true.
     */
    private boolean mRecognizeGestures;
    private int mOrientation;
    /**
     * recognizeGesture keeps its state here. Each start flag marks a movement begun from rest
     * along one axis and direction. atRest is set after five consecutive samples with total
     * magnitude near 1, and centerCount counts those samples.
     */
    private boolean startLeft = false;
    private boolean startRight = false;
    private boolean startUp = false;
    private boolean startDown = false;
    private boolean startForward = false;
    private boolean startRear = false;
    private boolean atRest = false;
    private int centerCount = 0;
    private int orientationCount = 0;
    private double vec;
    /**
     * These track OAD transfer position: the next block to send, and the highest block number the
     * console has asked for. Sending runs at most two blocks past the latter.
     */
    private int mOADCurrentBlockNum;
    private int mOADlastBlockNumAck;
    /**
     * mOADimageData holds the bank image being sent. mSuperImageData holds an image given before
     * the firmware version was known, to be handled once the version is read.
     */
    private byte[] mOADimageData;
    private byte[] mSuperImageData;
    /**
     * This buffer is reused for every OAD write. It holds a 2-byte little-endian block number
     * followed by 16 image bytes.
     */
    private byte block[] = new byte[2+OAD_BLOCK_SIZE_BYTES];
    /**
     * Queued GATT operations wait here. The head is the operation in flight and is removed only
     * when its completion callback arrives. Access is guarded by synchronizing on the queue
     * itself.
     */
    private LinkedBlockingQueue<BluetoothGattStrategy> mGattStrategyQueue;

    /**
     * These hold the running firmware version decoded from the OAD version word: the bank letter
     * comes from bit 0, and major, minor and revision from the upper bits.
     */
    private char mFirmwareImageType;
    private short mFirmwareImageVersionMajor;
    private short mFirmwareImageVersionMinor;
    private short mFirmwareImageRevision;
    private String mFirmwareImageVersionString;

    /**
     * Disconnects the console when no uptime reply arrives within the inactivity period
     */
    private static final boolean KEEPALIVE_TIMEOUT_ENABLED = true;
    /**
     * Each uptime reply re-posts this timer with a 7500 ms delay. With polls every 3000 ms, it
     * fires only after roughly two replies in a row fail to arrive, and it then reports the
     * connection as lost.
     */
    private Runnable mInactivityTimer = new Runnable() {
        public void run() {
            inactivityTimerFunc();
        }
    };
    /**
     * connect arms this timer with CONNECTION_TIMEOUT, and entering INITIALIZING re-arms it. It is
     * removed on reaching CONNECTED and by disconnect.
     */
    private Runnable mInitTimer = new Runnable() {
        public void run() {
            initTimerFunc();
        }
    };
    /**
     * This timer reschedules itself after each query, so it repeats every 3000 ms from entering
     * CONNECTED until disconnect removes it.
     */
    private Runnable startUpTimePeriodicQueryTimer = new Runnable() {
      public void run() {
          periodicUpTimeQuery();
          mHandler.postDelayed(this, PERIODIC_UPTIME_QUERY_INTERVAL);
      }
    };

    /**
     * The GATT callback receives link events, completions and notifications and decodes incoming
     * values. Decoded results are posted to mHandler rather than passed to the callback on this
     * thread.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A successful link moves to INITIALIZING, which restarts the init timer, and then
            // starts service discovery. Setup continues in onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
            {
                setConnectionState(STATE_INITIALIZING);
                mBluetoothGatt = gatt;
                mBluetoothGatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED && mConnectionState != STATE_NOT_CONNECTED)
            {
                // A loss is reported only if the state is not already NOT_CONNECTED.
                // setConnectionState sets that state before it calls disconnect, so the resulting
                // disconnect event is not reported a second time.
                mConnectionErrorCode = CONNECTION_ERROR_LOST;
                setConnectionState(STATE_NOT_CONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Notification setup is queued before the info reads. Everything runs one after
            // another in that order and ends with the serial number reads, which decide whether
            // the connection completes.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableConsoleNotifications();
                cacheConsoleInfoData();
            }
            else {
                mConnectionErrorCode = CONNECTION_ERROR_INIT_FAILED;
                setConnectionState(STATE_NOT_CONNECTED);
                Log.d(TAG,"Service discovery was unsuccessful!");
            }
        }

        // createTimestamp extends a 16-bit console timestamp to 32 bits. If the low half is
        // smaller than the stored low half, the counter has wrapped, so the upper half is raised
        // and stored. Example: stored 0x0001FFF0 and input 0x0005 give 0x00020005.
        private int createTimestamp(int now) {
            int advanceTS = mConsoleTimeStamp;

            int low = now & 0xffff;
            if (low < (advanceTS & 0xffff)) {
                advanceTS = (advanceTS & ~0xffff) + 0x10000;
                mConsoleTimeStamp = advanceTS;
            }
            return (advanceTS & ~0xffff) | low;
        }

        // This single decoder serves both read results and notifications. It dispatches first on
        // the characteristic's service and then on the characteristic's offset from that service's
        // UUID; offsets that match no case are ignored.
        private void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
            int characteristicOffset;

            // Device information values are only cached here and are never reported through the
            // callback.
            if (UUID.fromString(BLE_DEVINFO_SERVICE_UUID).equals(characteristic.getService().getUuid()))
            {
                if (UUID.fromString(BLE_DEVINFO_CHRC_SYSTEMID_UUID).equals(characteristic.getUuid()))
                {
                    mSystemId = characteristic.getValue();
                }
                if (UUID.fromString(BLE_DEVINFO_CHRC_SW_REV_UUID).equals(characteristic.getUuid()))
                {
                    mFirmwareInfo = new String(characteristic.getValue());
                }
            }

            if (UUID.fromString(RALDALIA_BLE_SERVICE_UUID).equals(characteristic.getService().getUuid()))
            {
                characteristicOffset = getCharacteristicOffset(characteristic);
                int value;

                switch (characteristicOffset) {
                    case BLE_BATTERY_UUID_OFFSET:
                        value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
                        if (mConsoleCallback != null)
                            mHandler.sendMessage(Message.obtain(null, MSG_BATTERY_STATUS_UPDATED, value, 0));
                        break;
                    case BLE_BUTTON_UUID_OFFSET:
                        value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
                        if (mConsoleCallback != null)
                            mHandler.sendMessage(Message.obtain(null, MSG_BUTTON_STATUS_UPDATED, value, 0));
                        break;
                    case BLE_UPTIME_UUID_OFFSET:
                        // Every uptime reply restarts the inactivity timer, even when its value is
                        // not newer. The uptime is reported only when it is greater than the
                        // stored timestamp.
                        int upTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                        mHandler.removeCallbacks(mInactivityTimer);
                        if (KEEPALIVE_TIMEOUT_ENABLED)
                            mHandler.postDelayed(mInactivityTimer, 7500);
                        if (upTime > mConsoleTimeStamp) {
                            mConsoleTimeStamp = upTime;
                            if (mConsoleCallback != null) {
                                mHandler.sendMessage(Message.obtain(null, MSG_PORT_UP_TIME_UPDATED, mConsoleTimeStamp, 0));
                            }
                        }
                        break;
                    case BLE_SAMPLE_PERIOD_UUID_OFFSET:
                        mConsoleSamplePeriod = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,0);
                        break;
                    // The memory version is the last link of the attach, type ID, memory version
                    // chain. Only here is the collected toy info posted for an attached toy.
                    case BLE_TOY_MEMORY_VER_UUID_OFFSET:
                        value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,0);
                        mToyInfo.put(TOY_MEMORY_FORMAT, value);
                        if (mConsoleCallback != null)
                            mHandler.sendMessage(Message.obtain(null, MSG_TOY_INFO_UPDATED, new HashMap<String, Integer>(mToyInfo)));
                        break;
                    case BLE_TOY_ATTACH_STATE_UUID_OFFSET:
                        // Clearing first makes the map describe only the latest attach event. A
                        // detach also disables port notifications and drops the port
                        // configuration, so ports must be configured again after the next attach.
                        mToyInfo.clear();
                        value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
                        mToyInfo.put(TOY_ATTACH_STATE, value);
                        if (value != TOY_STATE_ATTACHED) {
                            mToyAttachmentState = TOY_STATE_DETACHED;
                            mAttachedToyTypeId = 0;
                            if (mConsoleCallback != null)
                                mHandler.sendMessage(Message.obtain(null, MSG_TOY_INFO_UPDATED, new HashMap<String, Integer>(mToyInfo)));
                            disablePortNotification();
                            mPortConfig = null;
                        }
                        else {
                            mToyAttachmentState = TOY_STATE_ATTACHED;
                            // The type ID reply triggers the memory version read in turn.
                            readValue(RALDALIA_BLE_SERVICE_UUID, BLE_TOY_TYPE_ID_UUID_OFFSET);
                        }
                        break;
                    case BLE_PORTCONFIG_UUID_OFFSET:
                        int index;
                        // Both sides hold signed bytes, so raw byte values are compared. A length
                        // that differs from the 12-byte local array counts as a mismatch without
                        // comparing contents.
                        int configLength = characteristic.getValue().length;
                        int [] remotePortConfig = new int[configLength];
                        byte [] charVal = characteristic.getValue();

                        for (index = 0; index < configLength; index++) {
                            remotePortConfig[index] = charVal[index];
                        }

                        boolean match = true;
                        if (mPortConfigData.length == configLength) {
                            //compare local port config with card port config
                            for (index = 0; index < configLength; index++) {
                                if (remotePortConfig[index] != mPortConfigData[index])
                                {
                                    if (mConsoleCallback != null)
                                        mHandler.sendMessage(Message.obtain(null, MSG_PORT_CONFIG_UPDATED, false));
                                    match = false;
                                    break;
                                }
                            }
                        } else {
                            if (mConsoleCallback != null)
                                mHandler.sendMessage(Message.obtain(null, MSG_PORT_CONFIG_UPDATED, false));
                            break;
                        }
                        // A match sets mIsConfigured. A mismatch reports false without clearing a
                        // flag set earlier.
                        if (match)
                        {
                            mIsConfigured = true;
                            if (mConsoleCallback != null)
                                mHandler.sendMessage(Message.obtain(null, MSG_PORT_CONFIG_UPDATED, true));
                        }

                        break;

                    case BLE_TOY_TYPE_ID_UUID_OFFSET:
                        // The type ID is stored both in the toy info map and as the attached type,
                        // and then the memory version read is queued.
                        value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,0);
                        mToyInfo.put(TOY_TYPE_ID, value);
                        mAttachedToyTypeId = value;
                        readValue(RALDALIA_BLE_SERVICE_UUID, BLE_TOY_MEMORY_VER_UUID_OFFSET);
                        break;
                    case BLE_TOY_SECURE_SERIALNUM_UUID_OFFSET:
                        // A valid packet is 18 bytes: a 16-bit packet number followed by 16
                        // payload bytes. Any other length counts as a failed attempt and restarts
                        // the sequence; the third failure disconnects with
                        // CONNECTION_ERROR_SERIAL_NUMBER.
                        if(characteristic.getValue().length != 18) {
                            if (++mSSNRetryCounter == 3) {
                                Log.d(TAG, "Toy secure serial number bad CRC, too many retries, aborting...");
                                mConnectionErrorCode = CONNECTION_ERROR_SERIAL_NUMBER;
                                setConnectionState(STATE_NOT_CONNECTED);
                            } else {
                                Log.d(TAG, "Toy secure serial number bad packet length, retrying...");
                                initSecureSerialNumberPacketsRead();
                            }
                        }
                        else {
                            int packetNumber = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                            if (packetNumber < 17) // packets before the last one carry 16 bytes each
                            {
                                // The payload after the 2-byte packet number is appended to the
                                // blob, and the same characteristic is read again for the next
                                // packet.
                                byte[] data = Arrays.copyOfRange(characteristic.getValue(), 2, characteristic.getValue().length);
                                mSecureSerialNum.copy(data);
                                mTotalSecureSerialNumDataReceived += 16;

                                readValue(RALDALIA_BLE_SERVICE_UUID, BLE_TOY_SECURE_SERIALNUM_UUID_OFFSET);
                            } else {
                                // Last packet, verify data (last packet has a different size)
                                byte[] data = Arrays.copyOfRange(characteristic.getValue(), 2, (276 - mTotalSecureSerialNumDataReceived) + 2);
                                // The blob is 276 bytes, so the last packet contributes only what
                                // remains. After 17 full packets (272 bytes) that is 4 bytes,
                                // taken from packet offsets 2 to 5.
                                mSecureSerialNum.copy(data);
                                mTotalSecureSerialNumDataReceived = 276;

                                // verify returns 0 for a verified number, which alone completes
                                // the connection. It returns 1 for a case logged as a bad CRC,
                                // which is retried up to the third failure. Any other value
                                // disconnects at once.
                                int status = SecureSerialNumberManager.sharedSecureSerialNumberManager().verify(mSecureSerialNum, mContext);

                                if (status == 0) {
                                    // The verified counter becomes the serial number. Entering
                                    // CONNECTED then cancels the init timer and starts uptime
                                    // polling.
                                    mSerialNumber = SecureSerialNumberManager.sharedSecureSerialNumberManager().getCounter();
                                    Log.d(TAG,"Toy secure serial number locally verified");
                                    mConnectionErrorCode = CONNECTION_ERROR_OK;
                                    setConnectionState(STATE_CONNECTED);
                                } else if (status == 1) {
                                    if (++mSSNRetryCounter == 3) {
                                        Log.d(TAG, "Toy secure serial number bad CRC, too many retries, aborting...");
                                        mConnectionErrorCode = CONNECTION_ERROR_SERIAL_NUMBER;
                                        setConnectionState(STATE_NOT_CONNECTED);
                                    } else {
                                        Log.d(TAG, "Toy secure serial number bad CRC, retrying...");
                                        initSecureSerialNumberPacketsRead();
                                    }
                                } else {
                                    Log.d(TAG,"Toy secure serial number verification failed, aborting...");
                                    mConnectionErrorCode = CONNECTION_ERROR_SERIAL_NUMBER;
                                    setConnectionState(STATE_NOT_CONNECTED);
                                }
                            }
                        }
                        break;
                    case BLE_ANALOG_IN_UUID_OFFSET:
                    case BLE_ANALOG_IN_RAW_UUID_OFFSET:
                        // Each analog packet is decoded into a fresh map. Values are big-endian
                        // 16-bit pairs, so bytes 0x03 0xFF give 1023. Pairs map in order onto this
                        // characteristic's sorted port index list, and decoding stops at the first
                        // index that has no alias.
                        mPortValues.clear();

                        int analogInputsCount = Math.max(characteristic.getValue().length - 2/* first two bytes are analog timestamp*/, 0);
                        int [] analogInValues = new int[analogInputsCount];
                        int timeStampLSB = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                        int physicalPortIndex = 0;
                        boolean enabledNotification = false;
                        for (index = 0;index<analogInputsCount;index++)
                        {
                            analogInValues[index] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index+2);
                        }
                        //analog port must have 2 analog inputs, go through each pair
                        List<Integer> analogPortIndexes = (characteristicOffset == BLE_ANALOG_IN_UUID_OFFSET) ? mPortIndexConvAnalogIn : mPortIndexConvAnalogInRaw;
                        // The loop stops when either the data pairs or the configured ports run
                        // out, so extras on either side are ignored. For example, 6 bytes after
                        // the timestamp give 3 pairs for list positions 0 to 2.
                        for (index = 0; index + 1 < analogInputsCount && index / 2 < analogPortIndexes.size(); index+=2) {
                            int analogValue = (analogInValues[index + 1] & 0xff) + ((analogInValues[index] & 0xff) << 8);
                            if (characteristicOffset == BLE_ANALOG_IN_UUID_OFFSET)
                            {
                                //convert data index to physical port index for ADC selected ports
                                physicalPortIndex = mPortIndexConvAnalogIn.get(index/2);
                            }
                            if (characteristicOffset == BLE_ANALOG_IN_RAW_UUID_OFFSET)
                            {
                                //convert data index to physical port index for ADC raw data ports
                                physicalPortIndex = mPortIndexConvAnalogInRaw.get(index/2);
                            }

                            String portAlias = getPortAlias(physicalPortIndex);
                            if (portAlias == null)
                                //no port was found
                                break;

                            // The packet is posted if at least one of its ports has notification
                            // on. The posted map then also carries values of ports whose
                            // notification is off.
                            if (getPortNotification(physicalPortIndex) == PORT_NOTIFICATION_ON)
                                //port notification is On
                                enabledNotification = true;
                            // A hotspot port reports the tag alias that getTagAlias matches,
                            // instead of the raw number.
                            if (getPortType(physicalPortIndex) == PORT_CONFIG_TYPE_HOTSPOT)
                            {
                                //we need to translate port data into tag alias
                                String tagAlias = getTagAlias(analogValue);
                                mPortValues.put(portAlias, tagAlias);
                            }
                            else {
                                //no translation to tag is needed
                                mPortValues.put(portAlias, analogValue);
                            }
                            // Every port writes the same TIME_STAMP key. The first createTimestamp
                            // call already stores any wrap, so later calls in the loop return the
                            // same value.
                            mPortValues.put(TIME_STAMP, createTimestamp(timeStampLSB));
                        }
                        if (enabledNotification && mConsoleCallback != null) {
                            mHandler.sendMessage(Message.obtain(null, MSG_PORT_DATA_UPDATED, new HashMap<String, Object>(mPortValues)));
                        }
                        break;
                    case BLE_DIGITAL_OUT_UUID_OFFSET:
                        // Digital output readback has one byte per configured output and no
                        // timestamp. The bytes map in order onto the sorted output list and stop
                        // at the first index without an alias.
                        mPortValues.clear();
                        boolean enabledDigitalNotification = false;

                        int digitalOutputsCount = characteristic.getValue().length;
                        byte [] digitalOutValues = characteristic.getValue();

                        for (index = 0; index < digitalOutputsCount && index < mPortIndexConvDigitalOut.size(); index++) {
                            int portData = digitalOutValues[index] & 0xff;
                            physicalPortIndex = mPortIndexConvDigitalOut.get(index);

                            String portAlias = getPortAlias(physicalPortIndex);
                            if (portAlias == null)
                                //no port was found
                                break;
                            if (getPortNotification(physicalPortIndex) == PORT_NOTIFICATION_ON)
                                //port notification is On
                                enabledDigitalNotification = true;

                            //no translation to tag is needed
                            mPortValues.put(portAlias, portData);
                        }
                        if (enabledDigitalNotification && mConsoleCallback != null) {
                            mHandler.sendMessage(Message.obtain(null, MSG_PORT_DATA_UPDATED, new HashMap<String, Object>(mPortValues)));
                        }
                        break;
                    case BLE_DIGITAL_IN_RAW_UUID_OFFSET:
                    case BLE_DIGITAL_IN_UUID_OFFSET:
                        // Digital inputs use one byte per port after the 2-byte timestamp, mapped
                        // through this characteristic's sorted list. The same early stop and
                        // notification rules apply as in the analog case.
                        mPortValues.clear();
                        boolean enabledDigitalInNotification = false;

                        int length = Math.max(characteristic.getValue().length - 2/* first two bytes are timestamp*/, 0);
                        int [] digitalInValues = new int[length];
                        int timeStamp16bit = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                        physicalPortIndex = 0;

                        for (index = 0;index<length;index++)
                        {
                            digitalInValues[index] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index+2);
                        }

                        //go through each digital input value
                        List<Integer> digitalInPortIndexes = (characteristicOffset == BLE_DIGITAL_IN_UUID_OFFSET) ? mPortIndexConvDigitalIn : mPortIndexConvDigitalInRaw;
                        for (index = 0; index<length && index < digitalInPortIndexes.size(); index++) {
                            int digitalValue = digitalInValues[index];
                            if (characteristicOffset == BLE_DIGITAL_IN_UUID_OFFSET)
                            {
                                //convert data index to physical port index for digital input ports
                                physicalPortIndex = mPortIndexConvDigitalIn.get(index);
                            }
                            if (characteristicOffset == BLE_DIGITAL_IN_RAW_UUID_OFFSET)
                            {
                                //convert data index to physical port index for raw digital input ports
                                physicalPortIndex = mPortIndexConvDigitalInRaw.get(index);
                            }

                            String portAlias = getPortAlias(physicalPortIndex);
                            if (portAlias == null)
                                //no port was found
                                break;

                            if (getPortNotification(physicalPortIndex) == PORT_NOTIFICATION_ON)
                                //port notification is On
                                enabledDigitalInNotification = true;

                            mPortValues.put(portAlias, digitalValue);
                            mPortValues.put(TIME_STAMP, createTimestamp(timeStamp16bit));
                        }
                        if (enabledDigitalInNotification && mConsoleCallback != null) {
                            mHandler.sendMessage(Message.obtain(null, MSG_PORT_DATA_UPDATED, new HashMap<String, Object>(mPortValues)));
                        }
                        break;
                    case BLE_ACCELEROMETER_IN_UUID_OFFSET:
                    case BLE_ACCELEROMETER_IN_RAW_UUID_OFFSET:
                        mPortValues.clear();
                        // The accelerometer packet holds a 2-byte big-endian timestamp, then X, Y
                        // and Z as signed big-endian 16-bit values. Each axis is divided by 1024
                        // and rounded to 3 decimals, so 0x04 0x00 gives 1.0 and 0xFC 0x00 gives
                        // -1.0. Packets shorter than 8 bytes are dropped.
                        byte[] acc = characteristic.getValue();
                        if (acc.length < 8) {
                            Log.d(TAG, "SC_BLE_ACCELEROMETER_IN/RAW_UUID_OFFSET - got length " + acc.length);
                            break;
                        }
                        int timeStamp = ((acc[0] << 8) | (acc[1] & 0xFF));
                        short xa = acc[2];
                        short xb = (short)(acc[3] & 0xFF);
                        short ya = acc[4];
                        short yb = (short)(acc[5] & 0xFF);
                        short za = acc[6];
                        short zb = (short)(acc[7] & 0xFF);
                        int tempx = (xa << 8) + xb;
                        int tempy = (ya << 8) + yb;
                        int tempz = (za << 8) + zb;
                        double x = tempx / 1024.0;
                        double y = tempy / 1024.0;
                        double z = tempz / 1024.0;
                        x = (double) Math.round(x*1000) / 1000.0;
                        y = (double) Math.round(y*1000) / 1000.0;
                        z = (double) Math.round(z*1000) / 1000.0;

                        // Accelerometer data always goes to the reserved index 128, so the
                        // configuration needs an entry with that index for the data to be stored
                        // or delivered.
                        physicalPortIndex = PORTCONFIG_ACCELROMETER_PORT_INDEX;

                        String portAlias = getPortAlias(physicalPortIndex);
                        if (portAlias == null)
                            //no port was found
                            break;
                        // The three axes and the timestamp are nested in their own map under the
                        // port alias. recognizeGesture reads only the three axis entries from it.
                        Map<String, Object> accelerometerValues = new HashMap<String, Object>();
                        accelerometerValues.put(TIME_STAMP, createTimestamp(timeStamp));
                        accelerometerValues.put(ACCELEROMETER_DATA_X, x);
                        accelerometerValues.put(ACCELEROMETER_DATA_Y, y);
                        accelerometerValues.put(ACCELEROMETER_DATA_Z, z);

                        mPortValues.put(portAlias, accelerometerValues);

                        if (getPortNotification(physicalPortIndex) == PORT_NOTIFICATION_ON && mConsoleCallback != null)
                        {
                            //port notification is On
                            mHandler.sendMessage(Message.obtain(null, MSG_PORT_DATA_UPDATED, new HashMap<String, Object>(mPortValues)));
                        }
                        // Gesture recognition runs whatever the port's notification setting is.
                        if (mRecognizeGestures)
                        {
                            recognizeGesture((Map<String, Double>) mPortValues.get(portAlias));
                        }
                        break;
                }
            }

            /// Function that responds with information about data received from characteristic
            if (UUID.fromString(OAD_SERVICE_UUID).equals(characteristic.getService().getUuid()))
            {
                characteristicOffset = getCharacteristicOffset(characteristic);
                switch (characteristicOffset)
                {
                    // The version word is laid out as: bit 0 selects bank B, bits 15 to 14 hold
                    // major, bits 13 to 8 minor, and bits 7 to 1 revision. For example, 0x4103
                    // decodes as 1.1.1 running from bank B.
                    case OAD_VERSION_INFO_UUID_OFFSET:
                        short value;
                        int temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                        value = (short) temp;
                        if ((value & 0x01) == 0x01) {
                            mFirmwareImageType = 'B';
                        } else {
                            mFirmwareImageType = 'A';
                        }
                        mFirmwareImageVersionMajor = (short)((value & 0xC000) >> 14);
                        mFirmwareImageVersionMinor = (short)((value & 0x3F00) >> 8);
                        mFirmwareImageRevision = (short)((value & 0xFE) >> 1);
                        mFirmwareImageVersionString = String.format("%d.%d.%d", mFirmwareImageVersionMajor, mFirmwareImageVersionMinor, mFirmwareImageRevision);
                        Log.i(TAG, "Current firmware version: " + mFirmwareImageVersionString + " running from bank " + mFirmwareImageType);
                        // raise a flag that there is a download able OAD version
                        mOADflag = true;

                        // An image passed to firmwareDownload before this point was only stored.
                        // It is processed now that the running version is known.
                        if (mSuperImageData != null) {
                            firmwareDownload(mSuperImageData);
                        }

                        break;

                    case OAD_IDENTIFY_UUID_OFFSET:
                        String logStr = "Got OAD Header: ";
                        // Any value on the identify characteristic is treated as a failed
                        // download; its bytes are logged as characters.
                        byte[] returnedHeader = characteristic.getValue();
                        Log.d(TAG, "OAD: Got notify from OAD_IDENTIFY_UUID");

                        for (int i = 0;i < returnedHeader.length;i++) {
                            logStr += (char)returnedHeader[i];
                        }

                        Log.d(TAG, logStr);

                        if (mConsoleCallback != null)
                            mHandler.sendMessage(Message.obtain(null, MSG_FIRMWARE_DOWNLOAD_STATUS_UPDATED, OAD_STATUS_FAILED, 0));
                        break;

                    case OAD_BLOCK_UUID_OFFSET: {
                        // Each acknowledgement carries the block number the console wants next.
                        // The highest number seen is kept, so a late, lower ack does not move the
                        // window back, and every ack restarts the retry timer.
                        int nextBlockNum = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                        int maxBlockNum = mOADimageData.length / 16;
                        double percentage = 0;

                        if (nextBlockNum > mOADlastBlockNumAck) {
                            mOADlastBlockNumAck = nextBlockNum;
                        }
                        Log.i(TAG, "OAD: got ack, next block num = " + nextBlockNum);
                        mHandler.removeCallbacks(mOADblockAckTimer);
                        mHandler.postDelayed(mOADblockAckTimer, OAD_BLOCK_ACK_MAX_TIME);

                        // Blocks are sent up to one past the acknowledged block. After an ack of
                        // 5, blocks up to 6 go out if they have not been sent already, never past
                        // the image end.
                        while (mOADCurrentBlockNum < mOADlastBlockNumAck + 2 && mOADCurrentBlockNum < maxBlockNum) {
                            sendOADBlock(mOADCurrentBlockNum);
                            mOADCurrentBlockNum++;
                        }

                        if (mConsoleCallback != null) {
                            // Progress is the ack number over the total block count. A 1024-byte
                            // image has 64 blocks, so an ack of 32 reports 50. An ack of 63 or
                            // more reports completion at 100 and stops the retry timer.
                            percentage = (double) nextBlockNum / maxBlockNum * 100;
                            if (nextBlockNum >= maxBlockNum -1) {
                                percentage = 100.0;
                                mHandler.removeCallbacks(mOADblockAckTimer);
                                if (mConsoleCallback != null) {
                                    mHandler.sendMessage(Message.obtain(null, MSG_FIRMWARE_DOWNLOAD_STATUS_UPDATED, OAD_STATUS_COMPLETED, (int) percentage));
                                }
                            } else if (mConsoleCallback != null) {
                                mHandler.sendMessage(Message.obtain(null, MSG_FIRMWARE_DOWNLOAD_STATUS_UPDATED, OAD_STATUS_PROGRESS, (int) percentage));
                            }
                        }
                    }
                        break;
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read completion advances the queue regardless of status, so a failed read does not
            // stall later operations. The value is then decoded the same way as a notification.
            handleGattActionCompleted();
            didUpdateValueForCharacteristic(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handleGattActionCompleted();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are not queued operations, so they are decoded without touching the
            // queue.
            didUpdateValueForCharacteristic(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handleGattActionCompleted();
        }

        // This removes the finished head and starts the next waiting operation. The lock keeps it
        // from interleaving with enqueueGattOperation, which starts an operation only when it
        // becomes the sole entry.
        private void handleGattActionCompleted() {
            synchronized (mGattStrategyQueue) {
                mGattStrategyQueue.poll();
                if (mGattStrategyQueue.size() > 0) {
                    mGattStrategyQueue.peek().handleGattAction();
                }
            }
        }
    };

    /**
     * Resends from the last acknowledged block when no acknowledgement arrives in time.
     */
    private Runnable mOADblockAckTimer = new Runnable() {
        public void run() {
            retryOADBlock();
            // Re-arming makes retries repeat every OAD_BLOCK_ACK_MAX_TIME until an ack restarts
            // the timer, or completion or disconnect removes it.
            mHandler.postDelayed(this, OAD_BLOCK_ACK_MAX_TIME);
        }
    };

    /**
     * Create a new Console object
     */
    public Console(Context context, BluetoothDevice device, Integer uniqueId, int toyTypeId) {
        // uniqueId is unboxed on assignment, so a null value throws here.
        mContext = context;
        mDevice = device;
        mUniqueId = uniqueId;
        mAttachedToyTypeId = toyTypeId;
        mTagsTolerance = DEFAULT_TAG_TOLERANCE;
        mConnectionState = STATE_NOT_CONNECTED;
        if (mAttachedToyTypeId != null) {
            mToyAttachmentState = TOY_STATE_ATTACHED;
        }
        else {
            mToyAttachmentState = TOY_STATE_DETACHED;
        }
        mToyInfo = new HashMap<String, Integer>(4);
        mPortConfigData = new byte[MAX_PORTS_INDEX];
        mPortValues = new HashMap<String, Object>(MAX_PORTS_INDEX);
        //initialize arrays with port configuration
        mPortIndexConvAnalogInRaw = new ArrayList<Integer>();
        mPortIndexConvDigitalInRaw = new ArrayList<Integer>();
        mPortIndexConvDigitalOut = new ArrayList<Integer>();
        mPortIndexConvAnalogIn = new ArrayList<Integer>();
        mPortIndexConvDigitalIn = new ArrayList<Integer>();
        //set default port period
        mConsoleSamplePeriod = 100;
        mSSNRetryCounter = 0; // reset SSN retry counter (used when testing console authenticity)
        // The shared manager gets this console as its listener; the same manager verifies the
        // serial number blob later.
        SecureSerialNumberManager.sharedSecureSerialNumberManager().setOnVerificationServerStatusUpdatedListener(this);
        mSecureSerialNum = new SecureSerialNumberManager.SecureSerialNumberBlob();

        mOutPortData = new byte[MAX_PORTS_INDEX];
        for (int i=0; i< MAX_PORTS_INDEX; i++) {
            mOutPortData[i] = 0x0;
        }

        mGattStrategyQueue = new LinkedBlockingQueue<>();
        mHandler = new MyHandler(this);
    }

    /**
     * Sets the callback that receives console events
     */
    public void setCallback(RaldaliaConsoleCallback callback)
    {
        // The callback may stay null. Events are then not posted at all, rather than queued for a
        // later callback.
        mConsoleCallback = callback;
    }
    private RaldaliaConsoleCallback getCallback()
    {
        return mConsoleCallback;
    }

    /**
     * Sets tag aliases
     */
    public void setTagsAliases(Map<String, Integer> tagAliases) {
        // The map is kept by reference, so later changes by the caller affect tag matching
        // directly.
        mTagsAliases = tagAliases;
    }

    /**
     * Returns the serial number obtained after the toy's secure serial number was verified
     */
    public int getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * An operation starts here only when it becomes the sole queue entry. Later operations wait
     * for the completion callback of the one ahead of them.
     */
    private void enqueueGattOperation(BluetoothGattStrategy action) {
        synchronized (mGattStrategyQueue) {
            mGattStrategyQueue.add(action);
            if (mGattStrategyQueue.size() == 1) {
                action.handleGattAction();
            }
        }
    }

    /**
     * An update is skipped only when the state is unchanged, is NOT_CONNECTED and no error is
     * pending. So a repeated disconnect without an error is reported once, while other repeated
     * states are reported again.
     */
    public void setConnectionState(int connectionState) {
        if (mConnectionState != connectionState || mConnectionState != STATE_NOT_CONNECTED || mConnectionErrorCode != CONNECTION_ERROR_OK) {
            mConnectionState = connectionState;
            if (mConnectionState == STATE_CONNECTED) {
                mHandler.removeCallbacks(mInitTimer);
                //start periodic timer
                mHandler.postDelayed(startUpTimePeriodicQueryTimer, PERIODIC_UPTIME_QUERY_INTERVAL);
            }

            // Entering INITIALIZING restarts the timeout window for the setup phase.
            if (mConnectionState == STATE_INITIALIZING) {
                mHandler.removeCallbacks(mInitTimer);
                mHandler.postDelayed(mInitTimer, INIT_CONNECTION_TIMEOUT);
            }

            // Any move to NOT_CONNECTED tears down the GATT link, cancels all timers and drops
            // queued operations through disconnect.
            if (mConnectionState == STATE_NOT_CONNECTED) {
                disconnect();
            }

            // The error code is reported once along with the state and then reset. Without a
            // callback it stays set and goes with the next reported state.
            if (mConsoleCallback != null) {
                mHandler.sendMessage(Message.obtain(null, MSG_CONNECTION_STATE_UPDATED,mConnectionState, mConnectionErrorCode));
                //clean connection error code
                mConnectionErrorCode = 0;
            }
        }
    }

    /**
     * mInitTimer calls this. During INITIALIZING it reports an init timeout; in any other state it
     * reports a plain connection timeout.
     */
    private void initTimerFunc() {
        if (mConnectionState == STATE_INITIALIZING)
        {
            //Time out occurred on un-initialized console
            Log.d(TAG,"Toy/Console initialization timeout");
            mConnectionErrorCode = CONNECTION_ERROR_INIT_TIMEOUT;
            setConnectionState(STATE_NOT_CONNECTED);
        }
        else
        {
            //Time out occurred on connection operation
            Log.d(TAG,"Toy/Console connection timeout");
            mConnectionErrorCode = CONNECTION_ERROR_TIMEOUT;
            setConnectionState(STATE_NOT_CONNECTED);
        }
    }

    /**
     * Connects to Raldalia console
     */
    public int connect() {
        // A new connection is not started while one is initializing or connected. The timeout is
        // armed before connectGatt, so a link that never reports back still ends in NOT_CONNECTED.
        int returnValue = STATUS_SUCCESS;

        if (mDevice != null) {
            if (mConnectionState != STATE_INITIALIZING && mConnectionState != STATE_CONNECTED) {
                mHandler.postDelayed(mInitTimer, CONNECTION_TIMEOUT);
                mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
            }
            else
                returnValue = STATUS_ERROR_CONNECTION_IN_PROGRESS;
        }
        else
            //this should never happen
            returnValue = STATUS_ERROR_INTERNAL;
        return returnValue;
    }

    /**
     * Checks if the peripheral is still connected
     */
    public boolean isPeripheralConnected() {
        // This asks the system BluetoothManager rather than mConnectionState, so it reflects the
        // link itself, even while initialization is still running.
        BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager.getConnectionState(mDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)
            return true;
        else
            return false;
    }

    /**
     * Terminates connection to Raldalia console
     */
    public int disconnect() {
        // Local state is reset, all timers cancelled and pending operations dropped before the
        // link is closed, so nothing queued earlier runs after it.
        mIsConfigured = false;
        mToyAttachmentState = TOY_STATE_DETACHED;

        mHandler.removeCallbacks(startUpTimePeriodicQueryTimer);
        mHandler.removeCallbacks(mInactivityTimer);
        mHandler.removeCallbacks(mInitTimer);
        mHandler.removeCallbacks(mOADblockAckTimer);
        mGattStrategyQueue.clear();
        mSSNRetryCounter = 0;

        // The current gatt is captured so the delayed close, 100 ms after disconnect, acts on this
        // link even if a later connect replaces mBluetoothGatt in the meantime.
        final BluetoothGatt gatt = mBluetoothGatt;
        gatt.disconnect();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                gatt.close();
            }
        }, 100);

        return STATUS_SUCCESS;
    }

    /**
     * Writes data to digital output ports.
     */
    public int writePortData(Map<String, Object> portValues) {
        // Each value must be a boxed Double, because it is cast to double. Only 0 and 1 change the
        // stored level. An unknown alias or a non-output port returns at once; entries handled
        // before it stay in mOutPortData and go out with the next successful write.
        int returnValue = STATUS_SUCCESS;

        if (mConnectionState != STATE_CONNECTED)
            returnValue = STATUS_ERROR_NOT_CONNECTED;
        else if (!mIsConfigured)
            returnValue = STATUS_ERROR_NOT_CONFIGURED;
        else if (portValues == null || portValues.isEmpty())
            returnValue = STATUS_ERROR_INVALID_PARAMS;
        else {
            List<String> portValueKeys = new ArrayList<String>(portValues.keySet());
            int i;
            boolean bDataToWrite = false;

            for (i=0; i<portValueKeys.size(); i++)
            {
                //keys should contain only port aliases (strings)
                if (!(portValueKeys.get(i) instanceof String))
                {
                    return STATUS_ERROR_INVALID_PARAMS;
                }
                else
                {
                    bDataToWrite = true;
                    Map<String, Object> singlePortConfig =
                            (Map<String, Object>) mPortConfig.get(portValueKeys.get(i));
                    if (singlePortConfig == null) {
                        return STATUS_ERROR_UNDEFINED_PORT_ALIAS;
                    }
                    int portType = (int) singlePortConfig.get(PORT_CONFIG_TYPE);
                    int portIndex = (int) singlePortConfig.get(PORT_CONFIG_INDEX);
                    double portValue;

                    if (portType != PORT_CONFIG_TYPE_DIGITAL_OUT) {
                        //Error: only Digital Out ports can be written
                        return STATUS_ERROR_PORT_WRITE_NOT_ALLOWED;
                    }
                    else {
                        // The port's position in the sorted output list is its byte position in
                        // the payload. For example, outputs at ports 3 and 7 use bytes 0 and 1.
                        portValue = (double) portValues.get(portValueKeys.get(i));
                        //get port data index in the collection
                        int dataArrIndex = mPortIndexConvDigitalOut.indexOf(portIndex);
                        switch ((int) portValue)
                        {
                            case 0:
                                mOutPortData[dataArrIndex] = 0x0;
                                break;
                            case 1:
                                mOutPortData[dataArrIndex] = 0x1;
                                break;
                            default:
                                //only 0 OR 1 can be written in Digital Out, other values are ignored
                                break;
                        }
                    }
                }
            }
            //write only if there is data to set
            if (bDataToWrite) {
                // One write sends all configured outputs, including outputs not named in this
                // call, at their last stored levels.
                writeValue(RALDALIA_BLE_SERVICE_UUID, BLE_DIGITAL_OUT_UUID_OFFSET, Arrays.copyOfRange(mOutPortData, 0, mOutputPortsCount));
            }
        }

        return returnValue;
    }
    /**
     * Timer timeout function.
     */
    private void inactivityTimerFunc() {
        // Haven't received data from the console for a while now
        Log.d(TAG, "Inactivity detected - force-disconnecting console");
        mConnectionErrorCode = CONNECTION_ERROR_LOST;
        setConnectionState(STATE_NOT_CONNECTED);
    }

    /**
     * Requests a read of the given ports. The values are delivered through the callback.
     * Reads are grouped by the port type, so each characteristic is read at most once per call.
     */
    public int updatePortData(String[] portAliases) {
        // Every alias is validated first. Then at most one read is issued per characteristic type,
        // and the values come back through onPortDataUpdated along the read path.
        int returnValue = STATUS_SUCCESS;

        if (portAliases == null) {
            returnValue = STATUS_ERROR_INVALID_PARAMS;
        }
        else if (mPortConfig == null) {
            returnValue = STATUS_ERROR_NOT_CONFIGURED;
        }
        else {
            int i;

            //make sure aliases are fine
            for (i=0; i<portAliases.length; i++)
            {
                //keys should contain only port aliases (strings)
                if (!(portAliases[i] instanceof String)) {
                    //return errror
                    returnValue = STATUS_ERROR_INVALID_PARAMS;
                    break;
                }

                Map<String, Object> singlePortConfig =
                        (Map<String, Object>) mPortConfig.get(portAliases[i]);
                if (singlePortConfig == null) {
                    //alias is not recognized
                    returnValue = STATUS_ERROR_UNDEFINED_PORT_ALIAS;
                    break;
                }
            }
            //if all port aliases are found in mPortConfig
            if (returnValue == STATUS_SUCCESS) {
                // While not connected, the call returns success without reading anything.
                if (mConnectionState != STATE_CONNECTED) {
                    //nothing is read while not connected
                    returnValue = STATUS_SUCCESS;
                } else if (!mIsConfigured) {
                    returnValue = STATUS_ERROR_NOT_CONFIGURED;
                } else {
                    boolean readADCin = false;
                    boolean readRawADCin = false;
                    boolean readDigitalIn = false;
                    boolean readRawDigitalIn = false;
                    boolean readDigitalOut = false;

                    //go through port alias array
                    for (i = 0; i < portAliases.length; i++) {
                        Map<String, Object> singlePortConfig =
                                (Map<String, Object>) mPortConfig.get(portAliases[i]);
                        if (singlePortConfig != null) {
                            //get port index
                            int portIndex = (int) singlePortConfig.get(PORT_CONFIG_INDEX);
                            // The type is looked up again by index, so the first entry in
                            // mPortConfig with that index decides which characteristic is read.
                            // Accelerometer and disabled ports have no case and are not read.
                            int portType = getPortType(portIndex);
                            switch (portType) {
                                case PORT_CONFIG_TYPE_ANALOG_IN_RAW:
                                    if (!readRawADCin) {
                                        readValue(RALDALIA_BLE_SERVICE_UUID, BLE_ANALOG_IN_RAW_UUID_OFFSET);
                                    }
                                    readRawADCin = true;
                                    break;
                                case PORT_CONFIG_TYPE_ANALOG_IN:
                                case PORT_CONFIG_TYPE_HOTSPOT:
                                    if (!readADCin) {
                                        readValue(RALDALIA_BLE_SERVICE_UUID, BLE_ANALOG_IN_UUID_OFFSET);
                                    }
                                    readADCin = true;
                                    break;
                                case PORT_CONFIG_TYPE_DIGITAL_OUT:
                                    if (!readDigitalOut) {
                                        readValue(RALDALIA_BLE_SERVICE_UUID, BLE_DIGITAL_OUT_UUID_OFFSET);
                                    }
                                    readDigitalOut = true;
                                    break;
                                case PORT_CONFIG_TYPE_DIGITAL_IN_RAW:
                                    if (!readRawDigitalIn) {
                                        readValue(RALDALIA_BLE_SERVICE_UUID, BLE_DIGITAL_IN_RAW_UUID_OFFSET);
                                    }
                                    readRawDigitalIn = true;
                                    break;
                                case PORT_CONFIG_TYPE_DIGITAL_IN:
                                    if (!readDigitalIn) {
                                        readValue(RALDALIA_BLE_SERVICE_UUID, BLE_DIGITAL_IN_UUID_OFFSET);
                                    }
                                    readDigitalIn = true;
                                    break;
                                //default is disabled port index and is not available
                            }
                        }
                    }
                }
            }
            else
                return returnValue;
        }
        return returnValue;
    }

    /**
     * Change the port configuration in the console.
     */
    public int updatePortConfig(Map<String, Object> portConfiguration) {
        // portConfiguration must not be null, because its keySet is taken before any check. The
        // local configuration is rebuilt from the map, written, applied and read back, and the
        // readback comparison in the decoder sets mIsConfigured.
        int returnValue;

        if (!isPeripheralConnected())
            returnValue =  STATUS_ERROR_NOT_CONNECTED;
        else
        {
            //get list of port aliases
            List<String> aliases = new ArrayList<String>(portConfiguration.keySet());
            int i;
            //re-create local card's port configuration
            for (i=0;i< MAX_PORTS_INDEX;i++) {
                mPortConfigData[i] = PORTCONFIG_TYPE_DISABLED;
            }
            int portConfigType = PORTCONFIG_TYPE_DISABLED;

            if (aliases == null || aliases.size() < 1)
                return STATUS_ERROR_INVALID_PARAMS;
            else {
                //clean port index arrays
                mPortIndexConvAnalogInRaw.clear();
                mPortIndexConvDigitalInRaw.clear();
                mPortIndexConvDigitalOut.clear();
                mPortIndexConvAnalogIn.clear();
                mPortIndexConvDigitalIn.clear();

                for(Map.Entry<String, Object> portConfigEntry : portConfiguration.entrySet()) {
                    Map<String, Object> portConfig = (Map<String, Object>) portConfigEntry.getValue();
                    int portType = (int) portConfig.get(PORT_CONFIG_TYPE);
                    int portIndex = (int) portConfig.get(PORT_CONFIG_INDEX);
                    int portNotification = (int) portConfig.get(PORT_CONFIG_NOTIFICATION);

                    // Indexes 0 to 11 and the accelerometer index 128 are accepted, and types must
                    // be below PORT_CONFIG_TYPE_LAST. A rejected entry returns after earlier
                    // entries have already been added to the lists.
                    if (portIndex != PORTCONFIG_ACCELROMETER_PORT_INDEX && portIndex >= MAX_PORTS_INDEX) {
                        //Port number exceeds the maximum port index -> set invalid parameter and return
                        return STATUS_ERROR_INVALID_PARAMS;
                    }
                    if (portType >= PORT_CONFIG_TYPE_LAST) {
                        //Port type is outside of accepted range
                        return STATUS_ERROR_INVALID_PARAMS;
                    }

                    switch (portType) {
                        case PORT_CONFIG_TYPE_DISABLED:
                            portConfigType = PORTCONFIG_TYPE_DISABLED;
                            break;

                        case PORT_CONFIG_TYPE_ANALOG_IN_RAW:
                            portConfigType = PORTCONFIG_TYPE_ANALOG_IN_RAW;
                            mPortIndexConvAnalogInRaw.add(portIndex);
                            break;

                        case PORT_CONFIG_TYPE_DIGITAL_IN_RAW:
                            portConfigType = PORTCONFIG_TYPE_DIGITAL_IN_RAW;
                            mPortIndexConvDigitalInRaw.add(portIndex);
                            break;

                        case PORT_CONFIG_TYPE_DIGITAL_OUT:
                            portConfigType = PORTCONFIG_TYPE_DIGITAL_OUT;
                            mPortIndexConvDigitalOut.add(portIndex);
                            break;

                        case PORT_CONFIG_TYPE_ANALOG_IN:
                        case PORT_CONFIG_TYPE_HOTSPOT:
                            portConfigType = PORTCONFIG_TYPE_ANALOG_IN;
                            mPortIndexConvAnalogIn.add(portIndex);
                            break;

                        case PORT_CONFIG_TYPE_DIGITAL_IN:
                            portConfigType = PORTCONFIG_TYPE_DIGITAL_IN;
                            mPortIndexConvDigitalIn.add(portIndex);
                            break;
                        // The accelerometer entry only enables its notification; it adds nothing
                        // to the index lists.
                        case PORT_CONFIG_TYPE_ACCELEROMETER:
                            enableAccelerometerNotifications();
                            break;

                        default:
                            portConfigType = PORTCONFIG_TYPE_DISABLED;
                            break;
                    }
                    // Index 128 has no slot in the 12-byte array, so it is skipped.
                    if (portIndex != PORTCONFIG_ACCELROMETER_PORT_INDEX) {
                        mPortConfigData[portIndex] = (byte) portConfigType;
                    }
                }

                //sorts arrays in ascending order
                if (mPortIndexConvAnalogIn.size() > 1) {
                    // Sorting ties list positions to ascending port index, which the decoders and
                    // writePortData rely on to place values. For example, analog ports added as 5
                    // then 2 become [2, 5].
                    Collections.sort(mPortIndexConvAnalogIn);
                }
                if (mPortIndexConvAnalogInRaw.size() > 1) {
                    Collections.sort(mPortIndexConvAnalogInRaw);
                }
                if (mPortIndexConvDigitalIn.size() > 1) {
                    Collections.sort(mPortIndexConvDigitalIn);
                }
                if (mPortIndexConvDigitalOut.size() > 1) {
                    Collections.sort(mPortIndexConvDigitalOut);
                }
                if (mPortIndexConvDigitalInRaw.size() > 1) {
                    Collections.sort(mPortIndexConvDigitalInRaw);
                }

                // save the final configuration
                mPortConfig = portConfiguration;

                // number of output ports, used as the length of the digital out data written to the console
                mOutputPortsCount = mPortIndexConvDigitalOut.size();

                //write port config to console
                writePortConfig();
                // apply config to console
                applyConfig();
                // Notifications are enabled last, after the configuration write, the apply write
                // and the readback read were queued, so all four run in that order.
                enablePortNotifications();

                return 0;
            }
        }
        return returnValue;
    }

    /**
     * Write toy info to Raldalia console
     * This can be invoked only when the peripheral is connected
     */
    public int writeToyInfo(int toyType, int[] toySerial) {
        int returnValue;

        if (isPeripheralConnected()) {
            returnValue = STATUS_SUCCESS;

            //write secure serial number to console
            int toySerialLen = toySerial.length;
            // Each int in toySerial is truncated to its low byte.
            byte [] toySerialData = new byte[toySerialLen];
            for (int i=0; i<toySerialLen; i++) {
                toySerialData[i] = (byte)toySerial[i];
            }
            writeValue(RALDALIA_BLE_SERVICE_UUID, BLE_TOY_SERIALNUM_WRITE_UUID_OFFSET, toySerialData);

            //write toy type to console
            byte data[] = {(byte)(toyType & 0x00FF),(byte)((toyType >> 8) & 0x00FF)};
            // The toy type is little-endian: 0x0102 is sent as 0x02, 0x01.
            writeValue(RALDALIA_BLE_SERVICE_UUID, BLE_TOY_TYPE_ID_WRITE_UUID_OFFSET, data);

            //write apply characteristic
            byte apply[] = {(byte)(0x1)};
            writeValue(RALDALIA_BLE_SERVICE_UUID, BLE_TOY_WRITE_APPLY_UUID_OFFSET, apply);
        }
        else {
            returnValue =  STATUS_ERROR_NOT_CONNECTED;
        }
        return returnValue;
    }

    /**
     * This will overwrite the port configuration on the console with current one for the same alias
     */
    private int writePortConfig() {
        int returnValue = STATUS_SUCCESS;

        // The whole 12-byte array is sent, including disabled ports.
        writeValue(RALDALIA_BLE_SERVICE_UUID, BLE_PORTCONFIG_UUID_OFFSET, mPortConfigData);
        return returnValue;
    }

    /**
     * This will read current toy info from console
     */
    public int updateToyInfo() {
        int returnValue = STATUS_SUCCESS;
        if (isPeripheralConnected()) {
            // The attach state read starts the chain that ends in onToyInfoUpdated; a detached toy
            // is already reported at this first step.
            readValue(RALDALIA_BLE_SERVICE_UUID, BLE_TOY_ATTACH_STATE_UUID_OFFSET);
        }
        else
            returnValue = STATUS_ERROR_NOT_CONNECTED;
        return returnValue;
    }

    /**
     * Starts reading the toy's secure serial number packets
     */
    private void startSecureSerialNumberRead() {
        readValue(RALDALIA_BLE_SERVICE_UUID, BLE_TOY_SECURE_SERIALNUM_UUID_OFFSET);
    }

    /**
     * The reset write and the first read are queued in this order. The byte count restarts at
     * zero, so the size of the last packet is computed afresh.
     */
    private void initSecureSerialNumberPacketsRead() {
        byte[] data = {(byte)0x1};
        //reset the packet number on the console
        writeValue(RALDALIA_BLE_SERVICE_UUID, BLE_TOY_SECURE_SERIALNUM_READINIT_UUID_OFFSET, data);
        mTotalSecureSerialNumDataReceived = 0;
        //start read from console
        startSecureSerialNumberRead();
    }

    /// Function for FW/SW info
    private void cacheConsoleInfoData() {
        // Device info reads and the OAD version read are queued ahead of the serial number
        // sequence, so they complete before the connection can be reported as CONNECTED.
        readValue16bitUUID(BLE_DEVINFO_SERVICE_UUID, BLE_DEVINFO_CHRC_SYSTEMID_UUID);
        readValue16bitUUID(BLE_DEVINFO_SERVICE_UUID, BLE_DEVINFO_CHRC_SW_REV_UUID);

        // check for valid OAD support in image
        for (BluetoothGattService service : mBluetoothGatt.getServices()) {
            // The OAD version is read only when the console exposes the OAD service. Otherwise
            // mOADflag stays false and firmwareDownload only stores images.
            if (service.getUuid().compareTo(UUID.fromString(OAD_SERVICE_UUID)) == 0) {
                Log.d(TAG, "Console supports OAD service");
                readValue(OAD_SERVICE_UUID, OAD_VERSION_INFO_UUID_OFFSET);
            }
        }

        initSecureSerialNumberPacketsRead();
    }

    /**
     * Timer timeout function.
     */
    private void periodicUpTimeQuery() {
        updateUpTime();
    }

    private void updateUpTime() {
        if (mConnectionState == STATE_CONNECTED)
            readValue(RALDALIA_BLE_SERVICE_UUID, BLE_UPTIME_UUID_OFFSET);
    }

    public int updateBatteryStatus() {
        int returnValue;

        if (!isPeripheralConnected())
            returnValue =  STATUS_ERROR_NOT_CONNECTED;
        else {
            // The battery byte arrives in the decoder and is reported as a boolean, with nonzero
            // meaning true.
            readValue(RALDALIA_BLE_SERVICE_UUID, BLE_BATTERY_UUID_OFFSET);
            returnValue = STATUS_SUCCESS;
        }

        return returnValue;
    }

    public int updateButtonStatus() {
        int returnValue = STATUS_ERROR_NOT_CONNECTED;
        if (isPeripheralConnected()) {
            readValue(RALDALIA_BLE_SERVICE_UUID, BLE_BUTTON_UUID_OFFSET);
            returnValue = STATUS_SUCCESS;
        }
        return returnValue;
    }

    public int updatePortSamplePeriod(int milliseconds) {
        int returnValue = STATUS_ERROR_NOT_CONNECTED;
        if (isPeripheralConnected()) {
            mConsoleSamplePeriod = milliseconds;
            // The period is sent little-endian, so 1000 ms becomes 0xE8, 0x03. The local period
            // changes before the write completes.
            byte data[] = {(byte)milliseconds,(byte)(milliseconds >>> 8)};
            writeValue(RALDALIA_BLE_SERVICE_UUID, BLE_SAMPLE_PERIOD_UUID_OFFSET, data);
            returnValue = STATUS_SUCCESS;
        }
        return returnValue;
    }

    /**
     * Writing 1 applies the configuration. The readback that follows is compared to
     * mPortConfigData in the decoder.
     */
    private void applyConfig() {
        byte apply[] = {(byte)(0x1)};
        writeValue(RALDALIA_BLE_SERVICE_UUID, BLE_CONFIG_APPLY_UUID_OFFSET, apply);
        readValue(RALDALIA_BLE_SERVICE_UUID, BLE_PORTCONFIG_UUID_OFFSET);
    }

    /**
     * Returns the first alias whose configured index matches, in mPortConfig's iteration order, or
     * null. The decoders stop mapping a packet at the first null.
     */
    private String getPortAlias(int index) {
        String portAlias = null;
        for(Map.Entry<String, Object> portConfigEntry : mPortConfig.entrySet()) {
            String subKey = portConfigEntry.getKey();
            Map<String, Object> singlePortConfig =
                    (Map<String, Object>) mPortConfig.get(subKey);
            int portIndex = (int) singlePortConfig.get(PORT_CONFIG_INDEX);
            if (portIndex == index) {
                portAlias = subKey;
                return portAlias;
            }
        }
        return portAlias;
    }

    /**
     * This uses the same scan as getPortAlias and returns -1 when no entry has the index.
     */
    private int getPortType(int index) {
        int portType = -1; // return invalid value
        for (Map.Entry<String, Object> portConfigEntry : mPortConfig.entrySet()) {
            String subKey = portConfigEntry.getKey();
            Map<String, Object> singlePortConfig =
                    (Map<String, Object>) mPortConfig.get(subKey);
            int portIndex = (int) singlePortConfig.get(PORT_CONFIG_INDEX);
            if (portIndex == index) {

                portType = (int) singlePortConfig.get(PORT_CONFIG_TYPE);
                return portType;
            }
        }
        return portType;
    }

    /**
     * Returns -1 when no entry has the index, and -1 never equals PORT_NOTIFICATION_ON.
     */
    private int getPortNotification(int index) {
        int portNotification = -1; // return invalid value
        for (Map.Entry<String, Object> portConfigEntry : mPortConfig.entrySet()) {
            String subKey = portConfigEntry.getKey();
            Map<String, Object> singlePortConfig =
                    (Map<String, Object>) mPortConfig.get(subKey);
            int portIndex = (int) singlePortConfig.get(PORT_CONFIG_INDEX);
            if (portIndex == index) {
                portNotification = (int) singlePortConfig.get(PORT_CONFIG_NOTIFICATION);
                return portNotification;
            }
        }
        return portNotification;
    }

    /**
     * A tag matches within (value − delta, value + delta], where delta = 1023 × tolerance / 2 /
     * 100. At 4.5% a tag at 500 matches readings 477 through 523. The first match in the map's
     * iteration order wins, so overlapping tags depend on that order.
     */
    private String getTagAlias(int analogValue) {
        String tagAlias;
        if (analogValue == ANALOG_VALUE_NONE)
            tagAlias = TAG_ALIAS_NONE;
        else {
            if (!mTagsAliases.isEmpty()) {
                Iterator it = mTagsAliases.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Integer> aliasSet = (Map.Entry<String, Integer>) it.next();
                    int aliasValue = aliasSet.getValue();
                    //get max range that should match this tag's value
                    double delta = HOTSPOT_ADC_MAX_VALUE * (mTagsTolerance / 2) / 100;
                    double minValue = aliasValue - delta;
                    double maxValue = aliasValue + delta;
                    if (analogValue > minValue && analogValue <= maxValue) {
                        tagAlias = aliasSet.getKey();
                        return tagAlias;
                    }
                }
                tagAlias = TAG_ALIAS_ERROR;
            } else
                tagAlias = TAG_ALIAS_ERROR;
        }
        return tagAlias;
    }

    private void enableConsoleNotifications() {
        // Button, battery and attach-state notifications are enabled on every connection, before
        // any port is configured.
        setNotification(RALDALIA_BLE_SERVICE_UUID,BLE_BUTTON_UUID_OFFSET, true);
        setNotification(RALDALIA_BLE_SERVICE_UUID,BLE_BATTERY_UUID_OFFSET, true);
        setNotification(RALDALIA_BLE_SERVICE_UUID,BLE_TOY_ATTACH_STATE_UUID_OFFSET, true);
    }

    private void enableAccelerometerNotifications() {
        setNotification(RALDALIA_BLE_SERVICE_UUID,BLE_ACCELEROMETER_IN_RAW_UUID_OFFSET, true);
    }

    private void enablePortNotifications() {
        // Only input characteristics with at least one configured port get notifications. Digital
        // output readback has no notification set up here.
        if(mPortIndexConvAnalogInRaw.size() > 0)
            setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_ANALOG_IN_RAW_UUID_OFFSET, true);
        if(mPortIndexConvDigitalInRaw.size() > 0)
            setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_DIGITAL_IN_RAW_UUID_OFFSET, true);
        if(mPortIndexConvAnalogIn.size() > 0)
            setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_ANALOG_IN_UUID_OFFSET, true);
        if(mPortIndexConvDigitalIn.size() > 0)
            setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_DIGITAL_IN_UUID_OFFSET, true);
    }

    private void disablePortNotification() {
        // All port notifications are disabled, accelerometer included, whichever were enabled
        // before.
        setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_ANALOG_IN_RAW_UUID_OFFSET, false);
        setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_DIGITAL_IN_RAW_UUID_OFFSET, false);
        setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_ANALOG_IN_UUID_OFFSET, false);
        setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_DIGITAL_IN_UUID_OFFSET, false);
        setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_ACCELEROMETER_IN_RAW_UUID_OFFSET, false);
    }

    /**
     * Adds UUID offset to base Toy Service UUID and returns characteristic
     */
    private String addOffsetToUUIDString(String serviceUUID, int offset) {
        // Adds the offset to the first two hex digits of the UUID string, so offset 64 turns
        // "00FFAFB2-…" into "40FFAFB2-…". toHexString drops leading zeros, so offsets below 16
        // yield a single digit there.
        String LSBString = serviceUUID.substring(0, 2);
        String MSBString = serviceUUID.substring(2);

        long LSBpart = Long.parseLong(LSBString, 16);
        LSBString = Long.toHexString(LSBpart + offset);

        String returnString = LSBString + MSBString;

        return returnString;
    }

    /**
     * Returns service-relative UUID offset by comparing the characteristic's UUID to the parent service's UUID
     */
    private int getCharacteristicOffset(BluetoothGattCharacteristic characteristic) {

        // Both UUIDs are laid out big-endian into 16 bytes, and their first four bytes are
        // combined. A characteristic differs from its service only in the first byte, so the
        // difference equals the offset; for example "40FFAFB2" against "00FFAFB2" gives 64.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        buffer.putLong(characteristic.getUuid().getMostSignificantBits());
        buffer.putLong(characteristic.getUuid().getLeastSignificantBits());
        byte[] charBytes = buffer.array();

        buffer = ByteBuffer.wrap(new byte[16]);
        buffer.putLong(characteristic.getService().getUuid().getMostSignificantBits());
        buffer.putLong(characteristic.getService().getUuid().getLeastSignificantBits());
        byte[] serviceBytes = buffer.array();

        int cnum = charBytes[3] << 24 | charBytes[2] << 16 | charBytes[1] << 8 | charBytes[0];
        int snum = serviceBytes[3] << 24 | serviceBytes[2] << 16 | serviceBytes[1] << 8 | serviceBytes[0];

        return cnum - snum;
    }

    /**
     * Looks up the characteristic and queues a write. A missing service or characteristic is only
     * logged, and the public callers still return success.
     */
    private void writeValue(String serviceUUID, int characteristicUUIDoffset, byte[] data) {
        UUID su = UUID.fromString(serviceUUID);
        UUID cu = UUID.fromString(addOffsetToUUIDString(serviceUUID, characteristicUUIDoffset));
        BluetoothGattCharacteristic characteristic = null;

        BluetoothGattService service = mBluetoothGatt.getService(su);
        if (service == null)
        {
            Log.d(TAG,"service not found!");
        }
        else
        {
            characteristic = service.getCharacteristic(cu);
            if (characteristic == null)
                Log.d(TAG,"characteristic not found!");
            else {
                BluetoothGattStrategy bluetoothGattStrategy = new WriteCharacteristicStrategy(mBluetoothGatt, characteristic, data);
                enqueueGattOperation(bluetoothGattStrategy);
            }
        }
    }

    /**
     * Uses the same lookup as writeValue and queues a read, whose result is decoded in
     * onCharacteristicRead.
     */
    private void readValue(String serviceUUID, int characteristicUUIDoffset) {
        UUID su = UUID.fromString(serviceUUID);
        UUID cu = UUID.fromString(addOffsetToUUIDString(serviceUUID, characteristicUUIDoffset));
        BluetoothGattCharacteristic characteristic = null;

        BluetoothGattService service = mBluetoothGatt.getService(su);
        if (service == null)
        {
            Log.d(TAG,"service not found!");
        }
        else
        {
            characteristic = service.getCharacteristic(cu);
            if (characteristic == null)
                Log.d(TAG,"characteristic not found!");
            else {
                BluetoothGattStrategy bluetoothGattStrategy = new ReadCharacteristicStrategy(mBluetoothGatt, characteristic);
                enqueueGattOperation(bluetoothGattStrategy);
            }
        }
    }

    /**
     * Handles characteristics whose full UUIDs do not follow the offset scheme, such as the device
     * information ones.
     */
    private void readValue16bitUUID(String serviceUUID, String characteristicUUID) {
        UUID su = UUID.fromString(serviceUUID);
        UUID cu = UUID.fromString(characteristicUUID);
        BluetoothGattCharacteristic characteristic = null;

        BluetoothGattService service = mBluetoothGatt.getService(su);
        if (service == null)
        {
            Log.d(TAG,"service not found!");
        }
        else
        {
            characteristic = service.getCharacteristic(cu);
            if (characteristic == null)
                Log.d(TAG,"characteristic not found!");
            else {
                BluetoothGattStrategy bluetoothGattStrategy = new ReadCharacteristicStrategy(mBluetoothGatt, characteristic);
                enqueueGattOperation(bluetoothGattStrategy);
            }
        }
    }

    /**
     * The notification change goes through the same queue, so it is ordered with reads and writes
     * issued around it.
     */
    public void setNotification(String serviceUUID, int characteristicOffset, boolean value) {
        UUID su = UUID.fromString(serviceUUID);
        UUID cu = UUID.fromString(addOffsetToUUIDString(serviceUUID, characteristicOffset));

        BluetoothGattService service = mBluetoothGatt.getService(su);
        if (service == null)
        {
            Log.d(TAG,"setNotification(): Could not find service with UUID " + serviceUUID);
        }
        else
        {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(cu);
            if (characteristic == null)
                Log.d(TAG,"setNotification(): Could not find characteristic with UUID " + cu.toString());
            else {
                BluetoothGattStrategy bluetoothGattStrategy = new SetNotificationStrategy(mBluetoothGatt, characteristic, value);
                enqueueGattOperation(bluetoothGattStrategy);
            }
        }
    }

    /**
     * Reads the three axes, computes the vector length, and updates orientation, rest state and
     * movement flags. The orientation checks use atRest from earlier samples, because the rest
     * check comes after them.
     */
    private void recognizeGesture(Map<String, Double> accData) {
        double x = accData.get(ACCELEROMETER_DATA_X);
        double y = accData.get(ACCELEROMETER_DATA_Y);
        double z = accData.get(ACCELEROMETER_DATA_Z);
        vec = Math.sqrt((x * x) + (y * y) + (z * z));
        //Check orientation of the board TOP
        if ((y > 0.9 && y < 1.1) && atRest && mOrientation != MOTION_ORIENTATION_TOP)
        {
            // Orientation changes only while at rest and when an axis reads within 0.1 of +1 or
            // -1. Y is checked first, then X, then Z.
            orientationCount = 0;
            mOrientation = MOTION_ORIENTATION_TOP;
        }
        else if ((y < -0.9 && y > -1.1) && atRest && mOrientation != MOTION_ORIENTATION_BOTTOM)
        {
            orientationCount = 0;
            mOrientation = MOTION_ORIENTATION_BOTTOM;
        }
        else if ((x > 0.9 && x < 1.1) && atRest && mOrientation != MOTION_ORIENTATION_RIGHT)
        {
            orientationCount = 0;
            mOrientation = MOTION_ORIENTATION_RIGHT;
        }
        else if ((x < -0.9 && x > -1.1) && atRest && mOrientation != MOTION_ORIENTATION_LEFT)
        {
            orientationCount = 0;
            mOrientation = MOTION_ORIENTATION_LEFT;
        }
        else if ((z > 0.9 && z < 1.1) && atRest && mOrientation != MOTION_ORIENTATION_FRONT)
        {
            orientationCount = 0;
            mOrientation = MOTION_ORIENTATION_FRONT;
        }
        else if ((z < -0.9 && z > -1.1) && atRest && mOrientation != MOTION_ORIENTATION_REAR)
        {
            orientationCount = 0;
            mOrientation = MOTION_ORIENTATION_REAR;
        }
        else
        {
            orientationCount = 0;
        }
        //END CHECK ORIENTATION OF THE BOARD

        //check if the board is at rest
        if((vec > 0.9) && (vec < 1.1)) {
            // Five consecutive samples with magnitude between 0.9 and 1.1, such as (0, 1.0, 0)
            // five times in a row, mark the board as at rest.
            centerCount ++;
            if(centerCount == 5 && atRest == false) {
                atRest = true;
                centerCount = 0;
            }
        } else {
            centerCount = 0;
        }

        //Subtract graviational accelerometer values and set actual movement of the board
        switch (mOrientation)
        {
            // The resting axis is shifted by 1.0, so a board lying still reads near zero on every
            // axis before the movement thresholds are checked.
            case MOTION_ORIENTATION_TOP:
                y -= 1.0;
                break;
            case MOTION_ORIENTATION_BOTTOM:
                y += 1.0;
                break;
            case MOTION_ORIENTATION_LEFT:
                x += 1.0;
                break;
            case MOTION_ORIENTATION_FRONT:
                z -= 1.0;
                break;
            case MOTION_ORIENTATION_RIGHT:
                x -= 1.0;
                break;
            case MOTION_ORIENTATION_REAR:
                z += 1.0;
                break;
            case MOTION_ORIENTATION_NONE:
                break;
        }
        //First make sure the board is not moving in all directions and it just entered the movement stage
        if((x > 0.7) && (!startLeft) && (atRest)) {
            // A reading past 0.7 from rest arms one direction and leaves rest. A later reading
            // past 0.3 the other way completes the gesture, so x = 0.8 followed by x = −0.4
            // completes the first group.
            startLeft = true;
            atRest = false;

        }
        //Make sure the board was first moving to the right and now it is moving to the left
        if ((startLeft) && (x < -0.3)) {
            startLeft = false;
            // startMovement picks one of the three names based on the current orientation.
            startMovement("left", "backward", "left");
        }
        if((x < -0.7) && (!startRight) && (atRest)) {
            startRight = true;
            atRest = false;

        }
        //Make sure the board was first moving to the left and now it is moving to the right
        if((startRight) && (x > 0.3)) {
            startRight = false;
            startMovement("right", "forward", "right");
        }
        if((y > 0.7) && (!startDown) && (atRest)) {
            startDown = true;
            atRest = false;
        }
        if((startDown) && (y < -0.3)) {
            startDown = false;
            startMovement("down", "left", "backward");
        }
        if((y < -0.7) && (!startUp) && (atRest)) {
            startUp = true;
            atRest = false;
        }
        if((startUp) && (y > 0.3)) {
            startUp = false;
            startMovement("up", "right", "forward");
        }
        if((z > 0.7) && (!startRear) && (atRest)) {
            startRear = true;
            atRest = false;
        }
        if ((startRear) && (z < -0.3)) {
            startRear = false;
            startMovement("backward", "down", "up");
        }
        if((z < -0.7) && (!startForward) && (atRest)) {
            startForward = true;
            atRest = false;
        }
        if((startForward) && (z > 0.3)) {
            startForward = false;
            startMovement("forward", "up", "down");
        }
    }

    /**
     * Reports only for the BOTTOM, FRONT and REAR orientations, choosing the bottom, front or rear
     * argument. It calls the callback directly on the decoding thread, not through mHandler.
     */
    private void startMovement(String bottom, String rear, String front)
    {
        switch (mOrientation)
        {
            case MOTION_ORIENTATION_TOP:
                break;
            case MOTION_ORIENTATION_BOTTOM:
                if (mConsoleCallback != null)
                    mConsoleCallback.onGestureRecognized(this, bottom);
                break;
            case MOTION_ORIENTATION_LEFT:
                break;
            case MOTION_ORIENTATION_FRONT:
                if (mConsoleCallback != null)
                    mConsoleCallback.onGestureRecognized(this, front);
                break;
            case MOTION_ORIENTATION_RIGHT:
                break;
            case MOTION_ORIENTATION_REAR:
                if (mConsoleCallback != null)
                    mConsoleCallback.onGestureRecognized(this, rear);
                break;
            case MOTION_ORIENTATION_NONE:
                break;
        }
    }

    /**
     * Block n covers image bytes n×16 to n×16+15, so block 2 sends bytes 32 to 47 with header
     * 0x02, 0x00. Negative numbers, blocks past the image end and a null image are ignored.
     */
    private void sendOADBlock(int blockNum) {
        int length = 16;
        int location = blockNum * length;

        if (mOADimageData == null || blockNum < 0 || location + length > mOADimageData.length) {
            return;
        }

        block[0] = (byte)(blockNum & 0xFF);
        block[1] = (byte)(blockNum >> 8);
        System.arraycopy(mOADimageData, location, block, 2, length);
        Log.i(TAG, "OAD: Sending block " + blockNum);
        writeValue(OAD_SERVICE_UUID, OAD_BLOCK_UUID_OFFSET, block);
    }

    /**
     * Rewinds to the highest requested block and resends it. Later acks then continue the window
     * from that point.
     */
    private void retryOADBlock() {
        Log.i(TAG, "OAD: retrying block " + mOADlastBlockNumAck + "...");

        mOADCurrentBlockNum = mOADlastBlockNumAck;
        sendOADBlock(mOADCurrentBlockNum);
        mOADCurrentBlockNum++;
    }

    /**
     * Both OAD notifications are needed so the console's identify and block replies reach the
     * decoder.
     */
    private void enableOADNotification() {
        setNotification(OAD_SERVICE_UUID,OAD_IDENTIFY_UUID_OFFSET, true);
        setNotification(OAD_SERVICE_UUID,OAD_BLOCK_UUID_OFFSET, true);
    }

    /**
     *  Proceeds with the OAD file download procedure and responds by indicating
     *  if the provided super image file given is compatible or not with the current version of the
     *  firmware image.
     *
     */
    public boolean firmwareDownload(byte[] superImageData) {
        // ofhBytes receives the 8 header bytes that follow the two CRC fields of the chosen image;
        // these are what gets written to the identify characteristic.
        byte[] ofhBytes = new byte[8];  // Array to hold retrieved OFH bytes
        OadFileHeader ofh = null;

        // If no download able OAD version has been raised
        if (mOADflag == false) {
            // Returns true here without any checks. The image is validated when the version read
            // arrives and calls this method again.
            mSuperImageData = superImageData;
            return true;
        }

        // Retrieve the Super Image Header File information from superImageData
        SuperImageHeader sfh = loadingSuperImageHeader(superImageData);
        // A null header means the data was shorter than the header size.
        if (sfh == null) {
            return false;
        }

        // This uses the same bit layout as the running version word decoded in the callback.
        int OADsuperImageVersionMajor = (sfh.version_word & 0xC000) >> 14;
        int OADsuperImageVersionMinor = (sfh.version_word & 0x3F00) >> 8;
        int OADsuperImageRevision = (sfh.version_word & 0xFE) >> 1;
        String OADsuperImageVersionString = String.format("%d.%d.%d", OADsuperImageVersionMajor, OADsuperImageVersionMinor, OADsuperImageRevision);

        Log.i(TAG, "OAD super image version: " + OADsuperImageVersionString);

        // Download OAD only if file version is more recent
        if (OADsuperImageVersionMajor > mFirmwareImageVersionMajor ||
                (OADsuperImageVersionMajor == mFirmwareImageVersionMajor && OADsuperImageVersionMinor > mFirmwareImageVersionMinor) ||
                (OADsuperImageVersionMajor == mFirmwareImageVersionMajor && OADsuperImageVersionMinor == mFirmwareImageVersionMinor && OADsuperImageRevision > mFirmwareImageRevision)) {

            // The download proceeds only when the file is strictly newer. For example, running
            // 1.1.1 against a 1.2.0 file passes on minor; equal versions return false.
            Log.i(TAG, "OAD super image version OK");

            if (sfh.format_version != 1) {
                Log.i(TAG, "OAD super image format unknown");
                return false;
            }

            // If the Active Bank is B the OAD file will be located in A, otherwise
            // it will be in B
            int location = 0;
            // Running from bank B means image A is sent, and running from A means image B is sent.
            // Image A starts right after the super header at sfh.size, and image B follows image
            // A.
            if (mFirmwareImageType == 'B') {
                // The 12 bytes cover the 4 CRC bytes plus the 8 header bytes read from the OAD
                // file header.
                if (!isRangeInside(superImageData, sfh.size, 12) || !isRangeInside(superImageData, sfh.size, sfh.imga_length_bytes)) {
                    return false;
                }
                ofh = loadingOadFileHeader(superImageData,sfh.size);
                System.arraycopy(superImageData, sfh.size + 4, ofhBytes, 0, 8);
                location = sfh.size;
                // Verify that the length in OFH matched the image length in super image file header.
                if (sfh.imga_length_bytes != ofh.hdr.len * OAD_HAL_FLASH_WORD_SIZE || (sfh.imga_length_bytes % OAD_BLOCK_SIZE_BYTES) != 0)
                // Size is same in number of bytes and that image size is a multiple of OAD_BLOCK_SIZE_BYTES
                {
                    return false;
                }
                for (int j = 0; j < 4; j++) { // However, the upgrade image has a 4-byte UID that shall be "A"
                    if (ofh.hdr.uid[j] != 'A')
                        return false;
                }
                mOADimageData = new byte[(sfh.imga_length_bytes)];
                System.arraycopy(superImageData, location, mOADimageData, 0, sfh.imga_length_bytes);

            } else {
                if (!isRangeInside(superImageData, sfh.size, sfh.imga_length_bytes)
                        || !isRangeInside(superImageData, (long) sfh.size + sfh.imga_length_bytes, 12)
                        || !isRangeInside(superImageData, (long) sfh.size + sfh.imga_length_bytes, sfh.imgb_length_bytes)) {
                    return false;
                }
                ofh = loadingOadFileHeader(superImageData, sfh.size + sfh.imga_length_bytes);
                System.arraycopy(superImageData, sfh.size + sfh.imga_length_bytes + 4, ofhBytes, 0, 8);
                location = sfh.size + sfh.imga_length_bytes; // Verify that the length in OFH matched the image length in super image file header.

                if (sfh.imgb_length_bytes != ofh.hdr.len * OAD_HAL_FLASH_WORD_SIZE || (sfh.imgb_length_bytes % OAD_BLOCK_SIZE_BYTES) != 0)
                // Size is same in number of bytes and that image size is a multiple of OAD_BLOCK_SIZE_BYTES
                {
                    return false;
                }

                for (int j = 0; j < 4; j++) {
                    // However, the upgrade image has a 4-byte UID that shall be "B"
                    if (ofh.hdr.uid[j] != 'B') {
                        return false;
                    }
                }

                // Scan version number of the file for image that is inactive.
                if (ofh.hdr.version % 2 == 0) {
                    // An even version word is rejected here; a B image needs bit 0 set, which
                    // marks bank B.
                    return false;
                }

                mOADimageData = new byte[(sfh.imgb_length_bytes)];
                System.arraycopy(superImageData, location, mOADimageData, 0, sfh.imgb_length_bytes);
            }

            // Scan that version of OADID in the section of the image that is to be upgraded matches OADID in the entire super image file
            if ((ofh.hdr.version & 0xFFFE) != (sfh.version_word & 0xFFFE)) {
                // The image header's version must equal the super header's version except for bit
                // 0, which marks the bank.
                Log.i(TAG, "super image version does not match image version");
                return false;
            }

            // Start download
            enableOADNotification();
            // The counters are reset before the identify write. The console's first block
            // acknowledgement then drives sending from block 0.
            mOADlastBlockNumAck = 0;
            mOADCurrentBlockNum = 0;
            writeValue(OAD_SERVICE_UUID, OAD_IDENTIFY_UUID_OFFSET, ofhBytes);
            Log.i(TAG, "OAD: wrote OAD ofh.header to the Identify chrc");
            return true;

        }
        return false;
    }

    /**
     * The sum is computed in long, so offset + length cannot overflow int and wrap to a value that
     * passes the check.
     */
    private static boolean isRangeInside(byte[] data, long offset, long length) {
        return offset >= 0 && length >= 0 && offset + length <= data.length;
    }

    /**
     * Function for loading the Super Image File Header.
     *
     * Parameters:
     *           @superImageData - data to be loaded.
     *
     *           @return the Super Image Header, or null if the data is too short.
     */
    private SuperImageHeader loadingSuperImageHeader(byte[] superImageData) {
        // sfh.size serves as the minimum input length here and as image A's start offset in
        // firmwareDownload.
        SuperImageHeader sfh = new SuperImageHeader();

        if (superImageData.length < sfh.size) {
            Log.e(TAG, "loadingSuperImageHeader: superImageData length too small");
            sfh = null;
        }

        else {
            int offset = 0;
            // Header fields are little-endian, in order: format version (2 bytes), SHA-256 digest,
            // version word (2), image A length (4) and image B length (4).
            sfh.format_version = (superImageData[offset+1] << 8 | superImageData[offset]) & 0xFFFF;
            offset+=2;

            // get sha256 to an array
            System.arraycopy(superImageData, offset, sfh.sha256, 0, sfh.sha256.length);
            offset += sfh.sha256.length;

            sfh.version_word = (superImageData[offset+1] << 8 | superImageData[offset]) & 0xFFFF;
            offset+=2;

            int value;
            short byte3 = (short)(superImageData[offset+3] & 0xFF);
            short byte2 = (short)(superImageData[offset+2] & 0xFF);
            short byte1 = (short)(superImageData[offset+1] & 0xFF);
            short byte0 = (short)(superImageData[offset] & 0xFF);
            // Bytes are masked before shifting, so the 32-bit length is built from unsigned bytes;
            // 00 08 00 00 gives 2048.
            value= (byte3 << 24)|(byte2 << 16) |(byte1 << 8 ) | byte0;

            sfh.imga_length_bytes = value;
            offset+=4;

            byte3 = (short)(superImageData[offset+3] & 0xFF);
            byte2 = (short)(superImageData[offset+2] & 0xFF);
            byte1 = (short)(superImageData[offset+1] & 0xFF);
            byte0 = (short)(superImageData[offset] & 0xFF);
            value= (byte3 << 24)|(byte2 << 16) |(byte1 << 8 ) | byte0;

            sfh.imgb_length_bytes = value;
        }
        return sfh;
    }


    /**
     * Function for loading the Console/Toy Header.
     *
     * This function reads following fields:
     *
     *           IMAGE_VERSION     version;
     *           uint16            len;
     *           uint8             uid[4];
     *
     * Parameters:
     *           @superImageData - data to be loaded.
     *           @location       - Console/Toy header address.
     *
     * Output:
     *           the Console/Toy header
     */
    private OadHeader loadingOadHeader(byte[] superImageData, int location) {
        // version and len are little-endian 16-bit values. len counts 4-byte flash words, which
        // firmwareDownload multiplies by 4 to compare with the byte length.
        OadHeader hd = new OadHeader();

        hd.version = ((superImageData[location+1] << 8) + (superImageData[location] & 0xff)) & 0xFFFF;
        hd.len = ((superImageData[location+3] << 8) + (superImageData[location+2] & 0xff)) & 0xFFFF;
        location +=4;

        System.arraycopy(superImageData, location, hd.uid, 0, 4);

        return hd;
    }

    /**
     * Function for loading the OAD File Header.
     *
     * This function reads following fields:
     *
     *           uint16 crc16;
     *           uint16 crc16_shadow;
     *           OadHeader hdr;
     * Parameters:
     *           @superImageData - data to be loaded.
     *           @location       - OFH address.
     *
     * Output:
     *           the structure which contains information of OAD File Header
     */
    private OadFileHeader loadingOadFileHeader(byte[] superImageData, int location) {
        // The two CRC fields take 4 bytes, so the OadHeader starts 4 bytes in.
        OadFileHeader ofh = new OadFileHeader();

        ofh.crc16 = ((superImageData[location+1] << 8) + (superImageData[location] & 0xff)) & 0xFFFF;
        ofh.crc16_shadow = ((superImageData[location+3] << 8) + (superImageData[location + 2] & 0xff)) & 0xFFFF;

        ofh.hdr = loadingOadHeader(superImageData, location+4);

        return ofh;
    }

    /**
     * Console verification server update
     */
    @Override
    public void verificationServerStatusUpdated(int status) {
    }

    /**
     * The handler is static and holds the Console only weakly, so pending messages and timers do
     * not keep a released Console reachable. Messages for a collected Console are dropped.
     */
    private static class MyHandler extends Handler
    {
        private final WeakReference<Console> mConsole;

        public MyHandler(Console service) {
            mConsole = new WeakReference<Console>(service);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Console service = mConsole.get();
            if (service != null) {
                switch (msg.what) {
                    case MSG_CONNECTION_STATE_UPDATED:
                        // getCallback is called without a null check. Messages are posted only
                        // while a callback is set, so clearing it while messages are pending fails
                        // here.
                        service.getCallback().onConnectionStateUpdated(service, msg.arg1, msg.arg2);
                        break;
                    case MSG_BATTERY_STATUS_UPDATED:
                        // A nonzero byte value becomes true.
                        service.getCallback().onBatteryStatusUpdated(service, msg.arg1 == 0 ? false : true);
                        break;
                    case MSG_BUTTON_STATUS_UPDATED:
                        service.getCallback().onButtonStateUpdated(service, msg.arg1 == 0 ? false : true);
                        break;
                    case MSG_TOY_INFO_UPDATED:
                        // The snapshot map posted by the decoder is converted through
                        // ConfigurationUtil before delivery.
                        service.getCallback().onToyInfoUpdated(service, ConfigurationUtil.getMapOfIntegers(msg.obj));
                        break;
                    case MSG_PORT_CONFIG_UPDATED:
                        boolean isPortConfigValid = (boolean) msg.obj;
                        service.getCallback().onPortConfigUpdated(service, isPortConfigValid);
                        break;
                    case MSG_PORT_UP_TIME_UPDATED:
                        service.getCallback().onUpTimeUpdated(service, msg.arg1);
                        break;
                    case MSG_PORT_DATA_UPDATED:
                        service.getCallback().onPortDataUpdated(service, ConfigurationUtil.getMap(msg.obj));
                        break;
                    case MSG_FIRMWARE_DOWNLOAD_STATUS_UPDATED:
                        service.getCallback().onFirmwareDownloadStatusUpdated(service, msg.arg1, msg.arg2);
                        break;
                }
            }
        }
    }
}
