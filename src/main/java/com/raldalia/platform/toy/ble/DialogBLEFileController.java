/*
 * Sends files to a Dialog board, formats its drives and reports the board's file status messages.
 * sendFile and formatDrive map the platform drive to a Dialog drive and call the toy's
 * communication with this controller's component id. configBuilder only ties the controller to
 * that id and adds no hardware configuration, and status messages reach onDataUpdated, which
 * dispatches them by status.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.Logger;
import com.raldalia.platform.mw.communication.blemessaging.DialogFileMessage;
import com.raldalia.platform.mw.communication.blemessaging.blefilestream.DialogFileSystemDrive;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ble.config.FileConfig;
import com.raldalia.platform.toy.controller.FileController;

/**
 * The DialogBLEFileController is an FileController implementation used with Dialog boards driver.
 */
class DialogBLEFileController extends FileController implements DialogDataReceiver, ConfigurationBuilder.DialogConfigurator {
    private final static String TAG = DialogBLEFileController.class.getSimpleName();

    private int mComponentId;
    private DialogToy mBleToy;

    public DialogBLEFileController(FileConfig config, RaldaliaToy toy, DialogBLEComponentIdProvider componentIdProvider) {
        super(config, toy);

        // The toy must be a DialogToy; otherwise the cast throws ClassCastException during
        // construction.
        mBleToy = (DialogToy)getToy();
        mComponentId = componentIdProvider.getNextComponentId();
    }

    @Override
    public void onDataUpdated(int componentId, Object data) {
        DialogFileMessage fileControllerMsg = (DialogFileMessage)data;
        DialogFileMessage.Status status = fileControllerMsg.getStatus();
        switch (status) {
            // A progress message carries the percentage done, the bytes written and the total file
            // size, which are passed on unchanged.
            case TRANSFER_PROGRESS_UPDATE:
                onProgressUpdate(fileControllerMsg.getPercentageComplete(),
                        fileControllerMsg.getBytesWritten(), fileControllerMsg.getFileSize());

                break;
            case TRANSFER_COMPLETE:
                onTransferComplete();
                break;
            case FORMAT_COMPLETE:
                onFormatComplete();
                break;
            case TRANSFER_FAILED:
                onTransferFailed();
                break;
            // Any other status is only logged with its numeric code, and no callback runs.
            default:
                Logger.w(TAG, "Unknown status received in SBDialogBLEFileController " + status.getCode());
        }
    }

    @Override
    public void sendFile(String fileName, Drive drive, byte[] file) {
        // An unsupported drive throws here, before anything is sent, so nothing reaches the board.
        DialogFileSystemDrive dialogDriveLocation = getFileSystemDrive(drive);
        mBleToy.getCommunication().writeFile(mComponentId, fileName, dialogDriveLocation, file);
    }

    @Override
    public void formatDrive(Drive drive) {
        DialogFileSystemDrive dialogDriveLocation = getFileSystemDrive(drive);
        mBleToy.getCommunication().formatDrive(mComponentId, dialogDriveLocation);
    }

    @Override
    public void configBuilder(ConfigurationBuilder configurationBuilder) {
        configurationBuilder.assignToyController(this, mComponentId);
    }

    /**
     * Comparison is by getValue, so a Drive and a DialogFileSystemDrive with equal values match
     * even though they are different enum types.
     */
    private DialogFileSystemDrive getFileSystemDrive(Drive drive) {
        DialogFileSystemDrive fileSystemDrive;
        // Drives are matched by numeric value. Any drive other than VS1000 or SUOTA throws
        // RaldaliaToyException.
        if (drive.getValue() == DialogFileSystemDrive.VS1000.getValue()) {
            fileSystemDrive = DialogFileSystemDrive.VS1000;
        } else if (drive.getValue() == DialogFileSystemDrive.SUOTA.getValue()) {
            fileSystemDrive = DialogFileSystemDrive.SUOTA;
        } else {
            throw new RaldaliaToyException("Unsupported drive location");
        }
        return fileSystemDrive;
    }
}
