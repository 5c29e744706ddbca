/*
 * Pairs a super-image header with a package-private one-byte data buffer.
 */
package com.raldalia.platform.mw.communication.oad;

public class SuperImageFile {
  public SuperImageHeader header = new SuperImageHeader();
  byte images_data[] = new byte[1];
}
