/*
 * Maps numeric file-write status codes to named outcomes in both directions. getCode returns the
 * number a constant was built with, and fromInt maps a number back.
 */
package com.raldalia.platform.mw.communication.dialog;

public enum FileWriteStatus {
    CREATED_OK(2),
    CHUNK_RECEIVED_OK(3),
    CHUNK_DATA_MISSING(4),
    CLOSED_OK(6),
    CREATION_FAILED(7),
    FORMAT_COMPLETE(8),
    CLOSE_FAILED(9),
    DATA_WRITE_FAILED(10);

    private int mStatusCode;

    private FileWriteStatus(int mStatusCode) {
        this.mStatusCode = mStatusCode;
    }

    public int getCode() {
        return mStatusCode;
    }

    /**
     * Unknown codes, including 1 and 5 which no constant uses, yield null rather than an
     * exception, so callers must null-check. For example, fromInt(6) returns CLOSED_OK. Keep this
     * switch in step with the constructor arguments when adding a constant.
     */
    public static FileWriteStatus fromInt(int x) {
        FileWriteStatus status = null;
        switch (x) {
            case 2:
                status = CREATED_OK;
                break;
            case 3:
                status = CHUNK_RECEIVED_OK;
                break;
            case 4:
                status = CHUNK_DATA_MISSING;
                break;
            case 6:
                status = CLOSED_OK;
                break;
            case 7:
                status = CREATION_FAILED;
                break;
            case 8:
                status = FORMAT_COMPLETE;
                break;
            case 9:
                status = CLOSE_FAILED;
                break;
            case 10:
                status = DATA_WRITE_FAILED;
                break;
            default:
                break;
        }

        return status;
    }
}
