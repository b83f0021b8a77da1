/*
 * Converts between longs and big-endian runs of len bytes inside a buffer, starting at offset.
 */
package com.lanteza.util;

public class BufferUtils
{
	// big-endian
	public static long byteArrayToLong(byte[] buffer, int offset, int len)
	{
		long value = 0;
		for (int i=0;i<len;i++)
			value = (value << 8) | (buffer[offset+i] & 0xff);
		return value;
	}

	/**
	 * Fills from the last position back, so 258 with len 2 gives 0x01, 0x02, and bytes beyond len
	 * are dropped.
	 */
	public static void longToByteArray(long value, byte[] buffer, int offset, int len)
	{
		for (int i=len-1;i>=0;i--)
		{
			buffer[offset+i] = (byte)value;
			value >>= 8;
		}
	}
}
