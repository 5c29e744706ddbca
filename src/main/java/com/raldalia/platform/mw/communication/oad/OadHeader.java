/*
 * Version, length and four-byte uid fields; size is fixed at 8.
 */
package com.raldalia.platform.mw.communication.oad;

public class OadHeader {
  public int version = 0;
  public int len = 0;
  public byte uid[] = new byte[4];
  public int size = 8;
}
