/*
 * Base class for file controllers. Subclasses implement sendFile and formatDrive and report
 * through the protected on* methods. Each of those forwards to the one listener when it is set and
 * drops the report otherwise, so nothing is queued for a listener set later. Drive maps the
 * board's drive numbers to named drives.
 */
package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.FileConfig;

/**
 * Sends files to a drive of the toy and formats its drives.
 */
public abstract class FileController extends ToyController {

    /**
     * VS1000 is drive 3 and SUOTA is drive 5.
     */
    public enum Drive {
        VS1000(3), SUOTA(5);

        private final int mValue;

        Drive(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * An unknown value throws instead of returning null.
         */
        public static Drive fromInt(int value) {
            // Linear search over the constants; for example fromInt(5) returns SUOTA, while
            // fromInt(4) matches nothing and throws IllegalArgumentException.
            for (Drive drive : values()) {
                if (drive.mValue == value) {
                    return drive;
                }
            }
            throw new IllegalArgumentException("can't get drive with value " + value);
        }
    }

    public interface Listener {
        void onProgressUpdate(FileController controller, int percent, int bytesWritten, int totalBytes);
        void onTransferComplete(FileController controller);
        void onTransferFailed(FileController controller);
        void onDriveFormatComplete(FileController controller);
    }

    private Listener mListener;

    public FileController(FileConfig config, RaldaliaToy toy) {
        super(config, toy, "file");
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The drive is passed as a Drive, so a raw number goes through Drive.fromInt first and fails
     * there if it is unknown.
     */
    public abstract void sendFile(String fileName, Drive drive, byte[] file);

    public abstract void formatDrive(Drive drive);

    protected void onProgressUpdate(int percent, int bytesWritten, int totalBytes) {
        if (mListener != null) {
            mListener.onProgressUpdate(this, percent, bytesWritten, totalBytes);
        }
    }

    protected void onTransferComplete() {
        if (mListener != null) {
            mListener.onTransferComplete(this);
        }
    }

    protected void onTransferFailed() {
        if (mListener != null) {
            mListener.onTransferFailed(this);
        }
    }

    protected void onFormatComplete() {
        if (mListener != null) {
            mListener.onDriveFormatComplete(this);
        }
    }
}
