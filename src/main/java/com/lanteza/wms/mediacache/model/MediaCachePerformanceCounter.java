/*
 * Counts bytes read from the source in an AtomicLong, so several threads can add without a lock;
 * Server reads it before and after a preload and takes the difference.
 */
package com.lanteza.wms.mediacache.model;

import java.util.concurrent.atomic.AtomicLong;

public class MediaCachePerformanceCounter
{
	private AtomicLong readSource = new AtomicLong();

	public void incReadSource(long bytes)
	{
		readSource.addAndGet(bytes);
	}

	public long getReadSource()
	{
		return readSource.get();
	}
}
