/*
 * Runs a Bluetooth LE link to one toy: it connects over GATT, discovers services, subscribes to
 * the toy's sensor characteristics, uploads or skips a configuration file, then reads the firmware
 * version to reach CONNECTED. Every GATT read, write and subscription goes through one queue in
 * which only the head runs, and each completion callback removes it and starts the next. Incoming
 * notifications and indications are decoded into maps keyed by component id and posted to a
 * Handler, which passes them to the Listener on the handler's thread. File reads and file writes
 * each keep their progress in shared fields, so only one of each can run at a time. A write
 * creates the file, streams numbered packets in chunks, and waits for the toy's status indication
 * before each new chunk.
 */
package com.raldalia.platform.mw.communication.dialog;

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

import com.raldalia.platform.Ensure;
import com.raldalia.platform.Logger;
import com.raldalia.platform.mw.ConnectionState;
import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.mw.communication.blemessaging.DialogAccelerometerMessage;
import com.raldalia.platform.mw.communication.blemessaging.DialogAnalogInMessage;
import com.raldalia.platform.mw.communication.blemessaging.DialogFileMessage;
import com.raldalia.platform.mw.communication.blemessaging.DialogFileMessage.Status;
import com.raldalia.platform.mw.communication.blemessaging.DialogRFIDMessage;
import com.raldalia.platform.mw.communication.blemessaging.DialogRawInputMessage;
import com.raldalia.platform.mw.communication.blemessaging.DigitalInMessage;
import com.raldalia.platform.mw.communication.blemessaging.blefilestream.BLEFileStreamReadCallback;
import com.raldalia.platform.mw.communication.blemessaging.blefilestream.BLEFileStreamReadMsg;
import com.raldalia.platform.mw.communication.blemessaging.blefilestream.BLEFileStreamWriteMsg;
import com.raldalia.platform.mw.communication.blemessaging.blefilestream.DialogFileSystemDrive;
import com.raldalia.platform.mw.communication.gatt.BluetoothGattStrategy;
import com.raldalia.platform.mw.communication.gatt.ReadCharacteristicStrategy;
import com.raldalia.platform.mw.communication.gatt.SetIndicationStrategy;
import com.raldalia.platform.mw.communication.gatt.SetNotificationStrategy;
import com.raldalia.platform.mw.communication.gatt.WriteCharacteristicStrategy;
import com.raldalia.platform.mw.ssn.SecureSerialNumberManager;
import com.raldalia.platform.mw.utils.ByteUtils;
import com.raldalia.platform.toy.ble.ConfigurationBuilder;
import com.raldalia.platform.toy.ble.DialogConfiguration;
import com.raldalia.platform.toy.ble.config.RawConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class DialogCommunication extends Communication
{
    private static final String TAG = "DialogCommunication";

    // Connection Process status
    public static final int CONNECTION_ERROR_OK = 0;
    /**
     * Codes passed to Listener.onConnectionStateUpdated as its error argument, through
     * mConnectionErrorCode.
     */
    public static final int CONNECTION_ERROR_TIMEOUT = 1;
    public static final int CONNECTION_ERROR_INIT_TIMEOUT = 2;
    public static final int CONNECTION_ERROR_SERIAL_NUMBER = 4;
    public static final int CONNECTION_ERROR_LOST = 5;
    
    /**
     * Message codes for mHandler; IncomingMessageHandler throws on any other code.
     */
    private static final int MSG_CONNECTION_STATE_UPDATED = 101;
    private static final int MSG_CONTROLLER_DATA_UPDATED = 102;
    
    /**
     * Maximum data bytes per file read request and per file write packet; a write packet adds one
     * sequence byte, so each written value is at most 20 bytes.
     */
    private static final int PACKET_SIZE = 19;
    /**
     * With the test in writeNextPacket, a chunk is the packets numbered 0 to 243 (244 packets, up
     * to 4636 data bytes), after which sending waits for CHUNK_RECEIVED_OK.
     */
    private static final int MAX_PACKETS_PER_CHUNK = 245;
    
    /**
     * Values of mFileControllerState; only FILE_STATUS_SEND_FILE makes onCharacteristicWrite push
     * the next packet.
     */
    public static final int FILE_STATUS_FORMAT = 1;
    public static final int FILE_STATUS_CREATE_FILE = 2;
    public static final int FILE_STATUS_SEND_FILE = 3;
    
    private final ToyInfo mToyInfo;

    private ConnectionState mConnectionState;    
    private Context mContext;
    private BluetoothDevice mDevice;
    private BluetoothGatt mBluetoothGatt;

    /**
     * The first two are the standard Device Information service and Firmware Revision String
     * characteristic; the toy's own characteristics below share its service base and differ only
     * in the leading bytes.
     */
    public static final UUID BLE_DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    public static final UUID BLE_RALDALIA_SERVICE_UUID = UUID.fromString("0000AFB2-C919-E493-E74B-A26912E081FA");

    public static final UUID BLE_FIRMWARE_VERSION_STRING_UUID = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    public static final UUID BLE_FILE_STREAM_READ_UUID = UUID.fromString("0100AFB2-C919-E493-E74B-A26912E081FA");
    public static final UUID BLE_FILE_STREAM_WRITE_UUID = UUID.fromString("0200AFB2-C919-E493-E74B-A26912E081FA");
    public static final UUID BLE_COLOUR_SENSOR_UUID = UUID.fromString("0300AFB2-C919-E493-E74B-A26912E081FA");
    public static final UUID BLE_DIGITAL_OUTPUT_UUID = UUID.fromString("0400AFB2-C919-E493-E74B-A26912E081FA");
    public static final UUID BLE_DIGITAL_INPUT_UUID = UUID.fromString("0500AFB2-C919-E493-E74B-A26912E081FA");
    public static final UUID BLE_ACCELEROMETER_UUID = UUID.fromString("0600AFB2-C919-E493-E74B-A26912E081FA");
    public static final UUID BLE_ANALOG_IN_UUID = UUID.fromString("0700AFB2-C919-E493-E74B-A26912E081FA");
    public static final UUID BLE_RFID_UUID = UUID.fromString("0800AFB2-C919-E493-E74B-A26912E081FA");
    
    /**
     * Per component id, the alias order that fixes each digital output's bit position in
     * sendDigitalOutData; filled from the builder in setConfigurationBuilder.
     */
    private Map<Integer, String[]> mComponentIdsToDigitalOutsAliasOrder;

    /**
     * Set before a state change so it travels with that change; reset to CONNECTION_ERROR_OK once
     * the change has been posted to a listener.
     */
    private int mConnectionErrorCode;

    /**
     * Returns early only when both the state is unchanged and no error is pending, so re-sending
     * the same state with an error still reaches the listener. Moving to NOT_CONNECTED also tears
     * down the GATT link. If no listener is set, nothing is posted and the error code stays
     * pending for the next change.
     */
    @Override
    public void setConnectionState(ConnectionState newstate) {
        if (mConnectionState == newstate && mConnectionErrorCode == CONNECTION_ERROR_OK) {
            // nothing changed
            return;
        }
        mConnectionState = newstate;

        if (mConnectionState == ConnectionState.NOT_CONNECTED) {
            disconnect();
        }

        if (mDialogCallback != null) {
            // The Handler was built with the no-argument constructor, so the listener runs on the
            // looper of the thread that constructed this object, not on the GATT callback thread;
            // arg1 carries the state code and arg2 the error.
            mHandler.sendMessage(Message.obtain(null, MSG_CONNECTION_STATE_UPDATED, mConnectionState.getCode(), mConnectionErrorCode));
            mConnectionErrorCode = CONNECTION_ERROR_OK;
        }
    }

    /**
     * Holds the owner weakly so queued messages do not keep it alive; a message that arrives after
     * the owner is collected is dropped.
     */
    private static class IncomingMessageHandler extends Handler {
        private final WeakReference<DialogCommunication> mDialog;

        public IncomingMessageHandler(DialogCommunication dialogCommunication) {
            mDialog = new WeakReference<DialogCommunication>(dialogCommunication);
        }

        @Override
        public void handleMessage(Message msg) {
            final DialogCommunication dialogCommunication = mDialog.get();
            if (dialogCommunication != null) {
                switch (msg.what) {
                    case MSG_CONNECTION_STATE_UPDATED: {
                        // Rebuilds the state from the code packed into arg1 by setConnectionState.
                        ConnectionState newState = ConnectionState.get(msg.arg1);
                        dialogCommunication.getCallback().onConnectionStateUpdated(newState, msg.arg2);
                        break;
                    }

                    case MSG_CONTROLLER_DATA_UPDATED: {
                        // The map's values differ by source (colour maps, RFID, accelerometer,
                        // analog, digital, raw or file messages), so the cast cannot be checked.
                        Map<Integer, Object> data = (Map<Integer, Object>) msg.obj;
                        dialogCommunication.getCallback().onDataUpdated(data);
                        break;
                    }

                    default:
                        throw new IllegalStateException("Invalid message " + msg.what);
                }
            }
        }
    }

    private final IncomingMessageHandler mHandler;

    /**
     * Both methods are called on mHandler's thread; onDataUpdated receives one map per decoded
     * packet, keyed by component id.
     */
    public static interface Listener {
        public void onDataUpdated(Map<Integer, Object> data);
        public void onConnectionStateUpdated(ConnectionState state, int error);
    }
    private Listener mDialogCallback;
    
    private Listener getCallback() {
        return mDialogCallback;
    }

    public void setCallback(Listener callback) {
        mDialogCallback = callback;
    }

    /**
     * True when the configuration builder maps this UUID to an ack type, so mConfigurationBuilder
     * must be set before services are discovered or notifications arrive.
     */
    private boolean isPreConfiguredRawInputCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        return mConfigurationBuilder.getRawCharacteristicsUUIDs().get(characteristic.getUuid()) != null;
    }


    /**
     * The configuration builder is not set here; setConfigurationBuilder has to be called before
     * the link reaches service discovery, which reads it.
     */
    public DialogCommunication(Context context, BluetoothDevice device, ToyInfo toyInfo) {
        super(device);

        this.mContext = context;
        this.mHandler = new IncomingMessageHandler(this);
        this.mDevice = device;
        this.mToyInfo = toyInfo;
        mConnectionState = ConnectionState.NOT_CONNECTED;

        mGattStrategyQueue = new LinkedBlockingQueue<BluetoothGattStrategy>();
        mConfiguredDigitOutsWithDefaultValues = new HashMap<Integer, Map<String,Integer>>();
    }

    @Override
    public ToyInfo getToyInfo()
    {
        return mToyInfo;
    }

    /**
     * Returns 0 after starting connectGatt without auto-connect, 1 when already INITIALIZING or
     * CONNECTED, and 2 when there is no device; the rest of the connection runs in mGattCallback.
     */
    @Override
    public int connect() {
        int result = 0;

        if (mDevice != null) {
            if (mConnectionState == ConnectionState.INITIALIZING || mConnectionState == ConnectionState.CONNECTED) {
                // Already connecting/ed
                result = 1;
            } else {
                mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback );
            }
        } else {
            // No device to connect
            result = 2;
        }

        return result;
    }

    /**
     * Asks the system's BluetoothManager for the GATT link state instead of relying on
     * mConnectionState.
     */
    private boolean isPeripheralConnected()
    {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return (bluetoothManager.getConnectionState(mDevice, BluetoothGatt.GATT) == BluetoothProfile.STATE_CONNECTED);
    }


    /**
     * Resets the blob and reads 276 bytes of ssn.bin; when the last bytes arrive,
     * handleFileStreamReadMsg passes them to verifySSN.
     */
    private void initSecureSerialNumberPacketsRead() {
        Logger.d(TAG, "Starting SSN read");
        mSecureSerialNum =  new SecureSerialNumberManager.SecureSerialNumberBlob();
        readFile( "ssn.bin", DialogFileSystemDrive.DEFAULT, 276);
    }
    
    /**
     * Sentinel for numFileStreamBytesToRead: every request then asks for PACKET_SIZE bytes and the
     * count is never decremented.
     */
    private static final int FILE_STREAM_READ_UNTIL_FILE_END = -1;
    /**
     * Controller id that marks a transfer as the configuration upload; onFileClosed and
     * onFileClosedFailed test it to continue or fail the connection instead of notifying the
     * listener.
     */
    private static final int CONFIGURATION_FILE_CONTROLLER_ID = -1; 
    
    /**
     * Read state shared across the request/reply loop: bytes still wanted, the offset of the next
     * request and the bytes gathered so far.
     */
    private int numFileStreamBytesToRead;
    private int mSSNRetryCounter;
    /**
     * Write state: the source stream, the sequence number of the next packet within the chunk, the
     * bytes written and the total size; starting a second transfer overwrites all of them.
     */
    private BufferedInputStream mFileStream;
    private int mFileControllerState;
    private int mPacketSequenceNumber = 0;
    private long mFileStreamCurrentAddress = 0L;
    private ByteArrayOutputStream mFileStreamReadData;
    private int mBytesWritten = 0;
    private int mFileSize;

    private SecureSerialNumberManager.SecureSerialNumberBlob mSecureSerialNum;
    private int mSerialNumber;
	private String mFileName;
	private DialogFileSystemDrive mFileDriveLocation;
    private int mFileControllerId;
    
    /**
     * Sends only the first request; each reply in handleFileStreamReadMsg advances the address and
     * requests the next piece. For 276 bytes and full replies that is 14 requests of 19 bytes and
     * a last one of 10.
     */
    public void readFile(String fileName, DialogFileSystemDrive drive, int numBytesToRead)
    {
        mFileName = fileName;
        mFileStreamCurrentAddress = 0;
        numFileStreamBytesToRead = numBytesToRead;
        mFileStreamReadData = new ByteArrayOutputStream();
        mFileDriveLocation = drive;
        readNextFileBytes();
    }    
    
    /**
     * Sends only the create command; packets start after the toy indicates CREATED_OK, which
     * onFileCreated handles, and progress reaches the listener under controllerNumber.
     */
    public void writeFile(int controllerNumber, String fileName, DialogFileSystemDrive drive, byte[] file)
    {
        mFileControllerId = controllerNumber;
        mFileSize = file.length;
        mFileStream = new BufferedInputStream(new ByteArrayInputStream(file));
        mBytesWritten = 0;
        
        Logger.d(TAG, "creating file " + fileName + " in toy");
        mFileControllerState = FILE_STATUS_CREATE_FILE;
        createFile(drive, fileName, mFileSize);
    }
    
    private void createFile(DialogFileSystemDrive drive, String fileName, int fileSize)
    {
        byte[] msgBytes = BLEFileStreamWriteMsg.makeCreateFileCommand( drive, fileName, fileSize);
        writeValue( BLE_RALDALIA_SERVICE_UUID, BLE_FILE_STREAM_WRITE_UUID, msgBytes);    
    }
    
    /**
     * Completion arrives as a FORMAT_COMPLETE indication, which is reported to the listener under
     * controllerNumber.
     */
    public void formatDrive(int controllerNumber, DialogFileSystemDrive drive)
    {
        mFileControllerId = controllerNumber;
        byte[] msgBytes = BLEFileStreamWriteMsg.getFormatDriveMessage(drive);
        mFileControllerState = FILE_STATUS_FORMAT;
        Logger.d(TAG, "Formatting drive");
        writeValue(BLE_RALDALIA_SERVICE_UUID,  BLE_FILE_STREAM_WRITE_UUID, msgBytes);
    
    }

    /**
     * Asks for the smaller of PACKET_SIZE and the bytes still wanted, or PACKET_SIZE when reading
     * to the end: 40 bytes left gives 19, 10 left gives 10. The length is at most 19, so the byte
     * cast keeps it whole.
     */
    private void readNextFileBytes() {
        int length = PACKET_SIZE<numFileStreamBytesToRead || numFileStreamBytesToRead==FILE_STREAM_READ_UNTIL_FILE_END?PACKET_SIZE:numFileStreamBytesToRead;

        byte[] msgBytes = BLEFileStreamReadMsg.getFileReadMsgBytes(
                mFileName,
                mFileDriveLocation,
                mFileStreamCurrentAddress,
                (byte) length);

        // When no request bytes are built, nothing is sent and the read chain stops.
        if(msgBytes != null) {
            writeValue(BLE_RALDALIA_SERVICE_UUID, BLE_FILE_STREAM_READ_UUID, msgBytes);
            Logger.d(TAG, "reading data from toy at address " + mFileStreamCurrentAddress);
        }
    }

    
    /**
     * Compared with the status ints of GATT callbacks; 0 is also the value of
     * BluetoothGatt.GATT_SUCCESS.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_ERROR_NOT_CONNECTED = 2;
   
    /**
     * Set in onCharacteristicRead from the firmware revision characteristic; null until that read
     * succeeds.
     */
    private String mFirmwareVersion;
    
    /**
     * Queues a read; the value comes back in onCharacteristicRead, which also advances the queue.
     */
    private void readValue(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        Ensure.notNull(service, "can't find service : " + serviceUUID.toString());

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        Ensure.notNull(characteristic, "can't find characteristic : " + characteristicUUID.toString() + " in service " + serviceUUID.toString());
        
        BluetoothGattStrategy bluetoothGattStrategy =  new ReadCharacteristicStrategy(mBluetoothGatt, characteristic);

        enqueueGattOperation(bluetoothGattStrategy);
    }

    /**
     * Android's BluetoothGatt handles one outstanding operation at a time, so the head of this
     * queue is the operation in progress and the rest wait for its completion callback.
     */
    private LinkedBlockingQueue<BluetoothGattStrategy> mGattStrategyQueue;
    
    /**
     * Looks up the characteristic among the discovered services; the write completes in
     * onCharacteristicWrite.
     */
    private void writeValue(UUID serviceUUID, UUID characteristicUUID, byte[] bytes) {

        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);  
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID); 
    
        BluetoothGattStrategy bluetoothGattStrategy =  new WriteCharacteristicStrategy(mBluetoothGatt, characteristic, bytes);
        enqueueGattOperation(bluetoothGattStrategy);
    }

    /**
     * Starts the action at once only when it is the sole entry, meaning nothing was running.
     * Example: enqueue A on an empty queue and A runs; enqueue B and it waits; A's callback polls
     * A, peeks B and starts it. The lock is needed because callers come from both app threads and
     * GATT callback threads.
     */
    private void enqueueGattOperation(BluetoothGattStrategy action){
        synchronized (mGattStrategyQueue) {
            mGattStrategyQueue.add(action);
            if(mGattStrategyQueue.size() == 1){ 
                action.handleGattAction();
            }
        }
    }
    
    /**
     * Queued like any other GATT operation; the flag enables or disables delivery to
     * onCharacteristicChanged.
     */
    public void setNotification(UUID serviceUUID, UUID characteristicUUID, boolean bool) {
   
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);  
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID); 
        BluetoothGattStrategy bluetoothGattStrategy =  new SetNotificationStrategy(mBluetoothGatt, characteristic, bool);        
        
        enqueueGattOperation(bluetoothGattStrategy);
    }

    public void setIndication(UUID serviceUUID, UUID characteristicUUID, boolean bool) {
    
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);  
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID); 
        BluetoothGattStrategy bluetoothGattStrategy =  new SetIndicationStrategy(mBluetoothGatt, characteristic, bool);

        enqueueGattOperation(bluetoothGattStrategy);
    }

    // Used by the file stream write API
    public void setCharacteristicWriteType(UUID serviceUUID, UUID characteristicUUID, int writeType) {
    
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);  
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic != null) {
            characteristic.setWriteType(writeType);
        } else {
            Logger.d(TAG, "setNotification(): Could not find characteristic with UUID offset " +
                          characteristicUUID.toString());
        }
    }

    
    
    
    /**
     * Each reply moves the address forward and lowers the remaining count by the bytes received,
     * unless reading to the end, then appends them. Another request goes out while bytes remain;
     * when the count reaches zero and the file is ssn.bin, the gathered bytes go to verifySSN.
     * Other files stay in mFileStreamReadData.
     */
    private void handleFileStreamReadMsg(byte[] charData) {

        BLEFileStreamReadMsg msg = BLEFileStreamReadMsg.bytesToMsg(charData);
        if (msg != null) {
            switch (msg.msgType) {
                case BLEFileStreamReadMsg.FILE_STREAM_READ_CALLBACK :
                    BLEFileStreamReadCallback readCallbackMsg = (BLEFileStreamReadCallback) msg;
                    mFileStreamCurrentAddress += readCallbackMsg.dataRead.length;
                    if (numFileStreamBytesToRead != FILE_STREAM_READ_UNTIL_FILE_END) {
                        numFileStreamBytesToRead -= readCallbackMsg.dataRead.length;
                    }
                    mFileStreamReadData.write(readCallbackMsg.dataRead, 0, readCallbackMsg.dataRead.length);
                    Logger.d(TAG, "data read callback - got " + readCallbackMsg.dataRead.length);
                    if (numFileStreamBytesToRead > 0 || numFileStreamBytesToRead == FILE_STREAM_READ_UNTIL_FILE_END) {
                        readNextFileBytes();
                    } else {
                        if (mFileName.equals("ssn.bin")) {
                            verifySSN(mFileStreamReadData.toByteArray());
                        }
                    }
                    break;

                default:
                    Logger.d(TAG, "Unrecognized file read message: " + msg.msgType);
                    break;
            }
        } else {
            Logger.d(TAG, "corrupt file stream read message");
        }
    }
    
    /**
     * Byte 0 is the controller number as a signed byte, followed by red, green, blue and clear as
     * 16-bit little-endian values; bytes 0x34,0x12 in positions 1 and 2 give red = 0x1234 = 4660.
     * The value needs at least 9 bytes.
     */
    private void handleColorSensorMessage(byte[] charData) {

        int controllerNum = charData[0];
        int red   = ((charData[2] & 0xFF) << 8) | (charData[1] & 0xFF);
        int green = ((charData[4] & 0xFF) << 8) | (charData[3] & 0xFF);
        int blue  = ((charData[6] & 0xFF) << 8) | (charData[5] & 0xFF);
        int clear = ((charData[8] & 0xFF) << 8) | (charData[7] & 0xFF);
        Map<Integer, Object> colourControllerMap = new HashMap<>();
        Map<String, Object>  colourMap = new HashMap<>();

        colourControllerMap.put(controllerNum, colourMap);
        colourMap.put("red", red);
        colourMap.put("green", green);
        colourMap.put("blue", blue);
        colourMap.put("clear", clear);

        mHandler.sendMessage(Message.obtain(null, MSG_CONTROLLER_DATA_UPDATED, colourControllerMap));
    }

    private ConfigurationBuilder mConfigurationBuilder;
    /**
     * The length byte written before each configuration counts its data without these two header
     * bytes.
     */
    private static final int CONFIGURATION_HEADER_SIZE = 2;
    /**
     * Per component, alias to the current output value; it starts from the builder's defaults, and
     * sendDigitalOutData writes updates into it, so later calls keep values they do not mention.
     */
    private Map<Integer, Map<String, Integer>> mConfiguredDigitOutsWithDefaultValues;
    
    /**
     * The app-specific raw characteristic carries no component-id byte on the wire; this id is
     * used for its incoming data instead.
     */
    private int mRawIOAppSpecificControllerId;
    private UUID mRawIOAppSpecificCharacteristic;
    
    /**
     * Each configuration is written as one length byte (data length minus 2; write(int) keeps the
     * low 8 bits) followed by all of its data, so a 6-byte configuration becomes 4 then those 6
     * bytes. A non-empty result is uploaded as cnfg.bin under the configuration controller id, and
     * closing it leads to readDeviceInformation; an empty one goes straight to that read.
     */
    private void  updateConfiguration()
    {
        Logger.i(TAG, "Sending dynamic configuration...");
        
        if (!isPeripheralConnected()) {
            throw new RuntimeException("Peripheral not connected");
        }

        ByteArrayOutputStream configData = new ByteArrayOutputStream();
        for (DialogConfiguration config : mConfigurationBuilder.getConfigurations()) {
            int length = config.configurationData().length - CONFIGURATION_HEADER_SIZE;
            configData.write(length);
            try {
                configData.write(config.configurationData());
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
        if (configData.size() > 0) {
            writeFile(CONFIGURATION_FILE_CONTROLLER_ID, "cnfg.bin", DialogFileSystemDrive.CONFIGURATION, configData.toByteArray());
        } else {
            this.readDeviceInformation();
        }
    }
    
    /**
     * Last step of connecting: onCharacteristicRead sets CONNECTED on success or FAILED_TO_CONNECT
     * on failure.
     */
    public void readDeviceInformation()
    {
        readValue(BLE_DEVICE_INFO_SERVICE_UUID, BLE_FIRMWARE_VERSION_STRING_UUID);
    }
    
    /**
     * The app-specific characteristic gets the bytes as given; any other gets the component id
     * prepended, so id 3 with data {0x0A, 0x0B} sends {3, 0x0A, 0x0B}.
     */
    public void sendRawDataToCharacteristic(int componentId, UUID characteristicUUID, byte[] data )
    {
        byte[] rawData;
        if(isRawIOAppSpecificCharacteristic(characteristicUUID) ) {
            rawData = data;
        }
        else {
            rawData = new byte[data.length + 1];
            rawData[0] = (byte) componentId;
            System.arraycopy(data, 0, rawData, 1, data.length);
        }
        
        writeValue(BLE_RALDALIA_SERVICE_UUID, characteristicUUID, rawData);
    }
    
    /**
     * The component must have been configured: both its value map and its alias order are looked
     * up without checks. Aliases in data that are not in the alias order are stored but never
     * sent.
     */
    public void sendDigitalOutData(int componentId, Map<String, Integer> data)
    {
        // given data = [(outAlias,outVal), (outAlias,outVal) ... (outAlias,outVal)]
        // get the relevant block of {outAlias: outVal} that relates to the componentId

    	Map<String, Integer> digitalOutAliasesToValues = mConfiguredDigitOutsWithDefaultValues.get(componentId);
        // check {componentId: [outsAlias] } to determine the order of DigitalOut component aliases
        String[] aliases = mComponentIdsToDigitalOutsAliasOrder.get(componentId);

        // override the default values of {outAlias: outVal} with the values in data
        for(Map.Entry<String, Integer> entry : data.entrySet()) {
            String alias = entry.getKey();
            int updatedValue = entry.getValue();
            digitalOutAliasesToValues.put(alias, updatedValue);
        }

        // construct a dialog byte array in the form:
        // [componentId, 0, bitmask...] where: 
        //     - componentId is the first byte
        //     - '0' is a zero padding byte
        //     - bitmask holds one bit per digital output, in alias order,
        //       least significant bit first
        int numOfBytes = (aliases.length / 8) + 1;
        // Example with aliases [a, b, c] and values a=1, b=0, c=1: one bitmask byte, so the array
        // is 3 long and holds [id, 0, 0b101 = 5]. With exactly 8 aliases the count gives two bytes
        // and the second stays 0.
        byte[] dataToSend = new byte[2 + numOfBytes];

        dataToSend[0] = (byte) componentId;

        dataToSend[1] = (byte) 0;
        // Starts at -1 so the first alias, where i % 8 is 0, moves it to byte 0 of the bitmask.
        int currentByteIndex = -1;
        for (int i = 0; i < aliases.length; i++) {
            if (i % 8 == 0) {
                currentByteIndex++;
                dataToSend[currentByteIndex + 2] = 0;
            }
            
            int bitIndexInCurrentByte = (i);
            
            // Each value is OR-ed into bit i % 8 of byte 2 + i / 8.
            int value = digitalOutAliasesToValues.get(aliases[i]);
            dataToSend[currentByteIndex + 2] |= value << (bitIndexInCurrentByte % 8);
        }
        
        writeValue(BLE_RALDALIA_SERVICE_UUID, BLE_DIGITAL_OUTPUT_UUID, dataToSend);
    }


    /**
     * Drives the connection sequence: connect, discover, subscribe, configure, read firmware
     * version, with each completion callback also advancing the GATT queue.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On success with STATE_CONNECTED the state becomes INITIALIZING and discovery starts;
            // the returned gatt replaces the one stored by connect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.d(TAG, "onConnectionStateChange(): status=BluetoothProfile.STATE_CONNECTED, newState: " + newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setConnectionState(ConnectionState.INITIALIZING);
                    mBluetoothGatt = gatt;
                    mBluetoothGatt.discoverServices();
                }
            } else {
                Logger.d(TAG, "onConnectionStateChange(): " + status);
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.d(TAG, "onConnectionStateChange(): disconnected");
                // Losing the link during INITIALIZING is reported as FAILED_TO_CONNECT; otherwise
                // NOT_CONNECTED, which also runs disconnect. This runs whatever the status.
                ConnectionState state = (mConnectionState == ConnectionState.INITIALIZING) ? ConnectionState.FAILED_TO_CONNECT : ConnectionState.NOT_CONNECTED;
                setConnectionState(state);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Subscribes with indications for digital input, file write and RFID, with
            // notifications for colour, accelerometer and analog input, and for raw
            // characteristics by their configured ack type. All of these are queued before
            // configure(), so its GATT operations run only after every subscription completes.
            // Each subscription looks the characteristic up in the toy's service, whichever
            // service it was found in.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();
               
                for (BluetoothGattService service : services) {
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic: characteristics) {
                        if(characteristic.getUuid().equals(BLE_DIGITAL_INPUT_UUID)) {
                            setIndication(BLE_RALDALIA_SERVICE_UUID,characteristic.getUuid(), true);
                        }
                        else if(characteristic.getUuid().equals(BLE_COLOUR_SENSOR_UUID)){
                            setNotification(BLE_RALDALIA_SERVICE_UUID,characteristic.getUuid(), true);
                        }
                        else if(characteristic.getUuid().equals(BLE_FILE_STREAM_WRITE_UUID)){
                            setIndication(BLE_RALDALIA_SERVICE_UUID,characteristic.getUuid(), true);
                            // File data is written without response
                            setCharacteristicWriteType(BLE_RALDALIA_SERVICE_UUID, BLE_FILE_STREAM_WRITE_UUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        }                        
                        else if(characteristic.getUuid().equals(BLE_ACCELEROMETER_UUID)){
                            setNotification(BLE_RALDALIA_SERVICE_UUID, characteristic.getUuid(), true);
                        }
                        else if(characteristic.getUuid().equals(BLE_ANALOG_IN_UUID)) {
                            setNotification(BLE_RALDALIA_SERVICE_UUID, characteristic.getUuid(), true);
                        }
                        else if(characteristic.getUuid().equals(BLE_RFID_UUID)){
                            setIndication(BLE_RALDALIA_SERVICE_UUID, characteristic.getUuid(), true);
                        }
                        else if(isPreConfiguredRawInputCharacteristic(characteristic)) {
                            RawConfig.AckType ackType = mConfigurationBuilder.getRawCharacteristicsUUIDs().get(characteristic.getUuid());
                            if(RawConfig.AckType.NOTIFICATION == ackType) {
                                setNotification(BLE_RALDALIA_SERVICE_UUID,characteristic.getUuid(), true);
                            }
                            else {
                                setIndication(BLE_RALDALIA_SERVICE_UUID,characteristic.getUuid(), true);
                            }
                        }
                    }
                }
                configure();
            } else {
                Logger.d(TAG, "Service discovery was unsuccessful!");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Advances the queue before anything else, so a failed write does not stall later
            // operations.
            handleGattActionCompleted();
            if(status == STATUS_SUCCESS) {
                if (BLE_RALDALIA_SERVICE_UUID.equals(characteristic.getService().getUuid())) {
                    if (characteristic.getUuid().equals(BLE_FILE_STREAM_WRITE_UUID)) {
                        // Write next chunk of the file
                        if (mFileControllerState == FILE_STATUS_SEND_FILE)
                            writeNextPacket();
                    }
                }
            } else {
                Logger.d(TAG, "Problem writing characteristic. Status = " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications and indications are not queued operations, so the queue is left alone
            // here.
            byte[] data = characteristic.getValue();

            if (BLE_RALDALIA_SERVICE_UUID.equals(characteristic.getService().getUuid())) {
                if(BLE_DIGITAL_INPUT_UUID.equals(characteristic.getUuid())){
                    handleDigitalInMessage(characteristic);
                } else if (BLE_COLOUR_SENSOR_UUID.equals(characteristic.getUuid())) {
                    handleColorSensorMessage(data);
                } else if (BLE_FILE_STREAM_WRITE_UUID.equals(characteristic.getUuid())) {
                    handleFileStreamWriteMessage(data);
                } else if (BLE_FILE_STREAM_READ_UUID.equals(characteristic.getUuid())) {
                    handleFileStreamReadMsg(data);
                } else if ( BLE_ANALOG_IN_UUID.equals(characteristic.getUuid())) {
                    handleAnalogInMessage(characteristic);
                } else if ( BLE_ACCELEROMETER_UUID.equals(characteristic.getUuid())){
                    handleAccelerometerMessage(characteristic);
                } else if( BLE_RFID_UUID.equals(characteristic.getUuid())){
                    handleRFIDMessage(characteristic);
                } else if(isPreConfiguredRawInputCharacteristic(characteristic) ){
                    handleRawMessage(characteristic);
                } else{ 
                    Logger.e(TAG, "read unhandled characteristic");
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Advances the queue first; only the firmware revision read is acted on.
            handleGattActionCompleted();
            
            byte[] data = characteristic.getValue();
            if(BLE_DEVICE_INFO_SERVICE_UUID.equals(characteristic.getService().getUuid())){
                if(BLE_FIRMWARE_VERSION_STRING_UUID.equals(characteristic.getUuid())){
                    if (status == STATUS_SUCCESS) {
                        // Decodes with the platform's default charset.
                        mFirmwareVersion = new String(data);
                        setConnectionState(ConnectionState.CONNECTED);
                    } else {
                        setConnectionState(ConnectionState.FAILED_TO_CONNECT);
                    }
                 }
            }
        }
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Subscription operations complete here, which lets the next queued operation start.
            handleGattActionCompleted();
        }
        
        // Drops the finished head and starts the new head, if any, under the same lock that
        // enqueueGattOperation uses.
        private void handleGattActionCompleted()
        {
            synchronized (mGattStrategyQueue) {
                mGattStrategyQueue.poll();
                if(mGattStrategyQueue.size() > 0 ){
                    mGattStrategyQueue.peek().handleGattAction();
                }
            }
        }
    };

 
    private void handleRFIDMessage(BluetoothGattCharacteristic characteristic){
    	Map<Integer, DialogRFIDMessage> updateMessage = parseRFIDMessage(characteristic.getValue());
    	mHandler.sendMessage(Message.obtain(null, MSG_CONTROLLER_DATA_UPDATED, updateMessage));
    }

    
	/**
	 * Layout: a 2-byte timestamp, then repeated groups of component id, tag count and that many
	 * tag bytes, each read through ByteUtils.toUint8; [t0, t1, 4, 2, 0x10, 0x20] yields component
	 * 4 with tags 0x10 and 0x20. A repeated component id replaces the earlier entry, and a count
	 * that runs past the end throws ArrayIndexOutOfBoundsException.
	 */
	Map<Integer, DialogRFIDMessage> parseRFIDMessage(byte[] rawValue) {
		Map<Integer, DialogRFIDMessage> updateMessage = new HashMap<Integer, DialogRFIDMessage>(); 
		int timestamp = ByteUtils.toUint16(rawValue[0], rawValue[1]);
		int i = 2,currentByte = 0;
		int componentId;
		while ( i < rawValue.length) {
			componentId = ByteUtils.toUint8(rawValue[i++]);
			int numOfTags = ByteUtils.toUint8(rawValue[i++]);
			List<Integer> tagValues = new ArrayList<Integer>();
			for (int numPulls = 0; numPulls < numOfTags; numPulls++) {
				 currentByte = ByteUtils.toUint8(rawValue[i++]);
				 tagValues.add(currentByte);
			}
			DialogRFIDMessage msg = new DialogRFIDMessage(timestamp, tagValues);
			updateMessage.put(componentId, msg);
		}
		return updateMessage;
	}

    
   
    private boolean isRawIOAppSpecificCharacteristic(UUID characteristicUUID)
    {
        return (mRawIOAppSpecificCharacteristic != null && characteristicUUID.equals(mRawIOAppSpecificCharacteristic));
    }
    
    /**
     * For configured raw characteristics other than the app-specific one, byte 2 holds the
     * component id and the payload starts at byte 3; the app-specific one uses its whole value and
     * the stored controller id.
     */
    private void handleRawMessage(BluetoothGattCharacteristic characteristic) {

        byte[] rawData;
        int componentId;

        if(isRawIOAppSpecificCharacteristic(characteristic.getUuid()) ) {
            rawData = characteristic.getValue();
            componentId = mRawIOAppSpecificControllerId;
        }
        else {

            componentId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
            rawData = Arrays.copyOfRange(characteristic.getValue(), 3, characteristic.getValue().length);
        }

        DialogRawInputMessage rawInputMessage = new DialogRawInputMessage(rawData);
        Map<Integer, DialogRawInputMessage> data = new HashMap<Integer, DialogRawInputMessage>();
        data.put(componentId, rawInputMessage);

        mHandler.sendMessage(Message.obtain(null, MSG_CONTROLLER_DATA_UPDATED,data));
    }

    /**
     * Layout: 16-bit timestamp at offset 0, component id at 2, and the X, Y and Z axes at 3, 5 and
     * 7; FORMAT_UINT16 reads little-endian.
     */
    private void handleAccelerometerMessage(BluetoothGattCharacteristic characteristic) {
        int timeStamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        int componentId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

        // axis values are signed 16 bit
        int rawX = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3).shortValue();
        int rawY = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5).shortValue();
        int rawZ = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7).shortValue();

        double x = accelerometerRawAxisDataToHost(rawX);
        double y = accelerometerRawAxisDataToHost(rawY);
        double z = accelerometerRawAxisDataToHost(rawZ);

        DialogAccelerometerMessage msg = new DialogAccelerometerMessage(x, y, z, timeStamp);
        Map<Integer, DialogAccelerometerMessage> data = new HashMap<Integer, DialogAccelerometerMessage>();
        data.put(componentId, msg);
        
        mHandler.sendMessage(Message.obtain(null, MSG_CONTROLLER_DATA_UPDATED,data));
    }

    /**
     * Scales by 1024, so raw 512 gives 0.5 and raw -1024 gives -1.0.
     */
    private double accelerometerRawAxisDataToHost(int axis) {
        return axis/1024.0;
    }

    /**
     * After the 2-byte timestamp come 3-byte groups of component id (a signed byte) and a 16-bit
     * little-endian value; group [5, 0x10, 0x02] gives component 5 with value 0x0210 = 528. An
     * 8-byte value holds two groups, and trailing bytes that do not fill a group are skipped by
     * the integer division.
     */
    private void handleAnalogInMessage(BluetoothGattCharacteristic characteristic) {
        int timestamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        
        byte[] data = Arrays.copyOfRange(characteristic.getValue(), 2, characteristic.getValue().length);
        int numOfUpdates = (characteristic.getValue().length - 2)/3;
        Map<Integer, DialogAnalogInMessage> componentIdsToAnalogInMessage = new HashMap<Integer, DialogAnalogInMessage>();

        for (int i = 0; i < numOfUpdates; i++){
            int componentNumber = data[i*3];
            int v1 = data[(i*3)+1] & 0xff; //convert from +ve byte to int
            int v2 = data[(i*3)+2] & 0xff;
            int value = v1 | (v2<<8);
            DialogAnalogInMessage msg = new DialogAnalogInMessage(value, timestamp);
            componentIdsToAnalogInMessage.put(componentNumber, msg);
        }
        mHandler.sendMessage(Message.obtain(null, MSG_CONTROLLER_DATA_UPDATED,componentIdsToAnalogInMessage));
    }
    
    /**
     * Byte 0 is the status; each known status moves the write state machine on, and unknown ones
     * are only logged.
     */
    private void handleFileStreamWriteMessage(byte[] characteristicValue) {
        
        int statusInt = characteristicValue[0];
        FileWriteStatus status = FileWriteStatus.fromInt(statusInt);

        
        if(status == FileWriteStatus.CREATED_OK){
            onFileCreated();
        } else if(status == FileWriteStatus.CREATION_FAILED){
            onFileCreationFailed();
        } else if(status == FileWriteStatus.CHUNK_DATA_MISSING){
            // Only logged; no packets are resent here.
            Logger.d(TAG, "wrong packet index");
        } else if(status == FileWriteStatus.CHUNK_RECEIVED_OK){
            onChunkReceived(characteristicValue);
        } else if(status == FileWriteStatus.CLOSED_OK){
            onFileClosed();
        } else if(status == FileWriteStatus.FORMAT_COMPLETE){
            onFormatComplete();
        } else if(status == FileWriteStatus.CLOSE_FAILED){
            onFileClosedFailed();
        } else if(status == FileWriteStatus.DATA_WRITE_FAILED) {
            onFileWriteFailed();
        } else { 
            Logger.w(TAG, "File API - unknown status: " + statusInt);
        }
    }
    
    /**
     * Switches to SEND_FILE and starts the first chunk at sequence number 0.
     */
    private void onFileCreated() {
        Logger.d(TAG, "file created ok");
        mFileControllerState = FILE_STATUS_SEND_FILE;
        mPacketSequenceNumber = 0;
        writeNextPacket();
    }
    
    private void onFileCreationFailed() {
        Logger.d(TAG, "Error creating file");
        sendFileStatusUpdate(Status.TRANSFER_FAILED );
    }
    
    /**
     * Bytes from offset 1 carry the toy's count of bytes written, which replaces the local count,
     * and the sequence number restarts for the next chunk. Example: 4636 of 10000 gives 46% and
     * TRANSFER_PROGRESS_UPDATE; when the count equals the size, no packet is sent and
     * TRANSFER_COMPLETE is reported.
     */
    private void onChunkReceived(byte[] characteristicValue) {
        mBytesWritten = ByteUtils.bytesToInt(characteristicValue, 1);
        mPacketSequenceNumber = 0;
        int percentageComplete = (int) (((double)mBytesWritten / mFileSize) * 100);
        DialogFileMessage.Status status = (mBytesWritten == mFileSize) ? Status.TRANSFER_COMPLETE : Status.TRANSFER_PROGRESS_UPDATE;

        if ( mBytesWritten != mFileSize ) {
            writeNextPacket();
        }
        
        DialogFileMessage fileUpdate = new DialogFileMessage(status,
                                                        percentageComplete, 
                                                        mBytesWritten,
                                                        mFileSize);        
        sendFileMessage(fileUpdate);
    }

    
    /**
     * A closed configuration file moves the connection on to the firmware version read; any other
     * file is reported to the listener.
     */
    private void onFileClosed() 
    {
        Logger.d(TAG,"File closed ok.");
        if(mFileControllerId == CONFIGURATION_FILE_CONTROLLER_ID ){
            Logger.d(TAG,"Sent config successfully");
            readDeviceInformation();
        }
        else{
            sendFileStatusUpdate(Status.TRANSFER_COMPLETE);
        }
    }
    
    private void onFormatComplete(){
        Logger.d(TAG,"Drive formatted successfully.");
        sendFileStatusUpdate(Status.FORMAT_COMPLETE);
    }
    
    /**
     * A failed close of the configuration file fails the whole connection; for other files only
     * the listener is told.
     */
    private void onFileClosedFailed() 
    {
        Logger.d(TAG,"File write failed.");
        
        if(mFileControllerId == CONFIGURATION_FILE_CONTROLLER_ID ){
            setConnectionState(ConnectionState.FAILED_TO_CONNECT);
        }
        else {
            sendFileStatusUpdate(Status.TRANSFER_FAILED);
        }
    }
    
    private void onFileWriteFailed() 
    {
        Logger.d(TAG,"File write failed.");
        sendFileStatusUpdate(Status.TRANSFER_FAILED);
    }
    
    private void sendFileStatusUpdate(Status status){
        DialogFileMessage data = new DialogFileMessage(status);
        sendFileMessage(data);
    }
    
    /**
     * Keys the message by mFileControllerId, so the listener sees file events under the id given
     * to writeFile or formatDrive.
     */
    private void sendFileMessage(DialogFileMessage message) {
        Map<Integer, Object> msg = new HashMap<Integer, Object>();
        msg.put(mFileControllerId, message);
        mHandler.sendMessage(Message.obtain(null, MSG_CONTROLLER_DATA_UPDATED,msg));
    }


    /**
     * Timestamp at offset 0; the bitfield is bytes 3 to 19, and copyOfRange pads with zeros when
     * the value is shorter. Every configured digital input id gets a message from each packet, not
     * just those that changed.
     */
    private void handleDigitalInMessage(BluetoothGattCharacteristic characteristic) 
    {
        int timeStamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        byte[] rawData = Arrays.copyOfRange(characteristic.getValue(), 3, 20);
        
        int componentId;
        List<Integer> componentIds = mConfigurationBuilder.getConfiguredDigitalInComponentIds();
        Map<Integer, DigitalInMessage> data = new HashMap<>();
        for (Integer id : componentIds) {
            componentId = id;
            DigitalInMessage digitalInMessage = extractDigitalInMessage(componentId, timeStamp, rawData);
            data.put(componentId, digitalInMessage );
        }
        
        mHandler.sendMessage(Message.obtain(null, MSG_CONTROLLER_DATA_UPDATED, data));   
    }

    /**
     * The component id is a bit index into the bitfield: id 10 reads bit 2 of byte 1.
     */
    private DigitalInMessage extractDigitalInMessage(int componentId, int timeStamp, byte[] data)
    {
        int byteLocation = componentId / 8;
        int offsetInByte = componentId % 8;
        int value = (data[byteLocation] >> offsetInByte) & 0x01;
        
        return new DigitalInMessage(value, timeStamp);
    }

    /**
     * Reads up to PACKET_SIZE bytes, prefixes the current sequence number and queues the write; at
     * end of stream nothing is sent. An IOException is rethrown unchecked.
     */
    private void writeNextPacket(){
        
        // With the sequence at 244 the test is 245 % 245 == 0, so sending stops after packets 0 to
        // 243 until onChunkReceived resets the sequence.
        if ((mPacketSequenceNumber + 1) % MAX_PACKETS_PER_CHUNK == 0) {
            // Don't write another packet - wait for the toy to report the chunk status
        } else {
            byte[] payload = new byte[PACKET_SIZE +1 ];
            try {
                int read = mFileStream.read(payload, 0, PACKET_SIZE);
                if(read > 0){
                    mBytesWritten += read;
                    byte[] packet = new byte[read + 1];
                    System.arraycopy(payload, 0, packet, 1, packet.length - 1);
                    // The byte goes out with the current number before the increment, so the first
                    // packet of a chunk is numbered 0.
                    packet[0] = (byte) mPacketSequenceNumber;
                    mPacketSequenceNumber++;
                    Logger.d(TAG, "writing packet num " + mPacketSequenceNumber + " of size " + packet.length + " bytes. Total bytes sent = " + mBytesWritten);
                    writeValue(BLE_RALDALIA_SERVICE_UUID, BLE_FILE_STREAM_WRITE_UUID, packet);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new RuntimeException(e);
            }
        }
    }

    
    /**
     * Status 0 stores the counter and marks the toy CONNECTED. Status 1 re-reads the file while
     * the retry counter is below 3, and on the third failure only logs. Any other status reports
     * CONNECTION_ERROR_SERIAL_NUMBER with NOT_CONNECTED, which disconnects. The counter is reset
     * only by disconnect.
     */
    private void verifySSN(byte[] data )
    {
        mSecureSerialNum.copy( data );
        int status = SecureSerialNumberManager.sharedSecureSerialNumberManager().verify(mSecureSerialNum, mContext);
        if( status == 0 ) {
            // secure serial number verified ok
            mSerialNumber = SecureSerialNumberManager.sharedSecureSerialNumberManager().getCounter();
            Logger.d(TAG, "Toy secure serial number verified OK");
            mConnectionErrorCode = CONNECTION_ERROR_OK;
            setConnectionState(ConnectionState.CONNECTED);
        } else if (status == 1 ) {
            // maybe a temporary problem, retry
            mSSNRetryCounter++;
            if ( mSSNRetryCounter == 3 ) {
                Logger.d(TAG, "Toy secure serial number bad CRC, too many retries, aborting...");
            } else {
                Logger.d(TAG, "Toy secure serial number bad CRC, retrying...");
                initSecureSerialNumberPacketsRead();
            }
        } else {
            // Bad serial number, give up
            Logger.d(TAG, "Toy secure serial number verification failed, aborting...");
            mConnectionErrorCode = CONNECTION_ERROR_SERIAL_NUMBER;
            setConnectionState(ConnectionState.NOT_CONNECTED); 
        }
        
    }

   
    /**
     * Drops all pending GATT operations, disconnects, and closes 100 ms later on the handler's
     * thread. The local copy makes close act on this gatt even if the field is replaced meanwhile.
     */
    public void disconnect() {
        mSSNRetryCounter = 0;
        mGattStrategyQueue.clear();
        final BluetoothGatt gatt = mBluetoothGatt;
        gatt.disconnect();
        
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gatt.close();
            }
        }, 100);
    }
    
    /**
     * Pre-configured toys skip the upload and go straight to reading the firmware version.
     */
    private void configure() 
    {     
        if(mToyInfo.isPreConfigured()){
            Logger.i(TAG, "connected to preConfigured firmware which successfully configured");
            readDeviceInformation();
        }
        else{
            updateConfiguration();
        }
    }

    /**
     * Each component's defaults are copied into a new map in
     * mConfiguredDigitOutsWithDefaultValues, so later output updates change only the copy. Calling
     * again replaces entries for the components it lists and keeps the others.
     */
    public void setConfigurationBuilder(ConfigurationBuilder configurationBuilder) {
        mConfigurationBuilder = configurationBuilder;
        mComponentIdsToDigitalOutsAliasOrder = configurationBuilder.getComponentIdsToDigitalOutsAliasOrder();
        for (int componentId : configurationBuilder.getConfiguredDigitalOuts().keySet()) {
            Map<String, Integer> digitalOutsForComponentIds = configurationBuilder.getConfiguredDigitalOuts().get(componentId);
            setDigitalOutDefaultValues(componentId, digitalOutsForComponentIds);
        }

        mRawIOAppSpecificControllerId = configurationBuilder.getAppSpecificControllerId();
        mRawIOAppSpecificCharacteristic = configurationBuilder.getAppSpecificCharacteristic();
    }
    
    private void setDigitalOutDefaultValues(int componentId, Map<String, Integer> digitalOutsForComponentIds) {

    	Map<String, Integer> digitalOutsToDefaultValues = new HashMap<String, Integer>();
    	mConfiguredDigitOutsWithDefaultValues.put(componentId, digitalOutsToDefaultValues);
    	
        for (String digitalOutAlias : digitalOutsForComponentIds.keySet()) {
            int defaultValue = digitalOutsForComponentIds.get(digitalOutAlias); 

            digitalOutsToDefaultValues.put(digitalOutAlias, defaultValue);
        }
    }

    /**
     * Null until the firmware revision read has succeeded.
     */
    @Override
    public String getFirmwareVersion() 
    {
       return mFirmwareVersion; 
    }
}
