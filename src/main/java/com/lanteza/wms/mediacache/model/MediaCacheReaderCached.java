/*
 * Reads an item's bytes straight from the source's byte reader on every call, with the key "/"
 * plus the media name; open and close do nothing.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.mediacache.impl.MediaCacheHTTPByteReaderResult;

public class MediaCacheReaderCached implements IMediaCacheReader
{
	private IMediaCacheItem mediaCacheItem = null;

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void open()
	{
	}

	public void close()
	{
	}

	public int read(long pos, byte[] buffer, int offset, int len)
	{
		MediaCacheHTTPByteReaderResult result = mediaCacheItem.getMediaCacheSource().getByteReader().read("/" + mediaCacheItem.getMediaName(), pos, len);
		// Any null or non-200 answer becomes -1, the failure value of IMediaCacheReader.
		if (result == null || result.statusCode != 200)
			return -1;

		// Copies and returns contentLength, not len, so a range running past the object's end
		// gives fewer bytes.
		System.arraycopy(result.buffer, 0, buffer, offset, (int)result.contentLength);
		return (int)result.contentLength;
	}
}
