/*
 * Bytes from one read: the buffer, the start offset within it, and len, which can be -1 after a
 * failed read.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheReadResult
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
