/*
 * Drives a Bluetooth LE GATT session with a toy console and reports what it reads through a
 * TICommunicationCallback. connect() opens the link, and service discovery then queues
 * notification setup, device-info reads, an optional OAD version read and a chunked secure serial
 * number read; the verification of that serial number decides between CONNECTED and NOT_CONNECTED.
 * Every read, write and notification change goes through one FIFO of strategy objects. An
 * operation starts only when the queue was empty, and each completion callback starts the next.
 * Incoming values are decoded per characteristic into maps keyed by the port aliases given to
 * updatePortConfig, and are posted through a Handler so callbacks run on the thread that built the
 * object. firmwareDownload picks image A or B out of a super image and streams it in 16-byte
 * blocks, paced by console acks and a one-second retry timer.
 */
package com.raldalia.platform.mw.communication.ti;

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

import com.raldalia.platform.Logger;
import com.raldalia.platform.mw.ConnectionState;
import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.ToyInfo;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class TICommunication extends Communication implements
		SecureSerialNumberManager.SecureSerialNumberManagerListener {
	// Connection constants
	private static final int CONNECTION_TIMEOUT = 15000; // Time allowed for
															// the connection
															// to start after
															// connect()
															// is called
	private static final int INIT_CONNECTION_TIMEOUT = 15000; // Time allowed
																// for the
																// initialization
																// after the
																// connection is
																// established
	// Default tags tolerance value
	private static final double DEFAULT_TAG_TOLERANCE = 4.5;

	// Command constants
	private static final int BLE_BATTERY_UUID_OFFSET = 1;
	/**
	 * Each offset is added to the two leading hex digits of the service UUID by
	 * addOffsetToUUIDString to name a characteristic. getCharacteristicOffset recovers the offset
	 * from an incoming characteristic, so these values are also the switch labels in
	 * didUpdateValueForCharacteristic and must stay distinct within one service.
	 */
	private static final int BLE_BUTTON_UUID_OFFSET = 2;
	private static final int BLE_UPTIME_UUID_OFFSET = 3;
	private static final int BLE_SAMPLE_PERIOD_UUID_OFFSET = 4;
	private static final int BLE_ANALOG_IN_RAW_UUID_OFFSET = 0x50;
	private static final int BLE_DIGITAL_IN_RAW_UUID_OFFSET = 0x54;
	private static final int BLE_DIGITAL_IN_UUID_OFFSET = 0x64;
	private static final int BLE_ANALOG_IN_UUID_OFFSET = 0x60;
	private static final int BLE_DIGITAL_OUT_UUID_OFFSET = 0x58;
	private static final int BLE_ACCELEROMETER_IN_RAW_UUID_OFFSET = 0x68;
	private static final int BLE_ACCELEROMETER_IN_UUID_OFFSET = 0x6c;

	/**
	 * Toy-side characteristics: the secure serial number read and read-init pair is used during
	 * initialization, and the type, serial and apply writes are used by writeToyInfo.
	 */
	private static final int BLE_TOY_ATTACH_STATE_UUID_OFFSET = 0x20;
	private static final int BLE_TOY_TYPE_ID_UUID_OFFSET = 0x21;
	private static final int BLE_TOY_MEMORY_VER_UUID_OFFSET = 0x23;
	private static final int BLE_PORTCONFIG_UUID_OFFSET = 0x40;
	private static final int BLE_CONFIG_APPLY_UUID_OFFSET = 0x4f;
	private static final int BLE_TOY_SECURE_SERIALNUM_UUID_OFFSET = 0x22;
	private static final int BLE_TOY_SECURE_SERIALNUM_READINIT_UUID_OFFSET = 0x24;
	private static final int BLE_TOY_WRITE_APPLY_UUID_OFFSET = 0x28;
	private static final int BLE_TOY_TYPE_ID_WRITE_UUID_OFFSET = 0x29;
	private static final int BLE_TOY_SERIALNUM_WRITE_UUID_OFFSET = 0x2A;

	// Analog value reported when no tag is present
	private static final int ANALOG_VALUE_NONE = 0xfffe;

	/**
	 * Port type codes in the form the firmware expects in the port configuration bytes;
	 * updatePortConfig translates the public PORT_CONFIG_TYPE values into these, so the hotspot
	 * type becomes analog-in 0x10.
	 */
	public static final int PORTCONFIG_TYPE_DISABLED = 0x00;
	public static final int PORTCONFIG_TYPE_ANALOG_IN_RAW = 0x01;
	public static final int PORTCONFIG_TYPE_DIGITAL_IN_RAW = 0x02;
	public static final int PORTCONFIG_TYPE_DIGITAL_OUT = 0x04;
	public static final int PORTCONFIG_TYPE_ANALOG_IN = 0x10;
	public static final int PORTCONFIG_TYPE_DIGITAL_IN = 0x20;

	/**
	 * Pseudo port index for the accelerometer: updatePortConfig accepts it although it exceeds
	 * MAX_PORTS_INDEX, never writes it into mPortConfigData, and the accelerometer decoder uses it
	 * as its fixed port index.
	 */
	private static final int PORTCONFIG_ACCELROMETER_PORT_INDEX = 128;

	// Up time query interval
	private static final int PERIODIC_UPTIME_QUERY_INTERVAL = 3000;

	// Maximum value of the hotspot ADC
	private static final int HOTSPOT_ADC_MAX_VALUE = 1023;

	public static final int STATE_NOT_CONNECTED = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_INITIALIZING = 2;

	private static final boolean KEEPALIVE_TIMEOUT_ENABLED = false;

	/**
	 * Return codes of the public methods; connect() returns 5 while a connection is initializing
	 * or up, and 6 when there is no device.
	 */
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_ERROR_CONNECTION_IN_PROGRESS = 5;
	private static final int STATUS_ERROR_NOT_CONNECTED = 2;
	private static final int STATUS_ERROR_INTERNAL = 6;
	private static final int STATUS_ERROR_NOT_CONFIGURED = 3;
	private static final int STATUS_ERROR_INVALID_PORT_ALIAS = 7;
	private static final int STATUS_ERROR_UNDEFINED_PORT_ALIAS = 8;
	private static final int STATUS_ERROR_PORT_WRITE_NOT_ALLOWED = 9;
	private static final int STATUS_ERROR_INVALID_PARAMS = 4;
	private static final int STATUS_ERROR_INVALID_OAD_IMAGE = 10;
	private static final int STATUS_ERROR_OLD_OAD_IMAGE = 11;

	/**
	 * Sent as arg1 of MSG_FIRMWARE_DOWNLOAD_STATUS_UPDATED, with the percentage as arg2.
	 */
	private static final int OAD_STATUS_COMPLETED = 0;
	private static final int OAD_STATUS_PROGRESS = 1;
	private static final int OAD_STATUS_FAILED = 2;

	// Log constants
	private static final String TAG = "TICommunication";

	// Message constants
	private static final int MSG_CONNECTION_STATE_UPDATED = 101;
	private static final int MSG_BATTERY_STATUS_UPDATED = 102;
	private static final int MSG_BUTTON_STATUS_UPDATED = 103;
	private static final int MSG_TOY_INFO_UPDATED = 104;
	private static final int MSG_PORT_CONFIG_UPDATED = 105;
	private static final int MSG_PORT_UP_TIME_UPDATED = 106;
	private static final int MSG_PORT_DATA_UPDATED = 107;
	private static final int MSG_FIRMWARE_DOWNLOAD_STATUS_UPDATED = 108;

	/**
	 * Key under which analog and digital input maps carry the extended console time stamp produced
	 * by createTimestamp.
	 */
	public static final String TIME_STAMP = "TimeStamp";
	/**
	 * Values that getTagAlias returns for hotspot ports: NONE when the console reports
	 * ANALOG_VALUE_NONE, ERROR when no alias band matches or no aliases exist.
	 */
	public static final String TAG_ALIAS_NONE = "TagAliasNone";
	public static final String TAG_ALIAS_ERROR = "TagAliasError";

	private static final String TOY_TYPE_ID = "ToyTypeID";
	private static final String TOY_MEMORY_FORMAT = "ToyMemoryFormat";

	/**
	 * Public port type codes expected in the PORT_CONFIG_TYPE entry of a port map;
	 * updatePortConfig rejects any value at or above PORT_CONFIG_TYPE_LAST.
	 */
	public static final int PORT_CONFIG_TYPE_DISABLED = 0x00;

	public static final int PORT_CONFIG_TYPE_ANALOG_IN_RAW = 0x01;
	public static final int PORT_CONFIG_TYPE_DIGITAL_IN_RAW = 0x02;
	public static final int PORT_CONFIG_TYPE_DIGITAL_OUT = 0x03;
	public static final int PORT_CONFIG_TYPE_ANALOG_IN = 0x04;
	public static final int PORT_CONFIG_TYPE_DIGITAL_IN = 0x05;
	public static final int PORT_CONFIG_TYPE_HOTSPOT = 0x06;

	public static final int PORT_CONFIG_TYPE_ACCELEROMETER = 0x07;

	public static final int PORT_CONFIG_TYPE_LAST = 0x09;

	/**
	 * Values for PORT_CONFIG_NOTIFICATION: a decoded packet is forwarded to the callback only when
	 * at least one port decoded from it is ON.
	 */
	public static final int PORT_NOTIFICATION_ON = 0;
	public static final int PORT_NOTIFICATION_OFF = 1;

	/**
	 * Size of the port configuration and output arrays; regular port indices must lie in 0..11.
	 */
	private static final int MAX_PORTS_INDEX = 12;

	/**
	 * Keys of the per-port map that is stored as the value for each alias in a port configuration.
	 */
	public final static String PORT_CONFIG_TYPE = "PortConfigType";
	public final static String PORT_CONFIG_INDEX = "PortConfigIndex";
	public final static String PORT_CONFIG_NOTIFICATION = "PortConfigNotification";

	public final static String ACCELEROMETER_DATA_X = "AccelerometerDataX";
	public final static String ACCELEROMETER_DATA_Y = "AccelerometerDataY";
	public final static String ACCELEROMETER_DATA_Z = "AccelerometerDataZ";

	// Constants for OAD support
	private static final int OAD_BLOCKS_IN_SEQUENCE = 16;
	/**
	 * Period of mOADblockAckTimer: when no ack arrives within one second, sending resumes from the
	 * last acknowledged block.
	 */
	private static final int OAD_BLOCK_ACK_MAX_TIME = 1000;
	private static final int OAD_BLOCK_UUID_OFFSET = 2;
	private static final int OAD_IDENTIFY_UUID_OFFSET = 1;
	private static final int OAD_VERSION_INFO_UUID_OFFSET = 3;
	/**
	 * Payload bytes per OAD block; each write puts a 2-byte block number in front, which is why
	 * the block buffer holds 18 bytes.
	 */
	private static final int OAD_BLOCK_SIZE_BYTES = 16;
	private static final int OAD_BLOCK_MAX = 62;

	/**
	 * Main console service <br>
	 * 00FFAFB2-C919-E493-E74B-A26912E081FA
	 */
	public static final String RALDALIA_BLE_SERVICE_UUID = "00FFAFB2-C919-E493-E74B-A26912E081FA";

	/**
	 * OAD Service UUID <br>
	 * D00AAFB2-C919-E493-E74B-A26912E081FA
	 */
	private static final String OAD_SERVICE_UUID = "D00AAFB2-C919-E493-E74B-A26912E081FA";

	/**
	 * Device information service <br>
	 * 0000180A-0000-1000-8000-00805F9B34FB
	 */
	public static final String BLE_DEVINFO_SERVICE_UUID = "0000180A-0000-1000-8000-00805F9B34FB";

	/**
	 * Software revision <br>
	 * 00002A28-0000-1000-8000-00805F9B34FB
	 */
	public static final String BLE_DEVINFO_CHRC_SW_REV_UUID = "00002A28-0000-1000-8000-00805F9B34FB";

	/**
	 * System ID <br>
	 * 00002A23-0000-1000-8000-00805F9B34FB
	 */
	public static final String BLE_DEVINFO_CHRC_SYSTEMID_UUID = "00002A23-0000-1000-8000-00805F9B34FB";

	private Context mContext;
	private BluetoothGatt mBluetoothGatt;
	private ConnectionState mConnectionState;
	/**
	 * Holds the toy type and the memory format collected from two chained reads;
	 * MSG_TOY_INFO_UPDATED sends a copy of it.
	 */
	private Map<String, Integer> mToyInfoMap;
	private final ToyInfo mToyInfo;
	private Integer mAttachedToyTypeId;
	private final int mUniqueId;
	/**
	 * Firmware port type byte per regular port index; it is written to the console and later
	 * compared with the read-back configuration.
	 */
	private byte[] mPortConfigData;
	/**
	 * Alias-to-port-map configuration last accepted by updatePortConfig, null until then; every
	 * port lookup scans it.
	 */
	private Map<String, Object> mPortConfig;
	/**
	 * Reused OAD packet buffer: bytes 0-1 hold the block number little-endian, bytes 2-17 hold the
	 * image data.
	 */
	private byte[] block = new byte[18];
	/**
	 * Scratch map refilled for each decoded packet; callbacks receive a copy of it.
	 */
	private Map<String, Object> mPortValues;
	private int mSerialNumber;
	/**
	 * Maps each tag alias to its nominal ADC value; it must be set through setTagsAliases before
	 * hotspot data arrives, because getTagAlias dereferences it.
	 */
	private Map<String, Integer> mTagsAliases;
	private double mTagsTolerance;
	/**
	 * Each list holds the port indices of one firmware port type in ascending order, so list
	 * position i is the i-th value slot in that type's data packet.
	 */
	private List<Integer> mPortIndexConvAnalogInRaw;
	private List<Integer> mPortIndexConvDigitalInRaw;
	private List<Integer> mPortIndexConvDigitalOut;
	private List<Integer> mPortIndexConvAnalogIn;
	private List<Integer> mPortIndexConvDigitalIn;
	/**
	 * Last sample period requested or read, in milliseconds; it starts at 100.
	 */
	private int mConsoleSamplePeriod;
	/**
	 * Extended console time. createTimestamp uses only its upper 16 bits and advances them on each
	 * 16-bit wrap. Uptime replies overwrite the whole value when it is larger.
	 */
	private int mConsoleTimeStamp;
	/**
	 * Number of configured digital outputs, which is how many bytes of mOutPortData writePortData
	 * sends.
	 */
	private int mOutputPortsCount;

	/**
	 * Failed secure serial number attempts in this connection; the third failure ends the
	 * connection, and disconnect resets the count.
	 */
	private int mSSNRetryCounter;
	/**
	 * Bytes of the 276-byte secure serial number blob already copied in.
	 */
	private int mTotalSecureSerialNumDataReceived;
	private SecureSerialNumberManager.SecureSerialNumberBlob mSecureSerialNum;
	/**
	 * Set when the console's read-back port configuration matches mPortConfigData; cleared on
	 * disconnect, and required by writePortData and updatePortData.
	 */
	private boolean mIsConfigured;

	/**
	 * Last value of each digital output slot, kept so that a write touching one port resends the
	 * others unchanged.
	 */
	private byte[] mOutPortData;

	/**
	 * Reason attached to the next state report as arg2; it is reset to OK once that report is
	 * sent.
	 */
	private int mConnectionErrorCode;

	/**
	 * FIFO of pending GATT operations; the head is the one in flight, and it is removed when its
	 * completion callback arrives.
	 */
	private LinkedBlockingQueue<BluetoothGattStrategy> mGattStrategyQueue;

	/**
	 * Next block to send and the highest block number the console has asked for; the sender stays
	 * at most two blocks ahead of the acknowledged number.
	 */
	private int mOADCurrentBlockNum;
	private int mOADlastBlockNumAck;

	/**
	 * Bank image cut out of the super image; its length divided by 16 gives the block count.
	 */
	private byte[] mOADimageData;

	/**
	 * Set once the running firmware version has been read; until then firmwareDownload only stores
	 * the super image.
	 */
	private boolean mOADflag;

	/**
	 * Super image waiting for the version read; the version-info handler passes it back to
	 * firmwareDownload.
	 */
	private byte[] mSuperImageData;
	private short mFirmwareImageRevision;
	private short mFirmwareImageVersionMinor;
	private short mFirmwareImageVersionMajor;
	private String mFirmwareImageVersionString;
	private char mFirmwareImageType;

	/**
	 * Raw system ID and software revision text from the standard device information service, both
	 * read during setup.
	 */
	private byte[] mSystemId;
	private String mFirmwareInfo;
	private final MyHandler mHandler;

	/**
	 * Reason codes sent with state updates: LOST for a dropped link or inactivity, TIMEOUT and
	 * INIT_TIMEOUT from initTimerFunc, INIT_FAILED for failed discovery, SERIAL_NUMBER for failed
	 * verification.
	 */
	public static final int CONNECTION_ERROR_OK = 0;
	public static final int CONNECTION_ERROR_TIMEOUT = 1;
	public static final int CONNECTION_ERROR_INIT_TIMEOUT = 2;
	public static final int CONNECTION_ERROR_INIT_FAILED = 3;
	public static final int CONNECTION_ERROR_SERIAL_NUMBER = 4;
	public static final int CONNECTION_ERROR_LOST = 5;

	private TICommunicationCallback mConsoleCallback;

	/**
	 * Ends the connection with CONNECTION_ERROR_LOST when it fires; each uptime reply removes it.
	 */
	private Runnable mInactivityTimer = new Runnable() {
		public void run() {
			inactivityTimerFunc();
		}
	};

	/**
	 * One runnable serves both the connection timeout posted by connect() and the initialization
	 * timeout posted on INITIALIZING; initTimerFunc tells them apart by the current state.
	 */
	private Runnable mInitTimer = new Runnable() {
		public void run() {
			initTimerFunc();
		}
	};

	/**
	 * Reposts itself every 3 s to queue an uptime read, and keeps running until removed, which
	 * disconnect does.
	 */
	private Runnable startUpTimePeriodicQueryTimer = new Runnable() {
		public void run() {
			periodicUpTimeQuery();
			mHandler.postDelayed(this, PERIODIC_UPTIME_QUERY_INTERVAL);
		}
	};

	/**
	 * GATT events drive the session: connection changes start discovery or tear down, completion
	 * callbacks advance the operation queue, and both reads and notifications go through
	 * didUpdateValueForCharacteristic.
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {

			// A successful connect moves to INITIALIZING, which re-arms the init timer for 15 s;
			// service discovery then continues setup in onServicesDiscovered.
			if (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED) {
				setConnectionState(ConnectionState.INITIALIZING);
				mBluetoothGatt = gatt;
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED
					&& mConnectionState != ConnectionState.NOT_CONNECTED) {
				// A drop while already NOT_CONNECTED is ignored, so a disconnect started by this
				// class is not reported again as LOST.
				mConnectionErrorCode = CONNECTION_ERROR_LOST;
				setConnectionState(ConnectionState.NOT_CONNECTED);
			}
		}

		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			// Notification setup and the info reads are queued before the secure serial number
			// sequence, which comes last and ends in CONNECTED or NOT_CONNECTED.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				enableConsoleNotifications();
				cacheConsoleInfoData();
			} else {
				mConnectionErrorCode = CONNECTION_ERROR_INIT_FAILED;
				setConnectionState(ConnectionState.NOT_CONNECTED);
				Logger.d(TAG, "Service discovery was unsuccessful!");
			}
		}

		// Extends the console's 16-bit time stamp to 32 bits using the upper half of
		// mConsoleTimeStamp. When the low half goes backwards, a wrap is assumed and the upper
		// half advances by one. Example: stored 0x0001FFF0 and now 0x0010 give stored 0x00020000
		// and result 0x00020010; repeating the call with the same value returns the same result.
		private int createTimestamp(int now) {
			int advanceTS = mConsoleTimeStamp;

			// The 16-bit time stamp wrapped around, advance the upper part
			if ((now & 0xFFFF) < (advanceTS & 0xFFFF)) {
				advanceTS = (advanceTS & ~0xFFFF) + 0x00010000;
				mConsoleTimeStamp = advanceTS;
			}

			int finalTimeStamp = (advanceTS & ~0xFFFF) + (now & 0xFFFF);

			return finalTimeStamp;
		}

		// Decodes a characteristic value from a read or a notification: the service UUID selects
		// the device-info, console or OAD branch, and the UUID offset selects the case.
		private void didUpdateValueForCharacteristic(
				BluetoothGattCharacteristic characteristic) {
			if (UUID.fromString(BLE_DEVINFO_SERVICE_UUID).equals(
					characteristic.getService().getUuid())) {
				if (UUID.fromString(BLE_DEVINFO_CHRC_SYSTEMID_UUID).equals(
						characteristic.getUuid())) {
					mSystemId = characteristic.getValue();
				}
				if (UUID.fromString(BLE_DEVINFO_CHRC_SW_REV_UUID).equals(
						characteristic.getUuid())) {
					mFirmwareInfo = new String(characteristic.getValue());
				}
			}

			if (UUID.fromString(RALDALIA_BLE_SERVICE_UUID).equals(
					characteristic.getService().getUuid())) {

				int characteristicOffset = getCharacteristicOffset(characteristic);

				switch (characteristicOffset) {

				case BLE_BATTERY_UUID_OFFSET: {
					// Battery and button replies are single unsigned bytes; the Handler turns any
					// non-zero value into true.
					int batLevel = (int) characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT8, 0);

					if (mConsoleCallback != null) {
						mHandler.sendMessage(Message.obtain(null,
								MSG_BATTERY_STATUS_UPDATED, batLevel, 0));
					}
				}
					break;
				case BLE_BUTTON_UUID_OFFSET: {
					int button = (int) characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT8, 0);

					if (mConsoleCallback != null) {
						mHandler.sendMessage(Message.obtain(null,
								MSG_BUTTON_STATUS_UPDATED, button, 0));
					}
				}
					break;
				case BLE_UPTIME_UUID_OFFSET: {
					// Uptime is read as a little-endian 16-bit value; it replaces
					// mConsoleTimeStamp and is reported only when larger, so equal or older
					// replies are dropped.
					int upTime = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT16, 0);

					// Any uptime reply counts as activity and cancels a pending inactivity
					// timeout.
					mHandler.removeCallbacks(mInactivityTimer);

					if (upTime > mConsoleTimeStamp) {

						mConsoleTimeStamp = upTime;

						if (mConsoleCallback != null) {
							mHandler.sendMessage(Message.obtain(null,
									MSG_PORT_UP_TIME_UPDATED,
									mConsoleTimeStamp, 0));
						}
					}
				}
					break;

				case BLE_SAMPLE_PERIOD_UUID_OFFSET: {
					mConsoleSamplePeriod = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				}
					break;

				case BLE_TOY_TYPE_ID_UUID_OFFSET: {
					// The toy type read chains a read of the memory version; toy info is reported
					// only when that second reply arrives, with both values in the map.
					int toyTypeId = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT16, 0);

					mToyInfoMap.put(TOY_TYPE_ID, toyTypeId);
					mAttachedToyTypeId = toyTypeId;
					readValue(RALDALIA_BLE_SERVICE_UUID,
							BLE_TOY_MEMORY_VER_UUID_OFFSET);
				}

					break;

				// Secure Serial Number Read CHRC characteristic read callback
				case BLE_TOY_SECURE_SERIALNUM_UUID_OFFSET: {
					// A secure serial number packet is 18 bytes: a 2-byte little-endian packet
					// number followed by 16 data bytes. Any other length counts as a failed
					// attempt.
					if (characteristic.getValue().length == 18) {
						int packetNumber = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT16, 0);

						// Packet numbers below 0x11 carry 16 full data bytes and queue another
						// read of the same characteristic for the next packet.
						if (packetNumber < 0x11) // full packet, 16 data bytes
													// follow the packet number
						{
							byte[] data = Arrays.copyOfRange(characteristic
									.getValue(), 2, characteristic.getValue()
									.length);

							mSecureSerialNum.copy(data);
							mTotalSecureSerialNumDataReceived += 16; // increase
																		// received
																		// byte
																		// counter

							readValue(RALDALIA_BLE_SERVICE_UUID,
									BLE_TOY_SECURE_SERIALNUM_UUID_OFFSET);
						} else // last packet, carries the rest of the
								// 276-byte blob
						{
							// The final packet carries only what is left of the 276-byte blob:
							// with 272 bytes received, bytes 2..5 of the value are copied.
							byte[] data = Arrays.copyOfRange(
									characteristic.getValue(), 2,
									2 + (276 - mTotalSecureSerialNumDataReceived));
							mSecureSerialNum.copy(data);
							mTotalSecureSerialNumDataReceived = 276;

							// Verification result: 0 accepts, takes the serial number from the
							// manager's counter and sets CONNECTED; 1 is a CRC error and restarts
							// the read; anything else aborts.
							int status = SecureSerialNumberManager
									.sharedSecureSerialNumberManager().verify(
											mSecureSerialNum, mContext);
							if (status == 0) {
								mSerialNumber = SecureSerialNumberManager
										.sharedSecureSerialNumberManager()
										.getCounter();
								Logger.d(TAG,
										"Toy secure serial number locally verified");
								mConnectionErrorCode = CONNECTION_ERROR_OK;
								setConnectionState(ConnectionState.CONNECTED);
							} else if (status == 1) {
								// Pre-increment: the first two failures restart the read from the
								// beginning, and the third aborts.
								if (++mSSNRetryCounter == 3) {
									Logger.d(TAG,
											"Toy secure serial number bad CRC, too many retries, aborting...");
									mConnectionErrorCode = CONNECTION_ERROR_SERIAL_NUMBER;
									setConnectionState(ConnectionState.NOT_CONNECTED);
								} else {
									Logger.d(TAG,
											"Toy secure serial number bad CRC, retrying...");
									initSecureSerialNumberPacketsRead();
								}
							} else {
								Logger.d(TAG,
										"Toy secure serial number verification failed, aborting...");
								mConnectionErrorCode = CONNECTION_ERROR_SERIAL_NUMBER;
								setConnectionState(ConnectionState.NOT_CONNECTED);
							}
						}
					}
					// bad packet
					else {
						if (++mSSNRetryCounter == 3) {
							Logger.d(TAG,
									"Toy secure serial number bad CRC, too many retries, aborting...");
							mConnectionErrorCode = CONNECTION_ERROR_SERIAL_NUMBER;
							setConnectionState(ConnectionState.NOT_CONNECTED);
						} else {
							Logger.d(TAG,
									"Toy secure serial number bad packet length, retrying...");
							initSecureSerialNumberPacketsRead();
						}
					}
				}
					break;

				case BLE_TOY_MEMORY_VER_UUID_OFFSET: {
					int toyMemoryFormat = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT16, 0);
					// Completes the toy info started by the toy type read; a copy of the map is
					// sent, so later puts do not change what the callback receives.
					mToyInfoMap.put(TOY_MEMORY_FORMAT, toyMemoryFormat);

					if (mConsoleCallback != null) {
						mHandler.sendMessage(Message.obtain(null,
								MSG_TOY_INFO_UPDATED, new HashMap<String, Integer>(
										mToyInfoMap)));
					}
				}

					break;
				case BLE_PORTCONFIG_UUID_OFFSET:

					// Read-back check of the configuration written by updatePortConfig: it is
					// valid only when the length and every byte match mPortConfigData.
					int length = characteristic.getValue().length;
					int pcArray[] = new int[length];
					byte[] portConfig = characteristic.getValue();
					for (int i = 0; i < length; i++) {
						pcArray[i] = (int) portConfig[i];
					}

					if (mPortConfigData.length != length
							&& mConsoleCallback != null) {
						mHandler.sendMessage(Message.obtain(null,
								MSG_PORT_CONFIG_UPDATED, Boolean.valueOf(false)));
						// This break leaves the switch, so the byte comparison is skipped when the
						// lengths differ.
						break;
					}

					boolean isValid = true;
					for (int i = 0; i < length; i++) {
						if (pcArray[i] != mPortConfigData[i]
								&& mConsoleCallback != null) {
							mHandler.sendMessage(Message.obtain(
									null,
									MSG_PORT_CONFIG_UPDATED,
									Boolean.valueOf(false)));
							isValid = false;
							break;
						}
					}

					if (isValid) // port configuration valid
					{
						mIsConfigured = true; // because of the
												// application of
												// the
												// configuration
						if (mConsoleCallback != null) {
							mHandler.sendMessage(Message.obtain(null,
									MSG_PORT_CONFIG_UPDATED,
									Boolean.valueOf(true)));
						}
					}
					break;
				case BLE_DIGITAL_OUT_UUID_OFFSET: {
					mPortValues.clear();
					boolean needToNotify = false;
					// Digital output read: byte i is the value of the i-th lowest digital output
					// port. Decoding stops at the first position without a configured alias, and
					// no time stamp is added.
					byte[] digitalData = characteristic.getValue();
					int digitalCount = Math.min(digitalData.length,
							mPortIndexConvDigitalOut.size());
					for (int i = 0; i < digitalCount; i++) {
						int digitalValue = digitalData[i] & 0xFF;
						int portIndex = mPortIndexConvDigitalOut.get(i);
						String portAlias = getPortAlias(portIndex);
						if (portAlias == null) {
							break;
						}
						if (getPortNotification(portIndex) == PORT_NOTIFICATION_ON) {
							needToNotify = true;
						}
						mPortValues.put(portAlias, Integer.valueOf(digitalValue));
					}
					if (needToNotify) {
						if (mConsoleCallback != null) {
							mHandler.sendMessage(Message.obtain(null,
									MSG_PORT_DATA_UPDATED, new HashMap<String, Object>(
											mPortValues)));
						}
					}
				}
					break;
				case BLE_ANALOG_IN_RAW_UUID_OFFSET:
				case BLE_ANALOG_IN_UUID_OFFSET: {
					mPortValues.clear();
					// Analog packet: a 2-byte time stamp, then one 2-byte big-endian value per
					// port, with at most 12 value bytes, so up to six ports; bytes 0x01 0x2C give
					// 300.
					int analogData[] = new int[12];
					int dataSize = Math.min(characteristic.getValue().length - 2,
							analogData.length);
					// The time stamp is read as FORMAT_UINT16, which is little-endian, and then
					// extended by createTimestamp.
					int timeStampLSB = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT16, 0);
					int portIndex = 0;
					boolean needToNotify = false;
					for (int i = 0; i < dataSize; i++) {
						analogData[i] = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8,
								i + 2); // offset 2 bytes for time stamp
					}
					for (int i = 0; i < dataSize; i = i + 2) {

						int analogValue = (analogData[i + 1] & 0xFF)
								+ ((analogData[i] & 0xFF) << 8);

						// The list for this packet type maps value slot i/2 to a port index; slots
						// beyond the configured ports end decoding.
						if (characteristicOffset == BLE_ANALOG_IN_UUID_OFFSET) {
							if ((i / 2) >= mPortIndexConvAnalogIn.size()) {
								break;
							}
							portIndex = mPortIndexConvAnalogIn.get((i / 2));
						}
						if (characteristicOffset == BLE_ANALOG_IN_RAW_UUID_OFFSET) {
							if ((i / 2) >= mPortIndexConvAnalogInRaw.size()) {
								break;
							}
							portIndex = mPortIndexConvAnalogInRaw.get((i / 2));
						}

						String portAlias = getPortAlias(portIndex);
						if (portAlias == null) {
							break;
						}
						if (getPortNotification(portIndex) == PORT_NOTIFICATION_ON) {
							needToNotify = true;
						}

						// Hotspot ports are reported as a tag alias String instead of the raw
						// number.
						if (getPortType(portIndex) == PORT_CONFIG_TYPE_HOTSPOT) {
							String tagAlias = getTagAlias(analogValue);
							mPortValues.put(portAlias, tagAlias);
						} else {
							mPortValues.put(portAlias, Integer.valueOf(analogValue));
						}

						// The same extended time stamp is stored once per decoded port, so the map
						// carries it only when at least one port was decoded.
						mPortValues.put(TIME_STAMP,
								Integer.valueOf(createTimestamp(timeStampLSB)));
					}
					if (needToNotify) {
						if (mConsoleCallback != null) {
							mHandler.sendMessage(Message.obtain(null,
									MSG_PORT_DATA_UPDATED, new HashMap<String, Object>(
											mPortValues)));
						}
					}
				}
					break;

				case BLE_DIGITAL_IN_RAW_UUID_OFFSET:
				case BLE_DIGITAL_IN_UUID_OFFSET: {
					mPortValues.clear();
					// Digital input packet: after the 2-byte time stamp comes one byte per port,
					// up to 12.
					int digitalData[] = new int[12];
					int dataSize = Math.min(characteristic.getValue().length - 2,
							digitalData.length);
					int timeStampLSB = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT16, 0);
					int portIndex = 0;
					boolean needToNotify = false;
					for (int i = 0; i < dataSize; i++) {
						digitalData[i] = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8,
								i + 2); // offset 2 bytes for time stamp
					}
					for (int i = 0; i < dataSize; i++) {

						int digitalValue = digitalData[i];

						if (characteristicOffset == BLE_DIGITAL_IN_UUID_OFFSET) {
							if (i >= mPortIndexConvDigitalIn.size()) {
								break;
							}
							portIndex = mPortIndexConvDigitalIn.get(i);
						}
						if (characteristicOffset == BLE_DIGITAL_IN_RAW_UUID_OFFSET) {
							if (i >= mPortIndexConvDigitalInRaw.size()) {
								break;
							}
							portIndex = mPortIndexConvDigitalInRaw.get(i);
						}

						String portAlias = getPortAlias(portIndex);
						if (portAlias == null) {
							break;
						}
						if (getPortNotification(portIndex) == PORT_NOTIFICATION_ON) {
							needToNotify = true;
						}
						mPortValues.put(portAlias, Integer.valueOf(digitalValue));

						mPortValues.put(TIME_STAMP,
								Integer.valueOf(createTimestamp(timeStampLSB)));
					}
					if (needToNotify) {
						if (mConsoleCallback != null) {
							mHandler.sendMessage(Message.obtain(null,
									MSG_PORT_DATA_UPDATED, new HashMap<String, Object>(
											mPortValues)));
						}
					}
				}
					break;

				case BLE_ACCELEROMETER_IN_RAW_UUID_OFFSET:
				case BLE_ACCELEROMETER_IN_UUID_OFFSET: {

					mPortValues.clear();
					byte[] acc = characteristic.getValue();
					// An accelerometer packet needs at least 8 bytes: a big-endian time stamp,
					// then signed big-endian X, Y and Z.
					if (acc.length < 8) {
						Logger.d(
								TAG,
								"SC_BLE_ACCELEROMETER_IN/RAW_UUID_OFFSET - got length "
										+ acc.length);
						break;
					}
					// The high byte keeps its sign here, but createTimestamp uses only the low 16
					// bits.
					int timeStamp = (acc[0] << 8) | (acc[1] & 0xff);
					short xa = (short) acc[2];
					short xb = (short) (acc[3] & 0xff);
					short ya = (short) acc[4];
					short yb = (short) (acc[5] & 0xff);
					short za = (short) acc[6];
					short zb = (short) (acc[7] & 0xff);
					// The signed high byte shifted left, plus the unsigned low byte, gives the
					// signed 16-bit axis value. After dividing by 1024 and rounding to three
					// decimals, 0x04 0x00 gives 1.0 and 0xFC 0x00 gives -1.0.
					int tempx = (xa << 8) + xb;
					int tempy = (ya << 8) + yb;
					int tempz = (za << 8) + zb;
					double divider = 1024;
					double x = tempx / divider;
					double y = tempy / divider;
					double z = tempz / divider;
					boolean needToNotify = false;
					x = Math.round(1000 * x) / 1000.0;
					y = Math.round(1000 * y) / 1000.0;
					z = Math.round(1000 * z) / 1000.0;
					int portIndex;
					// Accelerometer data always belongs to pseudo port 128 and is dropped unless
					// some alias is configured with that index.
					portIndex = PORTCONFIG_ACCELROMETER_PORT_INDEX;
					String portAlias = getPortAlias(portIndex);
					if (portAlias == null) {
						break;
					}
					// Axis values are nested in a per-port map with their own time stamp, unlike
					// the flat analog and digital maps.
					Map<String, Object> accelerometer = new HashMap<String, Object>();
					accelerometer.put(TIME_STAMP,
							Integer.valueOf(createTimestamp(timeStamp)));
					accelerometer.put(ACCELEROMETER_DATA_X, Double.valueOf(x));
					accelerometer.put(ACCELEROMETER_DATA_Y, Double.valueOf(y));
					accelerometer.put(ACCELEROMETER_DATA_Z, Double.valueOf(z));
					mPortValues.put(portAlias, accelerometer);
					if (getPortNotification(portIndex) == PORT_NOTIFICATION_ON) {
						needToNotify = true;
					}
					if (needToNotify) {
						if (mConsoleCallback != null) {
							mHandler.sendMessage(Message.obtain(null,
									MSG_PORT_DATA_UPDATED, new HashMap<String, Object>(
											mPortValues)));
						}
					}

				}

					break;
				case BLE_CONFIG_APPLY_UUID_OFFSET: {
					// Do Nothing

				}

					break;
				case BLE_TOY_ATTACH_STATE_UUID_OFFSET: {
					// Do Nothing

				}

					break;
				case BLE_TOY_SERIALNUM_WRITE_UUID_OFFSET: {
					// Do Nothing

				}

					break;
				case BLE_TOY_TYPE_ID_WRITE_UUID_OFFSET: {
					// Do Nothing

				}

					break;
				case BLE_TOY_WRITE_APPLY_UUID_OFFSET: {
					// Do Nothing

				}

					break;

				case BLE_TOY_SECURE_SERIALNUM_READINIT_UUID_OFFSET: {
					// Do Nothing

				}

					break;

				default: {
					break;
				}
				}
			}

			if (UUID.fromString(OAD_SERVICE_UUID).equals(
					characteristic.getService().getUuid())) {

				int characteristicOffset = getCharacteristicOffset(characteristic);

				switch (characteristicOffset) {

				case OAD_IDENTIFY_UUID_OFFSET: {
					// Identify characteristic notification: its content is logged as characters,
					// and a FAILED download status is reported with 0 percent.
					String logStr = "Got OAD Header: ";

					byte[] returnedHeader = characteristic.getValue();

					Logger.d(TAG, "OAD: Got notify from OAD_IDENTIFY_UUID");

					for (int i = 0; i < returnedHeader.length; i++) {
						logStr += String.valueOf((char) returnedHeader[i]);
					}
					Logger.d(TAG, logStr);

					if (mConsoleCallback != null) {
						mHandler.sendMessage(Message.obtain(null,
								MSG_FIRMWARE_DOWNLOAD_STATUS_UPDATED,
								Integer.valueOf(OAD_STATUS_FAILED),
								Integer.valueOf(0)));
					}

				}
					break;

				case OAD_BLOCK_UUID_OFFSET: {
					int nextBlockNum;
					double percentage;
					// Block count from the image length: a 4096-byte image gives 256 blocks,
					// numbered 0 to 255.
					int maxBlockNum = (mOADimageData.length / OAD_BLOCK_SIZE_BYTES);

					// The notification carries, little-endian, the next block number the console
					// expects; mOADlastBlockNumAck only ever moves forward.
					nextBlockNum = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT16, 0);

					if (nextBlockNum > mOADlastBlockNumAck) {
						mOADlastBlockNumAck = nextBlockNum;
					}

					Log.i(TAG, "OAD: got ack, next block num = " + nextBlockNum);

					// Reload the timer for block ACKs that we expect
					// sometime in the near future
					// This timer is triggered when we think we've lost
					// an ACK
					mHandler.removeCallbacks(mOADblockAckTimer);
					mHandler.postDelayed(mOADblockAckTimer,
							OAD_BLOCK_ACK_MAX_TIME);

					// Send blocks up to two past the last acknowledged block
					while ((mOADCurrentBlockNum < (mOADlastBlockNumAck + 2))
							&& (mOADCurrentBlockNum < maxBlockNum)) {
						// With ack 10 and current 10, blocks 10 and 11 go out; with a 256-block
						// image nothing past block 255 is sent.
						sendOADBlock(mOADCurrentBlockNum);
						mOADCurrentBlockNum++;
					}

					if (mConsoleCallback != null) {
						// Progress is the ack divided by the block count. From the second-to-last
						// block number on, it reports COMPLETED at 100 and stops the retry timer,
						// so ack 255 of 256 completes.
						percentage = ((double) nextBlockNum) / maxBlockNum * 100;

						if (nextBlockNum >= (maxBlockNum - 1)) {
							percentage = 100;
							mHandler.removeCallbacks(mOADblockAckTimer);

							if (mConsoleCallback != null) {
								mHandler.sendMessage(Message.obtain(null,
										MSG_FIRMWARE_DOWNLOAD_STATUS_UPDATED,
										Integer.valueOf(OAD_STATUS_COMPLETED),
										Integer.valueOf((int) percentage)));
							}
						} else if (mConsoleCallback != null) {
							mHandler.sendMessage(Message.obtain(null,
									MSG_FIRMWARE_DOWNLOAD_STATUS_UPDATED,
									Integer.valueOf(OAD_STATUS_PROGRESS),
									Integer.valueOf((int) percentage)));
						}
					}

				}
					break;

				case OAD_VERSION_INFO_UUID_OFFSET: {
					String OADversionString;

					// Version word layout: bit 0 is the bank (odd means B is running), bits 1-7
					// the revision, bits 8-13 the minor and bits 14-15 the major version; 0x4105
					// gives 1.1.2 on bank B.
					int temp = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT16, 0);

					short version = (short) temp;

					if ((version & 1) == 1) // odd, existing is type B
					{
						mFirmwareImageType = 'B';
					} else {
						mFirmwareImageType = 'A';
					}
					mFirmwareImageVersionMajor = (short) ((version & 0xC000) >> 14);
					mFirmwareImageVersionMinor = (short) ((version & 0x3F00) >> 8);
					mFirmwareImageRevision = (short) ((version & 0x00FE) >> 1);

					OADversionString = String.format("%d.%d.%d",
							mFirmwareImageVersionMajor,
							mFirmwareImageVersionMinor, mFirmwareImageRevision);

					mFirmwareImageVersionString = OADversionString;

					Log.i(TAG, "Current firmware version: "
							+ OADversionString + " running from bank "
							+ mFirmwareImageType);

					// The version is now known, so firmwareDownload can compare against it; a
					// super image stored earlier is processed now.
					mOADflag = true;

					// Start a download that waited for the firmware version
					if (mSuperImageData != null) {
						firmwareDownload(mSuperImageData);
					}

				}
					break;
				default: {
					break;
				}
				}
			}
		}

		@Override
		// Result of a characteristic read operation
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			// Read completion frees the queue head and starts the next operation before the value
			// is decoded.
			handleGattActionCompleted();
			didUpdateValueForCharacteristic(characteristic);
		}

		@Override
		// Result of a characteristic write operation
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			handleGattActionCompleted();
		}

		@Override
		// Characteristic notification
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			// Notifications are not queued operations, so they are decoded without touching the
			// queue.
			didUpdateValueForCharacteristic(characteristic);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {

			// Descriptor writes complete queued operations as well, so they advance the queue.
			handleGattActionCompleted();
		}

		// Take out the old action and call the next one
		private void handleGattActionCompleted() {
			// Runs under the same lock as enqueueGattOperation, so an add cannot find the queue
			// empty between this poll and the start of the next operation.
			synchronized (mGattStrategyQueue) {
				mGattStrategyQueue.poll();
				if (mGattStrategyQueue.size() > 0) {
					mGattStrategyQueue.peek().handleGattAction();
				}
			}
		}
	};

	/**
	 * Re-send starting from the last OAD block the console acknowledged
	 */
	private Runnable mOADblockAckTimer = new Runnable() {

		// Rewinds to the last acknowledged block and reposts itself every second. Each ack removes
		// and re-posts it; the final ack or disconnect removes it.
		public void run() {
			retryOADBlock();
			mHandler.postDelayed(this, OAD_BLOCK_ACK_MAX_TIME);
		}
	};

	// Constructor
	public TICommunication(Context context, BluetoothDevice device,
			ToyInfo toyInfo) {

		// Registers this instance with the shared secure serial number manager. It builds the
		// Handler on the calling thread's Looper, so callbacks run on that thread.
		super(device);
		mContext = context;
		mToyInfo = toyInfo;
		mAttachedToyTypeId = mToyInfo.getToyTypeId();
		mUniqueId = mToyInfo.getUniqueId();
		mTagsTolerance = DEFAULT_TAG_TOLERANCE;
		mConnectionState = ConnectionState.NOT_CONNECTED;
		mToyInfoMap = new HashMap<String, Integer>(4);
		mPortConfigData = new byte[MAX_PORTS_INDEX];
		mPortValues = new HashMap<String, Object>(MAX_PORTS_INDEX);
		mPortIndexConvAnalogInRaw = new ArrayList<Integer>();
		mPortIndexConvDigitalInRaw = new ArrayList<Integer>();
		mPortIndexConvDigitalOut = new ArrayList<Integer>();
		mPortIndexConvAnalogIn = new ArrayList<Integer>();
		mPortIndexConvDigitalIn = new ArrayList<Integer>();
		mConsoleSamplePeriod = 100;

		mSSNRetryCounter = 0;

		// Secure Serial Number Verification Support

		SecureSerialNumberManager.sharedSecureSerialNumberManager()
				.setOnVerificationServerStatusUpdatedListener(this);

		mSecureSerialNum = new SecureSerialNumberManager.SecureSerialNumberBlob();
		mOutPortData = new byte[MAX_PORTS_INDEX];

		for (int i = 0; i < MAX_PORTS_INDEX; i++) {
			mOutPortData[i] = 0;
		}

		// Initialize strategy queue
		mGattStrategyQueue = new LinkedBlockingQueue<BluetoothGattStrategy>();

		mHandler = new MyHandler(this);
	}

	/**
	 * Static, holding only a weak reference, so queued messages do not keep the communication
	 * object alive; messages for a collected object are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<TICommunication> mConsole;

		public MyHandler(TICommunication console) {
			mConsole = new WeakReference<TICommunication>(console);
		}

		@Override
		public void handleMessage(Message msg) {
			TICommunication console = mConsole.get();
			if (console != null) {

				switch (msg.what) {
				case MSG_CONNECTION_STATE_UPDATED: {
					// arg1 holds the state code and arg2 the connection error code.
					ConnectionState newState = ConnectionState.get(msg.arg1);

					console.getCallback().onConnectionStateUpdated(console,
							newState, msg.arg2);
				}
					break;
				case MSG_BATTERY_STATUS_UPDATED: {
					boolean batteryOk = msg.arg1 == 0 ? false : true;

					console.getCallback().onBatteryStatusUpdated(console,
							batteryOk);
				}
					break;
				case MSG_BUTTON_STATUS_UPDATED: {
					boolean buttonPressed = msg.arg1 == 0 ? false : true;

					console.getCallback().onButtonStateUpdated(console,
							buttonPressed);
				}
					break;
				// ConfigurationUtil turns the message object back into typed maps.
				case MSG_TOY_INFO_UPDATED: {
					console.getCallback().onToyInfoUpdated(console,
							ConfigurationUtil.getMapOfIntegers(msg.obj));
				}
					break;
				case MSG_PORT_CONFIG_UPDATED: {
					boolean isValid = (Boolean) msg.obj;

					console.getCallback()
							.onPortConfigUpdated(console, isValid);
				}
					break;
				case MSG_PORT_UP_TIME_UPDATED:

					console.getCallback().onUpTimeUpdated(console, msg.arg1);

					break;
				case MSG_PORT_DATA_UPDATED: {
					console.getCallback().onPortDataUpdated(console,
							ConfigurationUtil.getMap(msg.obj));
				}
					break;
				case MSG_FIRMWARE_DOWNLOAD_STATUS_UPDATED: {
					console.getCallback().onFirmwareDownloadStatusUpdated(
							console, msg.arg1, msg.arg2);
				}
					break;

				default:
					break;
				}
			}
		}
	}

	public void setCallback(TICommunicationCallback callback) {
		mConsoleCallback = callback;
	}

	private TICommunicationCallback getCallback() {
		return mConsoleCallback;
	}

	public void setTagsAliases(Map<String, Integer> tagAliases) {
		mTagsAliases = tagAliases;
	}

	public int getSerialNumber() {

		return mSerialNumber;
	}

	/**
	 * A new operation starts at once only when it is the sole queue entry; otherwise
	 * handleGattActionCompleted starts it after the earlier operations finish.
	 */
	private void enqueueGattOperation(BluetoothGattStrategy action) {

		// Start the action right away if the queue was empty
		synchronized (mGattStrategyQueue) {
			mGattStrategyQueue.add(action);
			if (mGattStrategyQueue.size() == 1) {
				action.handleGattAction();
			}
		}
	}

	@Override
	public void setConnectionState(ConnectionState connectionState) {

		// Re-entering the same state is ignored unless an error code is pending, so a pending
		// error is still reported even when the state is already NOT_CONNECTED.
		if (mConnectionState != connectionState
				|| mConnectionErrorCode != CONNECTION_ERROR_OK) {

			mConnectionState = connectionState;

			if (mConnectionState == ConnectionState.CONNECTED) {
				mHandler.removeCallbacks(mInitTimer);
			}

			// INITIALIZING restarts the 15 s init timer, replacing the connect timer.
			if (mConnectionState == ConnectionState.INITIALIZING) {
				mHandler.removeCallbacks(mInitTimer);
				mHandler.postDelayed(mInitTimer, INIT_CONNECTION_TIMEOUT);
			}

			// NOT_CONNECTED tears down the link through disconnect, which also stops all timers
			// and clears the queue.
			if (mConnectionState == ConnectionState.NOT_CONNECTED) {
				disconnect();
			}

			if (mConsoleCallback != null) {
				mHandler.sendMessage(Message.obtain(null,
						MSG_CONNECTION_STATE_UPDATED,
						Integer.valueOf(mConnectionState.getCode()),
						Integer.valueOf(mConnectionErrorCode)));
				// The error code is cleared only after it has been sent.
				mConnectionErrorCode = CONNECTION_ERROR_OK;
			}
		}

	}

	@Override
	public ToyInfo getToyInfo() {
		return mToyInfo;
	}

	@Override
	public String getFirmwareVersion() {
		return mFirmwareInfo;
	}

	@Override
	public void verificationServerStatusUpdated(int status) {
	}

	// Timer callbacks

	private void initTimerFunc() {
		// The state tells which timeout fired: still INITIALIZING means setup stalled, and any
		// other state means the link never came up.
		if (mConnectionState == ConnectionState.INITIALIZING) {
			Logger.d(TAG, "Toy/Console initialization timeout");
			mConnectionErrorCode = CONNECTION_ERROR_INIT_TIMEOUT;
			setConnectionState(ConnectionState.NOT_CONNECTED);
		} else {
			Logger.d(TAG, "Toy/Console connection timeout");
			mConnectionErrorCode = CONNECTION_ERROR_TIMEOUT;
			setConnectionState(ConnectionState.NOT_CONNECTED);
		}
	}

	// Functions

	@Override
	public int connect() {

		int result = STATUS_SUCCESS;
		// Gets the device from base class
		if (mDevice != null) {
			// Starts only when neither initializing nor connected; the timer gives the link 15 s
			// before initTimerFunc reports TIMEOUT.
			if (!(mConnectionState == ConnectionState.INITIALIZING ||

			mConnectionState == ConnectionState.CONNECTED)) {
				mHandler.postDelayed(mInitTimer, CONNECTION_TIMEOUT);
				mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
			} else {
				result = STATUS_ERROR_CONNECTION_IN_PROGRESS;
			}
		} else {
			result = STATUS_ERROR_INTERNAL;
		}
		return result;
	}

	public boolean isPeripheralConnected() {

		// Asks the system Bluetooth manager for the GATT link state, which already reads as
		// connected during INITIALIZING, unlike mConnectionState.
		BluetoothManager mbluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		int connectionState = mbluetoothManager.getConnectionState(mDevice, BluetoothProfile.GATT);

		return (connectionState == BluetoothProfile.STATE_CONNECTED);
	}

	public int disconnect() {

		mIsConfigured = false;
		mHandler.removeCallbacks(startUpTimePeriodicQueryTimer);
		mHandler.removeCallbacks(mInactivityTimer);
		mHandler.removeCallbacks(mInitTimer);
		mHandler.removeCallbacks(mOADblockAckTimer);
		mGattStrategyQueue.clear();
		mSSNRetryCounter = 0;
		// The gatt is captured locally, so the close after 100 ms acts on this connection's object
		// even if mBluetoothGatt is replaced in the meantime.
		final BluetoothGatt gatt = mBluetoothGatt;
		gatt.disconnect();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				gatt.close();
			}
		}, 100);
		return STATUS_SUCCESS;
	}

	/**
	 * Function to write the state of the toy's output ports
	 * 
	 * @param portValues
	 *            Map containing pairs of port alias (String) and port value
	 *            (Double)
	 * @return STATUS_SUCCESS
	 *         STATUS_ERROR_NOT_CONNECTED
	 *         STATUS_ERROR_NOT_CONFIGURED STATUS_ERROR_PORT_WRITE_NOT_ALLOWED
	 *         STATUS_ERROR_INVALID_PARAMS
	 */
	public int writePortData(Map<String, Object> portValues) {
		// Values must be Double, and each port's index is turned into its slot in the sorted
		// digital output list. Example: outputs at ports 3 and 7 take slots 0 and 1, so setting
		// the port-7 alias to 1.0 sets mOutPortData[1] and two bytes are written.
		int result;
		if (mConnectionState != ConnectionState.CONNECTED) {
			result = STATUS_ERROR_NOT_CONNECTED;
		} else if (!mIsConfigured) {
			result = STATUS_ERROR_NOT_CONFIGURED;
		} else if ((portValues == null) || portValues.isEmpty()) {
			result = STATUS_ERROR_INVALID_PARAMS;
		} else {
			List<String> portValueKeys = new ArrayList<String>(
					portValues.keySet());
			boolean bDataToWrite = false;
			for (int index = 0; index < portValueKeys.size(); index++) {
				if (portValueKeys.get(index) == null) {
					return STATUS_ERROR_INVALID_PARAMS;
				}
				bDataToWrite = true;
				// Check if this port is configured as Digital Output
				Map<String, Object> singlePortConfig = (Map<String, Object>) mPortConfig
						.get(portValueKeys.get(index));
				if (singlePortConfig == null) {
					return STATUS_ERROR_UNDEFINED_PORT_ALIAS;
				}
				int portType = (int) singlePortConfig.get(PORT_CONFIG_TYPE);
				int portIndex = (int) singlePortConfig.get(PORT_CONFIG_INDEX);

				if (portType != PORT_CONFIG_TYPE_DIGITAL_OUT) {
					return STATUS_ERROR_PORT_WRITE_NOT_ALLOWED;
				}
				// Prepare data for update
				double portValue = (double) portValues.get(portValueKeys
						.get(index));
				int dataArrIndex = mPortIndexConvDigitalOut.indexOf(portIndex);

				// Only 0 and 1 change the slot; any other value keeps the previous output value.
				switch ((int) portValue) {
				case 0x00:
					mOutPortData[dataArrIndex] = (byte) 0x00;
					break;
				case 0x01:
					mOutPortData[dataArrIndex] = (byte) 0x01;
					break;
				default:
					break;
				}
			}

			if (bDataToWrite) {
				// Write the output port values to the digital out
				// characteristic
				writeValue(RALDALIA_BLE_SERVICE_UUID, BLE_DIGITAL_OUT_UUID_OFFSET, Arrays.copyOfRange(mOutPortData, 0,  mOutputPortsCount));
			}
			result = STATUS_SUCCESS;
		}
		return result;
	}

	private void inactivityTimerFunc() {
		Logger.d(TAG, "Inactivity detected - force-disconnecting console");
		mConnectionErrorCode = CONNECTION_ERROR_LOST;
		setConnectionState(ConnectionState.NOT_CONNECTED);
	}

	/**
	 * This function sends a read characteristic operation and will update the
	 * port data of specified ports by mConsoleCallback function onPortDataUpdated
	 * 
	 * @param portAliases
	 *            String array with at least one port alias of toy's port
	 * @return STATUS_SUCCESS (also when not connected)
	 *         STATUS_ERROR_NOT_CONFIGURED STATUS_ERROR_INVALID_PARAMS
	 *         STATUS_ERROR_UNDEFINED_PORT_ALIAS
	 */
	public int updatePortData(String[] portAliases) {
		int result = STATUS_ERROR_INVALID_PARAMS;

		if (portAliases != null) {
			if (mPortConfig == null) {
				return STATUS_ERROR_NOT_CONFIGURED;
			}
			for (int index = 0; index < portAliases.length; index++) {
				if (portAliases[index] == null) {
					return result;
				}
				if (mPortConfig.get(portAliases[index]) == null) {
					return STATUS_ERROR_UNDEFINED_PORT_ALIAS;
				}
			}
			// Not being connected is reported as success, but only after the aliases have passed
			// validation.
			if (mConnectionState != ConnectionState.CONNECTED) {
				result = STATUS_SUCCESS;
			} else if (!mIsConfigured) {
				result = STATUS_ERROR_NOT_CONFIGURED;
			} else {
				boolean analogInRead = false;
				boolean analogInRawRead = false;
				boolean digitalInRead = false;
				boolean digitalInRawRead = false;
				boolean digitalOutRead = false;
				for (int index = 0; index < portAliases.length; index++) {
					Map<String, Object> singlePortConfig = (Map<String, Object>) mPortConfig
							.get(portAliases[index]);
					if (singlePortConfig != null) {
						int portIndex = (Integer) singlePortConfig
								.get(PORT_CONFIG_INDEX);
						int portType = getPortType(portIndex);

						switch (portType) {
						case PORT_CONFIG_TYPE_DISABLED: {

						}
							break;
						case PORT_CONFIG_TYPE_ANALOG_IN_RAW: {
							if (!analogInRawRead) {
								// Access the SC_BLE_ANALOG_IN_RAW_UUID_OFFSET
								// characteristic and start a read to update
								// these port values
								readValue(RALDALIA_BLE_SERVICE_UUID,
										BLE_ANALOG_IN_RAW_UUID_OFFSET);
							}
							analogInRawRead = true;
						}
							break;
						case PORT_CONFIG_TYPE_DIGITAL_IN_RAW: {

							if (!digitalInRawRead) {
								// Access the SC_BLE_DIGITAL_IN_RAW_UUID_OFFSET
								// characteristic and start a read to update
								// these port values
								readValue(RALDALIA_BLE_SERVICE_UUID,
										BLE_DIGITAL_IN_RAW_UUID_OFFSET);
							}
							digitalInRawRead = true;
						}
							break;
						case PORT_CONFIG_TYPE_DIGITAL_OUT: {

							if (!digitalOutRead) {
								// Access the SC_BLE_DIGITAL_OUT_UUID_OFFSET
								// characteristic and start a read to update
								// these port values
								readValue(RALDALIA_BLE_SERVICE_UUID,
										BLE_DIGITAL_OUT_UUID_OFFSET);
							}
							digitalOutRead = true;
						}
							break;
						case PORT_CONFIG_TYPE_ANALOG_IN: {

							if (!analogInRead) {
								// Access the SC_BLE_ANALOG_IN_UUID_OFFSET
								// characteristic and start a read to update
								// these port values
								readValue(RALDALIA_BLE_SERVICE_UUID,
										BLE_ANALOG_IN_UUID_OFFSET);
							}
							analogInRead = true;
						}
							break;
						case PORT_CONFIG_TYPE_DIGITAL_IN: {

							if (!digitalInRead) {
								// Access the SC_BLE_DIGITAL_IN_UUID_OFFSET
								// characteristic and start a read to update
								// these port values
								readValue(RALDALIA_BLE_SERVICE_UUID,
										BLE_DIGITAL_IN_UUID_OFFSET);
							}
							digitalInRead = true;
						}
							break;
						// Hotspot ports are analog inputs in firmware, so they share the analog-in
						// read.
						case PORT_CONFIG_TYPE_HOTSPOT: {
							if (!analogInRead) {
								// Access the SC_BLE_ANALOG_IN_UUID_OFFSET
								// characteristic and start a read to update
								// these port values
								readValue(RALDALIA_BLE_SERVICE_UUID,
										BLE_ANALOG_IN_UUID_OFFSET);
							}

							analogInRead = true;
						}
							break;
						}
					}
				}
				result = STATUS_SUCCESS;
			}
		}
		return result;
	}

	/**
	 * This function update the configuration of toy's ports
	 * (writePortConfig+applyConfig)
	 * 
	 * @param mapPortConfiguration
	 *            Map instance must be in following format: <Port Alias
	 *            (String), Map containing following parameters for a specific
	 *            port (PORT_CONFIG_TYPE - port type (Integer),
	 *            PORT_CONFIG_INDEX - index of the port (Integer),
	 *            PORT_CONFIG_NOTIFICATION - port specific notification state
	 *            (Integer):PORT_NOTIFICATION_ON - port data will be notified in
	 *            callback PortDataUpdated;PORT_NOTIFICATION_OFF - port data will
	 *            be notified only on request -> see function updatePortData)>
	 *            The configuration read back from the console is reported
	 *            through the mConsoleCallback function onPortConfigUpdated.
	 * @return STATUS_SUCCESS STATUS_ERROR_NOT_CONNECTED
	 *         STATUS_ERROR_INVALID_PARAMS
	 */
	public int updatePortConfig(Map<String, Object> mapPortConfiguration) {
		// Unlike writePortData, this checks the system link state, so it also works during
		// INITIALIZING.
		int result;
		if (!isPeripheralConnected()) {
			result = STATUS_ERROR_NOT_CONNECTED;
		} else {
			List<String> aliases = new ArrayList<String>(
					mapPortConfiguration.keySet());

			// Ports absent from the map stay disabled.
			for (int index = 0; index < MAX_PORTS_INDEX; index++) {
				mPortConfigData[index] = (byte) PORTCONFIG_TYPE_DISABLED;
			}

			int firmwarePortType = PORTCONFIG_TYPE_DISABLED;

			if ((aliases == null) || (aliases.size() < 1)) {
				result = STATUS_ERROR_INVALID_PARAMS;
			} else {
				mPortIndexConvAnalogInRaw.clear();
				mPortIndexConvDigitalInRaw.clear();
				mPortIndexConvDigitalOut.clear();
				mPortIndexConvAnalogIn.clear();
				mPortIndexConvDigitalIn.clear();

				for (Map.Entry<String, Object> portConfigEntry : mapPortConfiguration
						.entrySet()) {
					Map<String, Object> portConfig = (Map<String, Object>) portConfigEntry
							.getValue();
					int portType = (int) portConfig.get(PORT_CONFIG_TYPE);
					int portIndex = (int) portConfig.get(PORT_CONFIG_INDEX);
					int portNotification = (int) portConfig
							.get(PORT_CONFIG_NOTIFICATION);

					// Check if the desired port index is valid
					if ((portIndex != PORTCONFIG_ACCELROMETER_PORT_INDEX)
							&& (portIndex >= MAX_PORTS_INDEX)) {
						// Index 128 is the only accepted index outside 0..11.
						return STATUS_ERROR_INVALID_PARAMS;
					}

					// Check if the desired port type is within the defined ones
					if (portType >= PORT_CONFIG_TYPE_LAST) {
						return STATUS_ERROR_INVALID_PARAMS;
					}

					// Convert port types to match the ones used in firmware
					switch (portType) {
					// Public type to firmware type: an entry with type 6 (hotspot) and index 2
					// stores 0x10 at mPortConfigData[2] and adds 2 to the analog-in list.
					case PORT_CONFIG_TYPE_DISABLED: {
						firmwarePortType = PORTCONFIG_TYPE_DISABLED;
					}
						break;
					case PORT_CONFIG_TYPE_ANALOG_IN_RAW: {
						firmwarePortType = PORTCONFIG_TYPE_ANALOG_IN_RAW;
						mPortIndexConvAnalogInRaw.add(portIndex);
					}
						break;
					case PORT_CONFIG_TYPE_DIGITAL_IN_RAW: {
						firmwarePortType = PORTCONFIG_TYPE_DIGITAL_IN_RAW;
						mPortIndexConvDigitalInRaw.add(portIndex);
					}
						break;
					case PORT_CONFIG_TYPE_DIGITAL_OUT: {
						firmwarePortType = PORTCONFIG_TYPE_DIGITAL_OUT;
						mPortIndexConvDigitalOut.add(portIndex);
					}
						break;
					case PORT_CONFIG_TYPE_ANALOG_IN: {
						firmwarePortType = PORTCONFIG_TYPE_ANALOG_IN;
						mPortIndexConvAnalogIn.add(portIndex);
					}
						break;
					case PORT_CONFIG_TYPE_DIGITAL_IN: {
						firmwarePortType = PORTCONFIG_TYPE_DIGITAL_IN;
						mPortIndexConvDigitalIn.add(portIndex);
					}
						break;
					case PORT_CONFIG_TYPE_HOTSPOT: {
						firmwarePortType = PORTCONFIG_TYPE_ANALOG_IN;
						mPortIndexConvAnalogIn.add(portIndex);
					}
						break;
					case PORT_CONFIG_TYPE_ACCELEROMETER: {
						// Call function to enable notifications on
						// Accelerometer data characteristic
						enableAccelerometerNotifications();
					}
						break;
					default: {
						firmwarePortType = PORTCONFIG_TYPE_DISABLED;
					}
						break;
					}
					if (portIndex != PORTCONFIG_ACCELROMETER_PORT_INDEX) {
						mPortConfigData[portIndex] = (byte) firmwarePortType;
					}
				}

				// Sorting puts each list in ascending port order, which matches the slot order
				// used when decoding packets and writing outputs.
				if (mPortIndexConvAnalogIn.size() > 1) {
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

				// The caller's map is kept by reference and later port lookups read it. The queue
				// then runs, in order, the config write, the apply write, the read-back checked in
				// the decoder, and the notification enables.
				mPortConfig = mapPortConfiguration;
				mOutputPortsCount = mPortIndexConvDigitalOut.size();

				// Write the port configuration to the console
				writePortConfig();

				// Apply the written port configuration
				applyConfig();

				// Enable port data change notifications
				enablePortNotifications();
				result = STATUS_SUCCESS;
			}
		}
		return result;
	}

	/**
	 * This function write the toy information (writeToyInfo + writeToyInfoApply)
	 * 
	 * @param toyType
	 *            New Toy Type Id as unsigned int value
	 * @param toySerialNum
	 *            Array describing internal ASCII value of toy plastic serial
	 *            number
	 * @return STATUS_SUCCESS STATUS_ERROR_NOT_CONNECTED
	 */

	public int writeToyInfo(int toyType, int[] toySerialNum) {
		// Queues three writes: the serial bytes (each int cut to its low byte), the toy type
		// little-endian (0x1234 goes as 0x34 0x12), then 0x01 to apply.
		int result = STATUS_ERROR_NOT_CONNECTED;

		if (isPeripheralConnected()) {
			// Write the serial number SC_BLE_TOY_SERIALNUM_WRITE_UUID_OFFSET
			int toySerialLen = toySerialNum.length;
			byte[] toySerialData = new byte[toySerialLen];
			for (int index = 0; index < toySerialLen; index++) {
				toySerialData[index] = (byte) toySerialNum[index];
			}
			writeValue(RALDALIA_BLE_SERVICE_UUID,
					BLE_TOY_SERIALNUM_WRITE_UUID_OFFSET, toySerialData);

			// Write the ToyTypeId SC_BLE_TOY_TYPE_ID_WRITE_UUID_OFFSET

			byte[] data = new byte[2];
			data[0] = (byte) (toyType & 0xff);
			data[1] = (byte) ((toyType >> 8) & 0xff);

			writeValue(RALDALIA_BLE_SERVICE_UUID,
					BLE_TOY_TYPE_ID_WRITE_UUID_OFFSET, data);
			// Apply the written toy information SC_BLE_TOY_WRITE_APPLY_UUID_OFFSET

			byte[] apply = new byte[1];
			apply[0] = (byte) 0x01;
			writeValue(RALDALIA_BLE_SERVICE_UUID,
					BLE_TOY_WRITE_APPLY_UUID_OFFSET, apply);

			result = STATUS_SUCCESS;
		}

		return result;
	}

	/**
	 * Sends all 12 bytes, however many ports are configured.
	 */
	private void writePortConfig() {
		writeValue(RALDALIA_BLE_SERVICE_UUID, BLE_PORTCONFIG_UUID_OFFSET,
				mPortConfigData);
	}

	/**
	 * This function requests a read of the toy attach state.
	 * 
	 * @return STATUS_SUCCESS STATUS_ERROR_NOT_CONNECTED
	 */
	public int updateToyInfo() {
		int result;
		if (isPeripheralConnected()) {
			readValue(RALDALIA_BLE_SERVICE_UUID, BLE_TOY_ATTACH_STATE_UUID_OFFSET);
			result = STATUS_SUCCESS;
		} else {
			result = STATUS_ERROR_NOT_CONNECTED;
		}
		return result;
	}

	private void startSecureSerialNumberRead() {
		readValue(RALDALIA_BLE_SERVICE_UUID, BLE_TOY_SECURE_SERIALNUM_UUID_OFFSET);
	}

	// Secure Serial Number Verification Support

	private void initSecureSerialNumberPacketsRead() {
		// Secure Serial Number Read Init characteristic - start the reading
		// from start of the secure serial number blob
		byte[] data1 = new byte[1];
		// Queue order makes the read-init write complete before the first packet read; the byte
		// counter is reset so the blob is refilled from the start.
		data1[0] = (byte) 0x01;
		// Set bit 0 of command to enable read of secure serial number
		writeValue(RALDALIA_BLE_SERVICE_UUID,
				BLE_TOY_SECURE_SERIALNUM_READINIT_UUID_OFFSET, data1);

		// Now start read of secure serial number
		mTotalSecureSerialNumDataReceived = 0;
		startSecureSerialNumberRead();
	}

	/**
	 * Read and cache console service characteristics during setup
	 */
	private void cacheConsoleInfoData() {

		// Read system ID
		readValue16bitUUID(BLE_DEVINFO_SERVICE_UUID,
				BLE_DEVINFO_CHRC_SYSTEMID_UUID);

		// Read software version
		readValue16bitUUID(BLE_DEVINFO_SERVICE_UUID,
				BLE_DEVINFO_CHRC_SW_REV_UUID);

		// The OAD version is read only when the console exposes the OAD service; without it
		// mOADflag stays false and firmwareDownload only stores the image.
		for (BluetoothGattService service : mBluetoothGatt.getServices()) {
			if (service.getUuid()
					.compareTo(UUID.fromString(OAD_SERVICE_UUID)) == 0) {
				Logger.d(TAG, "Console supports OAD service");
				readValue(OAD_SERVICE_UUID, OAD_VERSION_INFO_UUID_OFFSET);
			}
		}

		// Start a Secure Serial Number read operation
		initSecureSerialNumberPacketsRead();
	}

	// Periodically requests the up time of the console
	private void periodicUpTimeQuery() {
		updateUpTime();
	}

	private void updateUpTime() {
		// Reads only when fully CONNECTED, so timer ticks during setup or after a drop queue
		// nothing.
		if (mConnectionState == ConnectionState.CONNECTED) {
			// Access the BLE_UPTIME_UUID_OFFSET characteristic and start read
			readValue(RALDALIA_BLE_SERVICE_UUID, BLE_UPTIME_UUID_OFFSET);
		}
	}

	public int updateBatteryStatus() {
		int result;
		if (!isPeripheralConnected()) {
			result = STATUS_ERROR_NOT_CONNECTED;
		} else {
			// Access the BLE_BATTERY_UUID_OFFSET characteristic and start a read
			// to update this value

			readValue(RALDALIA_BLE_SERVICE_UUID, BLE_BATTERY_UUID_OFFSET);
			result = STATUS_SUCCESS;
		}
		return result;
	}

	public int updateButtonStatus() {
		int result = STATUS_ERROR_NOT_CONNECTED;
		if (isPeripheralConnected()) {
			// Access the BLE_BUTTON_UUID_OFFSET characteristic and start a read to
			// update this value

			readValue(RALDALIA_BLE_SERVICE_UUID, BLE_BUTTON_UUID_OFFSET);
			result = STATUS_SUCCESS;
		}

		return result;

	}

	/**
	 * Written as a little-endian 16-bit value: 500 ms becomes 0xF4 0x01, and bits above 16 are
	 * lost.
	 */
	public int updatePortSamplePeriod(int milliSeconds) {
		int result = STATUS_ERROR_NOT_CONNECTED;

		if (isPeripheralConnected()) {
			mConsoleSamplePeriod = milliSeconds;

			// Access the BLE_SAMPLE_PERIOD_UUID_OFFSET characteristic and perform a
			// write to update the port's sample period
			byte[] data = new byte[2];
			data[0] = (byte) milliSeconds;
			data[1] = (byte) (milliSeconds >>> 8);

			writeValue(RALDALIA_BLE_SERVICE_UUID, BLE_SAMPLE_PERIOD_UUID_OFFSET,
					data);

			result = STATUS_SUCCESS;
		}

		return result;
	}

	private void applyConfig() {
		// Access the CONFIG_APPLY_UUID_OFFSET characteristic and write a "1" to
		// apply written port configuration

		byte[] data = new byte[1];
		data[0] = (byte) 0x01;
		// The read-back is queued behind the apply write; its reply sets mIsConfigured and reports
		// onPortConfigUpdated.
		writeValue(RALDALIA_BLE_SERVICE_UUID, BLE_CONFIG_APPLY_UUID_OFFSET, data);

		// Read back the port configuration and check with the configuration
		// written -> see console call back onPortConfigUpdated

		readValue(RALDALIA_BLE_SERVICE_UUID, BLE_PORTCONFIG_UUID_OFFSET);
	}

	/**
	 * These lookups scan mPortConfig linearly by PORT_CONFIG_INDEX, so updatePortConfig must have
	 * run first. They return null or -1 when no entry has the index, and with duplicate indices
	 * the first entry in map iteration order wins.
	 */
	private String getPortAlias(int index) {

		String key;
		for (Map.Entry<String, Object> entry : mPortConfig.entrySet()) {
			key = entry.getKey();
			int portIndex = (Integer) ((Map<String, Object>) mPortConfig
					.get(key)).get(PORT_CONFIG_INDEX);
			if (portIndex == index) {
				return key;
			}
		}
		return null;
	}

	private int getPortType(int index) {

		for (Map.Entry<String, Object> entry : mPortConfig.entrySet()) {
			String alias = entry.getKey();
			Map<String, Object> singlePortConfig = (Map<String, Object>) mPortConfig
					.get(alias);
			int portIndex = (Integer) singlePortConfig.get(PORT_CONFIG_INDEX);
			if (portIndex == index) {
				return (Integer) singlePortConfig.get(PORT_CONFIG_TYPE);
			}
		}
		return -1;
	}

	private int getPortNotification(int index) {

		for (Map.Entry<String, Object> entry : mPortConfig.entrySet()) {
			String alias = entry.getKey();
			Map<String, Object> singlePortConfig = (Map<String, Object>) mPortConfig
					.get(alias);
			int portIndex = (Integer) singlePortConfig.get(PORT_CONFIG_INDEX);
			if (portIndex == index) {
				return (Integer) singlePortConfig.get(PORT_CONFIG_NOTIFICATION);
			}
		}

		return -1;
	}

	/**
	 * Each alias matches a band around its value, half the tolerance percentage of the 1023 ADC
	 * range on either side. The default 4.5 gives 1023 * 0.0225 ≈ 23.02, so an alias at 500
	 * matches readings above 476.98 up to 523.02. The first match in map iteration order wins.
	 */
	private String getTagAlias(int analogValue) {
		String tagAlias;

		// The no-tag code is checked before the alias map is consulted.
		if (analogValue == ANALOG_VALUE_NONE) {
			tagAlias = TAG_ALIAS_NONE;
		} else {
			if (!mTagsAliases.isEmpty()) {
				for (Map.Entry<String, Integer> entry : mTagsAliases.entrySet()) {
					int aliasValue = entry.getValue();
					double tolleranceVal = HOTSPOT_ADC_MAX_VALUE
							* (mTagsTolerance / 2 / 100);
					double minValue = aliasValue - tolleranceVal;
					double maxValue = aliasValue + tolleranceVal;
					double analogValueDouble = analogValue;

					if ((analogValueDouble > minValue)
							&& (analogValueDouble <= maxValue)) {
						tagAlias = entry.getKey();
						return tagAlias;
					}
				}
			} else {
				tagAlias = TAG_ALIAS_ERROR;
				return tagAlias;
			}
			tagAlias = TAG_ALIAS_ERROR;
			return tagAlias;
		}
		return tagAlias;
	}

	/**
	 * Enabled right after discovery; button, battery and toy attach changes then arrive as
	 * notifications.
	 */
	private void enableConsoleNotifications() {

		setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_BUTTON_UUID_OFFSET, true);
		setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_BATTERY_UUID_OFFSET, true);
		setNotification(RALDALIA_BLE_SERVICE_UUID,
				BLE_TOY_ATTACH_STATE_UUID_OFFSET, true);
	}

	/**
	 * Only the raw accelerometer characteristic is subscribed; the decoder treats raw and non-raw
	 * accelerometer packets alike.
	 */
	private void enableAccelerometerNotifications() {

		setNotification(RALDALIA_BLE_SERVICE_UUID,
				BLE_ACCELEROMETER_IN_RAW_UUID_OFFSET, true);
	}

	/**
	 * Digital outputs get no subscription; their values arrive only through reads queued by
	 * updatePortData.
	 */
	private void enablePortNotifications() {

		if (mPortIndexConvAnalogInRaw.size() > 0) {
			setNotification(RALDALIA_BLE_SERVICE_UUID,
					BLE_ANALOG_IN_RAW_UUID_OFFSET, true);
		}

		if (mPortIndexConvDigitalInRaw.size() > 0) {
			setNotification(RALDALIA_BLE_SERVICE_UUID,
					BLE_DIGITAL_IN_RAW_UUID_OFFSET, true);
		}

		if (mPortIndexConvAnalogIn.size() > 0) {
			setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_ANALOG_IN_UUID_OFFSET,
					true);
		}

		if (mPortIndexConvDigitalIn.size() > 0) {
			setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_DIGITAL_IN_UUID_OFFSET,
					true);
		}
	}

	/**
	 * Turns off every port stream, the accelerometer included, whatever the current configuration.
	 */
	private void disablePortNotification() {
		setNotification(RALDALIA_BLE_SERVICE_UUID,
				BLE_ANALOG_IN_RAW_UUID_OFFSET, false);

		setNotification(RALDALIA_BLE_SERVICE_UUID,
				BLE_DIGITAL_IN_RAW_UUID_OFFSET, false);

		setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_ANALOG_IN_UUID_OFFSET,
				false);

		setNotification(RALDALIA_BLE_SERVICE_UUID, BLE_DIGITAL_IN_UUID_OFFSET,
				false);

		setNotification(RALDALIA_BLE_SERVICE_UUID,
				BLE_ACCELEROMETER_IN_RAW_UUID_OFFSET, false);
	}

	/**
	 * Treats the first two hex digits of the service UUID as a number, adds the offset and puts
	 * the hex text of the sum back in front of the rest; a service starting with 10 and offset
	 * 0x20 yields a characteristic starting with 30.
	 */
	private String addOffsetToUUIDString(String serviceUUID, int offset) {
		String LSBString;
		String MSBString;

		LSBString = serviceUUID.substring(0, 2);
		MSBString = serviceUUID.substring(2);

		long LSBpart = Long.parseLong(LSBString, 16);
		LSBString = Long.toHexString(LSBpart + offset);

		final String returnString = LSBString + MSBString;

		return (returnString);
	}

	/**
	 * Takes the first four bytes of each UUID in reversed order and subtracts them. When the two
	 * UUIDs differ only in the leading byte, say 0x00 for the service and 0x20 for the
	 * characteristic, the result is 0x20.
	 */
	private int getCharacteristicOffset(
			BluetoothGattCharacteristic characteristic) {
		byte[] ca;
		byte[] sa;
		ByteBuffer bb;
		bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(characteristic.getUuid().getMostSignificantBits());
		bb.putLong(characteristic.getUuid().getLeastSignificantBits());
		ca = bb.array();
		bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(characteristic.getService().getUuid()
				.getMostSignificantBits());
		bb.putLong(characteristic.getService().getUuid()
				.getLeastSignificantBits());
		sa = bb.array();
		int cnum = ca[3] << 24 | ca[2] << 16 | ca[1] << 8 | ca[0];
		int snum = sa[3] << 24 | sa[2] << 16 | sa[1] << 8 | sa[0];

		return cnum - snum;
	}

	/**
	 * A missing service or characteristic is only logged and the write is dropped; callers' return
	 * codes do not reflect that.
	 */
	private void writeValue(String serviceUUID,
			int characteristicUUIDoffset, byte[] data) {
		UUID su = UUID.fromString(serviceUUID);
		UUID cu;
		cu = UUID.fromString(addOffsetToUUIDString(serviceUUID,
				characteristicUUIDoffset));

		BluetoothGattService service = mBluetoothGatt.getService(su);
		if (service == null) {
			Logger.d(TAG, "service not found!");
		} else {
			BluetoothGattCharacteristic characteristic = service
					.getCharacteristic(cu);
			if (characteristic == null) {
				Logger.d(TAG, "characteristic not found!");
			} else {
				BluetoothGattStrategy bluetoothGattStrategy = new WriteCharacteristicStrategy(
						mBluetoothGatt, characteristic, data);

				enqueueGattOperation(bluetoothGattStrategy);
			}
		}

	}

	private void readValue(String serviceUUID,
			int characteristicUUIDoffset) {
		UUID su = UUID.fromString(serviceUUID);
		UUID cu;
		cu = UUID.fromString(addOffsetToUUIDString(serviceUUID,
				characteristicUUIDoffset));

		BluetoothGattService service = mBluetoothGatt.getService(su);
		if (service == null) {
			Logger.d(TAG, "service not found!");
		} else {
			BluetoothGattCharacteristic characteristic = service
					.getCharacteristic(cu);
			if (characteristic == null) {
				Logger.d(TAG, "characteristic not found!");
			} else {
				BluetoothGattStrategy bluetoothGattStrategy = new ReadCharacteristicStrategy(
						mBluetoothGatt, characteristic);

				enqueueGattOperation(bluetoothGattStrategy);
			}
		}
	}

	/**
	 * For standard characteristics given by their full UUID, outside the offset scheme.
	 */
	private void readValue16bitUUID(String serviceUUID,
			String characteristicUUID) {

		UUID su = UUID.fromString(serviceUUID);
		UUID cu;
		cu = UUID.fromString(characteristicUUID);

		BluetoothGattService service = mBluetoothGatt.getService(su);
		if (service == null) {
			Logger.d(TAG, "service not found!");
		} else {
			BluetoothGattCharacteristic characteristic = service
					.getCharacteristic(cu);
			if (characteristic == null) {
				Logger.d(TAG, "characteristic not found!");
			} else {
				BluetoothGattStrategy bluetoothGattStrategy = new ReadCharacteristicStrategy(
						mBluetoothGatt, characteristic);

				enqueueGattOperation(bluetoothGattStrategy);
			}
		}
	}

	/**
	 * Enable or disable notification for a characteristic
	 */
	public void setNotification(String serviceUUID, int characteristicOffset,
			boolean value) {

		// Public so callers can toggle any characteristic by offset; the change is queued like
		// reads and writes.
		UUID su = UUID.fromString(serviceUUID);
		UUID cu;
		cu = UUID.fromString(addOffsetToUUIDString(serviceUUID,
				characteristicOffset));

		BluetoothGattService service = mBluetoothGatt.getService(su);
		if (service == null) {
			Logger.d(TAG,
					"setNotification(): Could not find service with UUID "
							+ serviceUUID);
		} else {

			BluetoothGattCharacteristic characteristic = service
					.getCharacteristic(cu);

			if (characteristic == null) {

				Logger.d(TAG,
						"setNotification(): Could not find characteristic with UUID "
								+ cu.toString());

			} else {
				BluetoothGattStrategy bluetoothGattStrategy = new SetNotificationStrategy(
						mBluetoothGatt, characteristic, value);

				enqueueGattOperation(bluetoothGattStrategy);
			}
		}
	}

	/**
	 * Block 300 is sent as 0x2C 0x01 followed by image bytes 4800..4815.
	 */
	private void sendOADBlock(int blockNum) {
		int length = OAD_BLOCK_SIZE_BYTES;
		int location = blockNum * OAD_BLOCK_SIZE_BYTES;

		block[0] = (byte) (blockNum & 0xff);
		block[1] = (byte) (blockNum >> 8);

		System.arraycopy(mOADimageData, location, block,
				OAD_BLOCK_UUID_OFFSET, length);

		Log.i(TAG, "OAD: Sending block " + blockNum);

		writeValue(OAD_SERVICE_UUID, OAD_BLOCK_UUID_OFFSET, block);
	}

	/**
	 * Sends only the acknowledged block; the window loop in the next ack resends the blocks after
	 * it.
	 */
	private void retryOADBlock() {
		Log.i(TAG, "OAD: retrying block " + mOADlastBlockNumAck + "...");

		// Skip back to the last block acknowledged by the console
		mOADCurrentBlockNum = mOADlastBlockNumAck;

		sendOADBlock(mOADCurrentBlockNum);
		mOADCurrentBlockNum++;
	}

	private void enableOADNotification() {
		setNotification(OAD_SERVICE_UUID, OAD_IDENTIFY_UUID_OFFSET, true);
		setNotification(OAD_SERVICE_UUID, OAD_BLOCK_UUID_OFFSET, true);
	}

	/**
	 * Returns true when the image is stored for later or the identify header is queued, and false
	 * on any rejection.
	 */
	public boolean firmwareDownload(byte[] superImageData) {
		SuperImageHeader sfh;
		OadFileHeader ofh;
		byte[] ofh_bytes;

		String OADsuperImageVersionString;

		int OADsuperImageVersionMajor;
		int OADsuperImageVersionMinor;
		int OADsuperImageRevision;

		int location;

		ofh_bytes = new byte[8];
		boolean returnValue = false;

		if (!mOADflag) // Save superImageData locally for later use after
						// receiving the current firmware version
		{
			mSuperImageData = superImageData;
			returnValue = true;
		} else {
			sfh = loadingSuperImageHeader(superImageData);
			if (sfh == null) {
				return false;
			}

			/*
			 * First check the image version of a super image
			 */
			OADsuperImageVersionMajor = (sfh.version_word & 0xC000) >> 14;
			OADsuperImageVersionMinor = (sfh.version_word & 0x3F00) >> 8;
			OADsuperImageRevision = (sfh.version_word & 0x00FE) >> 1;

			OADsuperImageVersionString = String.format("%d.%d.%d",
					OADsuperImageVersionMajor, OADsuperImageVersionMinor,
					OADsuperImageRevision);

			Log.i(TAG, "OAD super image version: "
					+ OADsuperImageVersionString);

			// Rejects the image unless its version is strictly newer, comparing major, then minor,
			// then revision: 1.2.3 against a running 1.2.3 is refused, while 1.3.0 is accepted.
			if ((OADsuperImageVersionMajor <= mFirmwareImageVersionMajor)
					&& ((OADsuperImageVersionMajor != mFirmwareImageVersionMajor)
							|| (OADsuperImageVersionMinor <= mFirmwareImageVersionMinor))
					&& ((OADsuperImageVersionMajor != mFirmwareImageVersionMajor)
							|| (OADsuperImageVersionMinor != mFirmwareImageVersionMinor) || (OADsuperImageRevision <= mFirmwareImageRevision))) {
				returnValue = false;
			} else {
				Log.i(TAG, "OAD super image version OK");

				/*
				 * Check to validate the format version
				 */

				if (sfh.format_version != 0x0001) {
					// Only format version 1 is understood.
					Log.i(TAG, "OAD super image format unknown");
					returnValue = false;
				} else {

					/*
					 * Next, parse the oad file header based on the firmware type (Image type)
					 */

					if (mFirmwareImageType == 'B') // B is existing, downloading
													// to A
					{
						// Running from bank B means image A is written. Image A sits right after
						// the super image header, and image B follows image A.
						ofh = loadingOadFileHeader(superImageData,
								sfh.size);

						// ofh_bytes are the 8 bytes after the two CRC fields, namely version,
						// length and UID; they are sent to the identify characteristic.
						System.arraycopy(superImageData, sfh.size + 4,
								ofh_bytes, 0, 8);

						location = sfh.size;
						/*
						 * Validate the image length with the OAD file header
						 */

						if ((sfh.imga_length_bytes != (ofh.hdr.len * 4))
								|| ((sfh.imga_length_bytes % OAD_BLOCK_SIZE_BYTES) != 0)) {
							// The header length counts 4-byte words, so len 0x0400 must match 4096
							// image bytes; the size must also be a whole number of 16-byte blocks.
							return false;
						}

						/*
						 * Validate the UID, the UID should be "AAAA" for the image A
						 */

						for (int j = 0; j < 4; j++) {
							if (ofh.hdr.uid[j] != 'A') {
								return false;
							}
						}

						mOADimageData = new byte[sfh.imga_length_bytes];
						System.arraycopy(superImageData, location,
								mOADimageData, 0, sfh.imga_length_bytes);
					} else { // A is existing, downloading to B

						ofh = loadingOadFileHeader(superImageData,
								sfh.size + sfh.imga_length_bytes);

						System.arraycopy(superImageData, sfh.size
								+ sfh.imga_length_bytes + 4, ofh_bytes, 0, 8);

						location = sfh.size + sfh.imga_length_bytes;
						/*
						 * Validate the image length with the OAD file header
						 */

						if ((sfh.imgb_length_bytes != (ofh.hdr.len * 4))
								|| ((sfh.imgb_length_bytes % OAD_BLOCK_SIZE_BYTES) != 0)) {
							return false;
						}

						/*
						 * Validate the UID, the UID should be "BBBB" for the image B
						 */

						for (int j = 0; j < 4; j++) {
							if (ofh.hdr.uid[j] != 'B') {
								return false;
							}
						}

						/*
						 * To validate the image ID, which is an odd number for the image B
						 */
						if ((ofh.hdr.version % 2) == 0) {
							// Image B must also carry an odd version, in line with bit 0 meaning
							// bank B.
							return false;
						}

						mOADimageData = new byte[sfh.imgb_length_bytes];
						System.arraycopy(superImageData, location,
								mOADimageData, 0, sfh.imgb_length_bytes);

					}

					/*
					 * To validate the super image header and image header versions, they should match
					 */

					if ((ofh.hdr.version & 0xFFFE) != (sfh.version_word & 0xFFFE)) {
						// Versions are compared without bit 0, which only tells the bank.
						Log.i(TAG,
								"super image version does not match image version");
						returnValue = false;
					} else {
						// We can now write the OAD ofh.header to the Identify
						// chrc
						// and setup for notifications

						/*
						 * Enabling OAD block notification
						 */
						enableOADNotification();

						/*
						 * Initializing the last block number acknowledged by the
						 * console and the current block number
						 */
						mOADlastBlockNumAck = 0;
						// Counters restart at 0; the block notifications that follow the identify
						// write drive the send loop in the decoder.
						mOADCurrentBlockNum = 0;

						writeValue(OAD_SERVICE_UUID,
								OAD_IDENTIFY_UUID_OFFSET, ofh_bytes);

						Log.i(TAG, "OAD: wrote OAD ofh.header to the Identify chrc");
						returnValue = true;
					}
				}
			}
		}

		return returnValue;
	}

	/**
	 * Reads little-endian fields in order: format version (2 bytes), the SHA-256 field, version
	 * word (2), image A length (4) and image B length (4). Returns null when the data is shorter
	 * than sfh.size.
	 */
	private SuperImageHeader loadingSuperImageHeader(byte[] superImageData) {
		SuperImageHeader sfh;

		int offset;
		short part3;
		short part2;
		short part1;
		short part0;
		int test;

		sfh = new SuperImageHeader();
		if (superImageData.length < sfh.size) {
			Log.e(TAG,
					"loadingSuperImageHeader: superImageData length too small");
			sfh = null;
		} else {
			offset = 0;
			sfh.format_version = (superImageData[offset + 1] << 8 | superImageData[offset]) & 0xffff;

			System.arraycopy(superImageData, offset + 2, sfh.sha256,
					0, sfh.sha256.length);
			offset += 2 + sfh.sha256.length;
			sfh.version_word = (superImageData[offset + 1] << 8 | superImageData[offset]) & 0xffff;
			offset += 2;
			part3 = (short) (superImageData[offset + 3] & 0xff);
			part2 = (short) (superImageData[offset + 2] & 0xff);
			part1 = (short) (superImageData[offset + 1] & 0xff);
			part0 = (short) (superImageData[offset + 0] & 0xff);

			test = (part3 << 24) + (part2 << 16) + (part1 << 8) + part0;
			sfh.imga_length_bytes = test;
			offset += 4;

			part3 = (short) (superImageData[offset + 3] & 0xff);
			part2 = (short) (superImageData[offset + 2] & 0xff);
			part1 = (short) (superImageData[offset + 1] & 0xff);
			part0 = (short) (superImageData[offset + 0] & 0xff);

			test = (part3 << 24) + (part2 << 16) + (part1 << 8) + part0;
			sfh.imgb_length_bytes = test;
		}

		return sfh;
	}

	/**
	 * Reads a little-endian version word and length word, then four UID bytes, starting at
	 * location.
	 */
	private OadHeader loadingOadHeader(byte[] superImageData, int location) {
		OadHeader fhdr = new OadHeader();

		int i = location;
		fhdr.version = ((superImageData[i + 1] << 8) + (superImageData[i + 0] & 0xff)) & 0xffff;
		fhdr.len = ((superImageData[i + 3] << 8) + (superImageData[i + 2] & 0xff)) & 0xffff;
		System.arraycopy(superImageData, i + 4, fhdr.uid, 0, 4);

		return fhdr;
	}

	/**
	 * The CRC and shadow CRC take the first four bytes, so the OAD header begins at location + 4.
	 */
	private OadFileHeader loadingOadFileHeader(byte[] superImageData,
			int location) {
		OadFileHeader ofh = new OadFileHeader();

		int i = location;
		ofh.crc16 = ((superImageData[i + 1] << 8) + (superImageData[i + 0] & 0xff)) & 0xffff;
		ofh.crc16_shadow = ((superImageData[i + 3] << 8) + (superImageData[i + 2] & 0xff)) & 0xffff;
		ofh.hdr = loadingOadHeader(superImageData, i + 4);
		return ofh;
	}

}
