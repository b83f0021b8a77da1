/*
 * Carries the reader that a read call pulls bytes through, as MediaCacheItemHTTP.read does.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheReadContext
{
	private IMediaCacheReader reader = null;

	public MediaCacheReadContext(IMediaCacheReader reader)
	{
		this.reader = reader;
	}

	public IMediaCacheReader getReader()
	{
		return reader;
	}
}
