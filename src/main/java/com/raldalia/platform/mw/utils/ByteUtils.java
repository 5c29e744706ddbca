package com.raldalia.platform.mw.utils;

/**
 * <h1>Auxiliary class to implement common byte arrays conversions methods.<br>
 * <br>
 */
public class ByteUtils {

	// region Data Members
	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	// endregion Data Members

	// region Static Methods
	/**
	 * This method converts a byte array to int.
	 * 
	 * @param in
	 *            The byte array input array
	 * @param index
	 *            The start index of the input array
	 * @return Integer result
	 */
	public static int bytesToInt(byte[] in, int index) {
		// This reads four bytes big-endian from in[index..index+3]. The first byte needs no mask
		// because the shift by 24 pushes its sign bits out. Example: {0x12,0x34,0x56,0x78} gives
		// 0x12345678.
		int result = (int) (in[index++]) << (Integer.SIZE - Byte.SIZE);
		result |= (in[index++] & 0x0ff) << (Integer.SIZE - 2 * Byte.SIZE);
		result |= (in[index++] & 0x0ff) << (Integer.SIZE - 3 * Byte.SIZE);
		result |= ((int) in[index] & 0x0ff);
		return result;
	}

	/**
	 * This method converts an integer to a byte array.
	 * 
	 * @param value
	 *            The input integer value
	 * @param out
	 *            The array to put the converted int value
	 * @param offset
	 *            The start index of the array to put the converted value
	 */
	public static void intToByteArray(int value, byte[] out, int offset) {
		// This writes big-endian into out[offset..offset+3], the inverse of bytesToInt.
		out[offset++] = (byte) (value >>> 24);
		out[offset++] = (byte) (value >>> 16);
		out[offset++] = (byte) (value >>> 8);
		out[offset] = (byte) value;
	}

	/**
	 * This method converts a byte array to short.
	 * 
	 * @param in
	 *            The byte array input array
	 * @param index
	 *            The first index of the input array
	 * @return Short result
	 */
	public static short bytesToShort(byte[] in, int index) {
		// Unlike bytesToInt, this is little-endian. Example: {0x34,0x12} gives 0x1234.
		short result = (short) (in[index++] & 0x0ff);
		result |= (short) (in[index] & 0x0ff) << Byte.SIZE;
		return result;
	}

	/**
	 * This method convers a byte to int including the signed bit.
	 * 
	 * @param b
	 * @return
	 */
	public static int toUint8(byte b) {
		return b & 0xff;
	}

	/**
	 * Converts bytes to int including the signed bit.
	 * 
	 * @param first
	 * @param second
	 * @return
	 */
	public static int toUint16(byte first, byte second) {
		// The first byte is the low byte. Example: first=0x34, second=0x12 gives 0x1234 (4660).
		return toUint8(first) + (toUint8(second) << 8);
	}

	/**
	 * Convert a byte array to hex string.
	 * 
	 * @param bytes
	 * @return
	 */
	public static String toHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// The mask keeps negative bytes from making a negative index. Example: (byte)-1
			// becomes 0xFF, which gives "FF". An empty array gives "".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}
	// endregion Static Methods
}
