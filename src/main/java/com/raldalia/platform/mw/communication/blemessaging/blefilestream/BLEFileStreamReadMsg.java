/*
 * Encodes file-stream read requests and decodes replies for the toy's file system, where every
 * message is one type byte followed by a payload. getFileReadMsgBytes lays out a read-data request
 * and passes it through getMsgBytes to add the header. bytesToMsg turns an incoming reply into a
 * message object, and only the read-callback kind is decoded.
 */
package com.raldalia.platform.mw.communication.blemessaging.blefilestream;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BLEFileStreamReadMsg {
	public static final int FILE_STREAM_ERROR         = 0;  // Null message, contains no data
	public static final int FILE_STREAM_READ_DATA     = 1;  // Data is available to be read  
    public static final int FILE_STREAM_DELETE        = 2;  // File will be deleted
    public static final int FILE_STREAM_READ_CALLBACK = 3;  // Confirm that the data has been read
    
    public static final byte FILE_STREAM_HEADER_LENGTH = 0x1;
    public static final byte FILE_STREAM_MAX_MSG_LENGTH = 19;
    private static final int FILE_READ_DATA_MSG_LENGTH = 7;
    
    public int msgType;
    
    public static BLEFileStreamReadMsg bytesToMsg(byte[] msgData) {
    	BLEFileStreamReadMsg output = null;
    	if (msgData != null) {
	    	// Only type 3 is decoded, into a callback holding the bytes after the header, and any
	    	// other type leaves output null. A lone header byte [3] also gives null because the
	    	// callback rejects an empty payload.
	    	switch (msgData[0]) {
	    	case FILE_STREAM_READ_CALLBACK:
	    		output = BLEFileStreamReadCallback.bytesToMsg(Arrays.copyOfRange(msgData, 1, msgData.length));
	    		break;
	    	}
    	}
    	
    	if (output != null) {
    		// The type byte is copied onto the result after decoding, so a decoded callback
    		// reports msgType 3.
    		output.msgType = msgData[0];
    	}
    	return output;
    }
    
    /**
     * Prepends the one-byte type header to the payload, and a null payload gives a null message.
     */
    private static byte[] getMsgBytes(byte[] payloadBytes, byte msgType) {
    	byte[] msg = null;
    	if (payloadBytes != null) {
	    	msg = new byte[payloadBytes.length + FILE_STREAM_HEADER_LENGTH];
	    	msg[0] = msgType;
	    	System.arraycopy(payloadBytes, 0, msg, FILE_STREAM_HEADER_LENGTH, payloadBytes.length);
    	}
    	return msg;
    }
    
    public static byte[] getFileReadMsgBytes(String filename, DialogFileSystemDrive drive, long offset, byte bytesToRead) {
    	// allocate enough space for msg, minus header
    	byte filenameLength = (byte) filename.length();
    	// The seven fixed bytes are the name length, the drive, four offset bytes and the read
    	// count. For the name "ab" the payload is [2, 'a', 'b', drive, o0, o1, o2, o3, count],
    	// which is nine bytes, and the message sent is ten bytes.
    	byte[] payloadBytes = new byte[filenameLength + FILE_READ_DATA_MSG_LENGTH]; 
    	
    	// filename length, then filename, then drive, then offset, then bytesToRead
    	payloadBytes[0] = filenameLength;
    	System.arraycopy(filename.getBytes(), 0, payloadBytes, 1, filenameLength);
    	payloadBytes[filenameLength + 1] = drive.getValue();
    	ByteBuffer offsetByteBuffer = ByteBuffer.allocate(8);
    	offsetByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    	offsetByteBuffer.putLong(offset);
    	byte[] offsetBytes = offsetByteBuffer.array();
    	// Only the first four of the eight little-endian bytes are copied, and those are the low
    	// 32 bits of the offset.
    	System.arraycopy(offsetBytes, 0, payloadBytes, filenameLength + 2, Integer.SIZE / 8);
    	payloadBytes[payloadBytes.length - 1] = bytesToRead;
    	
    	return getMsgBytes(payloadBytes, (byte) FILE_STREAM_READ_DATA);
    }
}
