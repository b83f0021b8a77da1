/*
 * Reads an item's bytes from its local path through a RandomAccessFile opened read-only. open must
 * come before read, and close can be called any number of times.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaCacheReaderLocal implements IMediaCacheReader
{
	private IMediaCacheItem mediaCacheItem = null;
	private RandomAccessFile file = null;

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void open() throws IOException
	{
		file = new RandomAccessFile(mediaCacheItem.getLocalPath(), "r");
	}

	public void close() throws IOException
	{
		if (file != null)
			file.close();
		// Setting null lets a second close do nothing.
		file = null;
	}

	public int read(long pos, byte[] buffer, int offset, int len)
	{
		try
		{
			file.seek(pos);
			// readFully throws EOFException, an IOException, when fewer than len bytes remain, so
			// a read gives len or -1 and never a partial count.
			file.readFully(buffer, offset, len);
			return len;
		}
		catch (IOException e)
		{
			// The error is logged under the local path and turned into the -1 failure value.
			WMSLoggerFactory.getLogger(MediaCacheReaderLocal.class).error(mediaCacheItem.getLocalPath(), e);
			return -1;
		}
	}
}
