/*
 * Three states reported for a firmware download: done, in progress, failed.
 */
package com.raldalia.platform.mw.communication.oad;

public enum OADStatus {
  SCOADStatusCompleted,
  SCOADStatusProgress,
  SCOADStatusFailed
}
