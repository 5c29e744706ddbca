package com.raldalia.platform.mw.communication.blemessaging.blefilestream;

import com.raldalia.platform.mw.utils.ByteUtils;

public class BLEFileStreamWriteMsg {
    private static final byte BLE_FILE_WRITE_STREAM_CREATE = (byte) 0xf6;
    private static final byte BLE_FILE_WRITE_STREAM_FORMAT = (byte) 0xf9;

    //number of bytes
    private static final int MAX_STORAGE_SIZE = 0x800000;    // maximum available space

    // the number of bytes each field needs
    private static final int DRIVE_SIZE_IN_BYTES = 1;
    private static final int MAX_FILE_SIZE_IN_BYTES = 4;
    private static final int MAX_FILE_NAME_LENGTH_IN_BYTES = 2;

    /**
     * Name must be non-null and at most 10 characters, and filesize at most MAX_STORAGE_SIZE,
     * otherwise UnsupportedOperationException is thrown.
     */
    public static byte[] makeCreateFileCommand(DialogFileSystemDrive drive, String name, int filesize) {

        //verify that the name is present and at most 10 characters long
        if (null == name || name.length() > 10)
            throw new UnsupportedOperationException("file name can't be more than 10 characters long");

        //verify that filesize doesn't exceed MAX_STORAGE_SIZE
        if (filesize > MAX_STORAGE_SIZE)
            throw new UnsupportedOperationException("file size can't be more than 8 megabytes");

        // Command is the type byte, drive, four size bytes, a name-length byte and then the name,
        // which is 7 plus the name length. Example: a 5-character name gives a 12-byte command.
        int totalSize = DRIVE_SIZE_IN_BYTES + MAX_FILE_SIZE_IN_BYTES + MAX_FILE_NAME_LENGTH_IN_BYTES + name.length();

        //initialize the command. -10 is always the fileWriteStreamCreate command
        byte[] command = new byte[totalSize];
        command[0] = BLE_FILE_WRITE_STREAM_CREATE;

        //add the drive value
        command[1] = drive.getValue();
        // The size fills the four bytes between the drive and the name length at index 6.
        ByteUtils.intToByteArray(filesize, command, 2);

        //then the length of the name
        command[6] = (byte) name.length();

        //finally, add the name in its byte form to the command byte array.
        System.arraycopy(name.getBytes(), 0, command, 7, name.length());

        return command;
    }
    
    /**
     * Always two bytes: the format command code followed by the drive value.
     */
    public static byte[] getFormatDriveMessage(DialogFileSystemDrive driveIdentifier) {
        int totalSize = 2;

        //initialize the command
        byte[] formatCommand = new byte[totalSize];

        //-7 is always the fileWriteStreamFormat command
        formatCommand[0] = BLE_FILE_WRITE_STREAM_FORMAT;

        //add the drive value
        formatCommand[1] = driveIdentifier.getValue();

        return formatCommand;
    }
}
