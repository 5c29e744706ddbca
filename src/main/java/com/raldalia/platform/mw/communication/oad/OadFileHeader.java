/*
 * CRC fields plus header; size 12 relies on hdr initializing first.
 */
package com.raldalia.platform.mw.communication.oad;

public class OadFileHeader {
  public int crc16 = 0;
  public int crc16_shadow = 0;
  public OadHeader hdr = new OadHeader();
  public int size = hdr.size + 4;
}
