/*
 * Static helpers that convert between bytes and lower-case hex text, and between ints and
 * fixed-length byte arrays in either byte order.
 */
package com.cmcc.aoe.data;

/**
 * Byte helpers of the AOP protocol. Integers go on the wire in network order (big-endian): the
 * senders call int2bytes(x, 4, true) and the parsers bytes2Int(b, 4, false), so
 * bytes2Int(int2bytes(x, 4, true), 4, false) == x. Plain Java, no Android or log calls.
 */
public class DataConvert {

	/**
	 * @return lower-case hex, two digits a byte; null for null
	 */
	public static String bytesToHexString(byte[] aBytes) {
		if (aBytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(aBytes.length * 2);
		for (int i = 0; i < aBytes.length; i++) {
			// Shifting a negative byte sign-extends it, so the mask keeps only the high nibble;
			// byte -1 gives 'f' and then 'f'.
			sb.append(Character.forDigit((aBytes[i] >> 4) & 0x0F, 16));
			sb.append(Character.forDigit(aBytes[i] & 0x0F, 16));
		}
		return sb.toString();
	}

	/**
	 * @return the bytes of a hex string (either case); null for null or ""
	 */
	public static byte[] hexStringTobytes(String aHex) {
		if (aHex == null || aHex.length() == 0) {
			return null;
		}
		// The integer division drops an odd final digit, and a pair that is not hex makes parseInt
		// throw NumberFormatException.
		byte[] bytes = new byte[aHex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(aHex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * @param aBigEndian true: most significant byte first (network order)
	 */
	public static byte[] int2bytes(int aValue, int aLen, boolean aBigEndian) {
		byte[] bytes = new byte[aLen];
		for (int i = 0; i < aLen; i++) {
			// Example: 0x01020304 with aLen 4 in big-endian order shifts by 24, 16, 8 and 0, which
			// gives 01 02 03 04; an aLen below 4 keeps only the low bytes.
			int shift = 8 * (aBigEndian ? aLen - 1 - i : i);
			bytes[i] = (byte) (aValue >> shift);
		}
		return bytes;
	}

	/**
	 * @param aLittleEndian false: the first byte is the most significant (network order)
	 */
	public static int bytes2Int(byte[] aBytes, int aLen, boolean aLittleEndian) {
		int value = 0;
		for (int i = 0; i < aLen; i++) {
			// The mask stops sign extension, so two bytes FF FF read as 65535, not -1; with more
			// than 4 bytes the first ones are shifted out.
			value = (value << 8) | (aBytes[aLittleEndian ? aLen - 1 - i : i] & 0xFF);
		}
		return value;
	}
}
