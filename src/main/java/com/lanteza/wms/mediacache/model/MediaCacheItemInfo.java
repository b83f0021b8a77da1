/*
 * Holds an item's state as MediaCache.doWork sees it: active, lastRelease and maxTimeToLive decide
 * whether an idle item is dropped. The other counts and flags have setters only in this class.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheItemInfo
{
	private int pendingReadAheadCount = 0;
	private int readerSize = 0;
	private long pendingWriteCount = 0;
	private boolean active = false;
	/**
	 * -1 until set, which makes doWork compute now + 1, more than any usual max time to live.
	 */
	private long lastRelease = -1;
	private boolean inStore = false;
	/**
	 * -1 until a length is set.
	 */
	private long length = -1;
	private long minTimeToLive = 0;
	/**
	 * Milliseconds, compared in doWork against now minus lastRelease.
	 */
	private long maxTimeToLive = 0;

	public void setPendingReadAheadCount(int pendingReadAheadCount)
	{
		this.pendingReadAheadCount = pendingReadAheadCount;
	}

	public void setReaderSize(int readerSize)
	{
		this.readerSize = readerSize;
	}

	public void setPendingWriteCount(long pendingWriteCount)
	{
		this.pendingWriteCount = pendingWriteCount;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public long getLastRelease()
	{
		return lastRelease;
	}

	public void setLastRelease(long lastRelease)
	{
		this.lastRelease = lastRelease;
	}

	public void setInStore(boolean inStore)
	{
		this.inStore = inStore;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}
}
