/*
 * A cache item whose media sits behind the source's byte reader. exists asks the reader for the
 * object's head and records its length and modification time. read fills a fresh buffer through
 * the reader carried in the read context.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

public class MediaCacheItemHTTP extends MediaCacheItemBase
{
	@Override
	public boolean exists()
	{
		// The key is "/" followed by the media name, e.g. "/dir/a.bin" for the media name
		// dir/a.bin.
		MediaCacheHTTPByteReaderResult result = mediaCacheSource.getByteReader().head("/" + mediaName);
		// A null or non-200 answer leaves length and lastModified untouched.
		if (result == null || result.statusCode != 200)
			return false;

		setLength(result.contentLength);
		setLastModified(result.lastModified);
		return true;
	}

	@Override
	public MediaCacheReadResult read(MediaCacheReadContext readCtx, long readPos, long readLen)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		// readLen is cast to int, so it must fit in an int. The buffer is always readLen long,
		// while len holds what the reader answered, which can be fewer bytes, or -1 on failure.
		result.buffer = new byte[(int)readLen];
		result.len = readCtx.getReader().read(readPos, result.buffer, 0, (int)readLen);
		return result;
	}
}
