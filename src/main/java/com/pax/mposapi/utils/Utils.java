package com.pax.mposapi.utils;

/**
 * Conversions between the terminal's bytes and strings.
 */
public class Utils {

	/**
	 * @return len bytes of buf from offset, as a String
	 */
	public static String parseResp(byte[] buf, int offset, int len) {
		return new String(buf, offset, len);
	}

	/**
	 * Packs a hex string, upper or lower case, two characters to a byte.
	 */
	public static byte[] str2Bcd(String str) {
		byte[] bcd = new byte[str.length() / 2];
		for (int i = 0; i < bcd.length; i++) {
			bcd[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		}
		return bcd;
	}

	/**
	 * @return two upper-case hex characters for each byte
	 */
	public static String bcd2Str(byte[] bcd) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bcd) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * @return whether len bytes of a from aOffset equal those of b from bOffset
	 */
	public static boolean cmpByteArray(byte[] a, int aOffset, byte[] b, int bOffset, int len) {
		for (int i = 0; i < len; i++) {
			if (a[aOffset + i] != b[bOffset + i]) {
				return false;
			}
		}
		return true;
	}
}
