/*
 * Receives firmware download state with percentage completed as a double.
 */
package com.raldalia.platform.mw.communication.oad;

public interface OnFirmwareDownloadStatusUpdateListener {

    public void onFirmwareDownloadStatusUpdated(OADStatus status, double percentageCompleted);

}
