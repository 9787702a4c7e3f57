/*
 * Writes a byte array as text in hexadecimal.
 */
package com.lanteza.util;

public class BufferUtils
{
	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String encodeHexString(byte[] buffer)
	{
		StringBuilder hex = new StringBuilder(buffer.length * 2);
		// The & 0x0F mask drops the sign bits that >> copies in, so byte 0xAB gives 'a' then 'b'.
		for (byte value : buffer)
			hex.append(Character.forDigit(value >> 4 & 0x0F, 16)).append(Character.forDigit(value & 0x0F, 16));
		return hex.toString();
	}
}
