/*
 * Reads an item's bytes at given positions; callers set the item, open, read any number of times,
 * then close.
 */
package com.lanteza.wms.mediacache.model;

import java.io.IOException;

public interface IMediaCacheReader
{
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);

	public void open() throws IOException;

	public void close() throws IOException;

	// answers the bytes read, -1 when the read failed
	public int read(long pos, byte[] buffer, int offset, int len);
}
