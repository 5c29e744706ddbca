/*
 * Checks the answers SecureSerialNumberManager.verify gives for zero-filled blobs of different
 * sizes, and ByteUtils conversions with worked values.
 */
package com.raldalia.platform.mw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.raldalia.platform.mw.ssn.SecureSerialNumberManager;
import com.raldalia.platform.mw.utils.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSerialNumberAndBytesTest {

    @Test
    public void aSerialNumberNobodyCanCheckIsRefusedAndAnIncompleteOneRetried() {
        SecureSerialNumberManager manager = SecureSerialNumberManager.sharedSecureSerialNumberManager();
        SecureSerialNumberManager.SecureSerialNumberBlob blob = new SecureSerialNumberManager.SecureSerialNumberBlob();
        blob.copy(new byte[200]);
        // One 200-byte copy must give 1.
        assertEquals(1, manager.verify(blob, RuntimeEnvironment.getApplication()));
        blob.copy(new byte[200]);
        blob.copy(new byte[76]);
        // Copies of 200 and 76 bytes give 2 where one 200-byte copy gave 1. A single 76-byte copy
        // below gives 1 again, so the answer depends on more than the last copy.
        assertEquals(2, manager.verify(blob, RuntimeEnvironment.getApplication()));
        // a refused blob starts empty again
        blob.copy(new byte[76]);
        assertEquals(1, manager.verify(blob, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void bytesConvert() {
        // Read high byte first from offset 1, so the leading 9 is skipped; 0x80 in the top byte
        // makes the int negative.
        assertEquals(0x80000001, ByteUtils.bytesToInt(new byte[] {9, (byte) 0x80, 0, 0, 1}, 1));
        byte[] out = new byte[5];
        // Writes high byte first from the offset and leaves index 0 untouched.
        ByteUtils.intToByteArray(0x12345678, out, 1);
        assertArrayEquals(new byte[] {0, 0x12, 0x34, 0x56, 0x78}, out);
        // Unlike bytesToInt, bytesToShort reads the low byte first.
        assertEquals(0x1234, ByteUtils.bytesToShort(new byte[] {0x34, 0x12}, 0));
        // Takes the low byte first and does not sign-extend 0xFF, so the result stays positive.
        assertEquals(0xFF34, ByteUtils.toUint16((byte) 0x34, (byte) 0xFF));
        // Two uppercase digits for each byte; -1 prints as FF.
        assertEquals("FF0A", ByteUtils.toHex(new byte[] {-1, 0x0A}));
    }
}
