/*
 * Contract for one cached media object, covering its blocks, store files, locks and lifetime.
 * MediaCache sets the source and the min and max time to live before init. It later reads getInfo
 * in doWork to pick idle items, closes each one it drops and releases its store item. Server
 * brackets preload between lock and unlock, and polls isBlockInCache over getBlockCount to watch
 * the blocks arrive.
 */
package com.lanteza.wms.mediacache.model;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.Properties;

public interface IMediaCacheItem
{
	public String getMediaName();

	public WMSReadWriteLock getSyncLock();

	public IMediaCacheSource getMediaCacheSource();

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource);

	public void incPendingWriteCount();

	public void decPendingWriteCount();

	public long getPendingWriteCount();

	public void addPendingWrites(MediaCacheBlockPtr bp);

	public MediaCacheBlockPtr removePendingWrites(long blockId);

	public MediaCacheBlockPtr getPendingWrites(long blockId);

	public int lock();

	public int unlock();

	public int getLockCount();

	public MediaCacheItemInfo getInfo();

	public IMediaCacheStoreItem getStoreItem();

	public IMediaCacheStoreItem getStoreItem(boolean create);

	/**
	 * From MediaCache.getItem, loadStore is null; a false answer keeps the item out of the cache,
	 * so the next getItem tries again.
	 */
	public boolean init(String mediaName, IMediaCacheStoreItem loadStore);

	public boolean validate();

	public boolean validate(Properties itemProps);

	public long blockSize();

	public boolean isBlockInCache(long blockId);

	public MediaCacheBlockPtr getBlockPtr(long startPos, long readLen);

	public void preload();

	public long posToBlock(long pos);

	public boolean isReadAheadTrigger(long readPos, int percent);

	public void tiggerReadAhead(long fromPos);

	/**
	 * MediaCache.submitReadAhead runs this on its single read-ahead thread, and submitWrite runs
	 * saveBlock on its single write thread.
	 */
	public void readAhead();

	public void saveBlock(MediaCacheBlockPtr bp);

	public File getMediaFile();

	public void close();

	public long getMinTimeToLive();

	public void setMinTimeToLive(long minTimeToLive);

	public long getMaxTimeToLive();

	public void setMaxTimeToLive(long maxTimeToLive);

	public boolean exists();

	public long getBlockSize();

	public long getBlockCount();

	public String getLocalPath();

	public void setLocalPath(String localPath);

	public boolean isLocal();

	public void setLocal(boolean isLocal);

	public long length();

	public void setLength(long length);

	public long lastModified();

	public void setLastModified(long lastModified);

	public MediaCacheReadResult read(MediaCacheReadContext readCtx, long readPos, long readLen);
}
