/*
 * Owns the item map, the store of cached files, the source that items read from, and two
 * single-thread executors, one for read-ahead and one for block saves. The constructor reads the
 * settings and builds the store and the source. start creates the executors and the worker, and
 * shutdown stops them. getItem makes and keeps one item per media name. doWork shares getItem's
 * lock; it drops items that have sat idle past their max time to live and frees their store space.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.WMSProperties;
import com.lanteza.wms.mediacache.impl.MediaCacheItemHTTP;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class MediaCache
{
	/**
	 * Static, so one count spans every MediaCache in the JVM; AtomicLong lets threads change it
	 * without the cache's lock.
	 */
	public static final AtomicLong openFileCount = new AtomicLong();

	private WMSProperties properties = null;
	/**
	 * Handed to the worker through getGCFrequency.
	 */
	private int gcFrequency = 750;
	private boolean debugLog = false;
	private MediaCacheStore store = null;
	private MediaCacheSource source = null;
	private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null;
	private MediaCachePerformanceCounter performanceCount = new MediaCachePerformanceCounter();
	private Map<String, IMediaCacheItem> items = new HashMap<String, IMediaCacheItem>();
	private ExecutorService readAheadExecutor = null;
	private ExecutorService writeExecutor = null;
	private MediaCacheWorker worker = null;

	public MediaCache(WMSProperties properties)
	{
		this.properties = properties;
		gcFrequency = properties.getPropertyInt("gcFrequency", gcFrequency);
		debugLog = properties.getPropertyBoolean("debugLog", debugLog);
		// The tracker's ceiling on the summed lengths of pending read-ahead requests, 8388608
		// unless readAheadMaxPending says otherwise.
		pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(properties.getPropertyInt("readAheadMaxPending", 8388608));
		store = new MediaCacheStore(properties);
		// The source builds and inits its byte reader here, so the reader's settings must already
		// be in properties.
		source = new MediaCacheSource(this, properties);
	}

	// after shutdown, what is submitted is dropped
	private static ExecutorService newExecutor()
	{
		// One thread over an unbounded queue runs tasks one at a time, in the order submitted.
		// Because the queue never fills, the discard policy acts only once the executor is shut
		// down.
		return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
	}

	/**
	 * Must run before submitReadAhead, submitWrite or shutdown, which use these fields and would
	 * otherwise meet null.
	 */
	public void start()
	{
		readAheadExecutor = newExecutor();
		writeExecutor = newExecutor();
		worker = new MediaCacheWorker(this);
		worker.start();
	}

	public void shutdown()
	{
		worker.quit();
		// shutdown lets tasks already queued run, but does not wait for them.
		readAheadExecutor.shutdown();
		writeExecutor.shutdown();
		source.close();
	}

	/**
	 * Shares doWork's lock, so an item cannot be created and evicted at the same time, and each
	 * media name maps to one MediaCacheItemHTTP.
	 */
	public synchronized IMediaCacheItem getItem(String mediaName)
	{
		IMediaCacheItem item = items.get(mediaName);
		if (item == null)
		{
			item = new MediaCacheItemHTTP();
			item.setMediaCacheSource(source);
			// The item's own default stands when the setting is absent; both values pass through
			// an int, so they must fit in one.
			item.setMinTimeToLive(properties.getPropertyInt("minTimeToLive", (int)item.getMinTimeToLive()));
			item.setMaxTimeToLive(properties.getPropertyInt("maxTimeToLive", (int)item.getMaxTimeToLive()));
			// A failed init is not kept, so a later call for the same name tries again.
			if (!item.init(mediaName, null))
				return null;
			items.put(mediaName, item);
		}
		return item;
	}

	// drops each idle item whose last release is older than its max time to live
	public synchronized void doWork()
	{
		long now = System.currentTimeMillis();
		Iterator<IMediaCacheItem> iter = items.values().iterator();
		while (iter.hasNext())
		{
			IMediaCacheItem item = iter.next();
			MediaCacheItemInfo info = item.getInfo();
			// E.g. maxTimeToLive 60000, lastRelease 10000 and now 75000 give 65000 > 60000, so an
			// inactive item goes; a lastRelease still at its -1 default counts as long expired.
			if (info.isActive() || (now - info.getLastRelease()) <= info.getMaxTimeToLive())
				continue;

			// Removing through the iterator lets the loop go on over the HashMap without a
			// ConcurrentModificationException.
			iter.remove();
			item.close();
			// The store gives back the item's size and deletes its media, mask and properties
			// files.
			if (item.getStoreItem() != null)
				store.releaseStoreItem(item.getStoreItem());
		}
	}

	public IMediaCacheStoreItem getNextStoreItem(long size)
	{
		// Not synchronized here, because the store's own method holds the store's lock.
		return store.getNextStoreItem(size);
	}

	public void submitReadAhead(IMediaCacheItem item)
	{
		// readAhead runs later on the read-ahead thread, not on the caller's thread.
		readAheadExecutor.execute(item::readAhead);
	}

	public void submitWrite(IMediaCacheItem item, MediaCacheBlockPtr bp)
	{
		// The lambda holds item and bp until the write thread runs saveBlock.
		writeExecutor.execute(() -> item.saveBlock(bp));
	}

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker()
	{
		return pendingReadAheadRequestTracker;
	}

	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCount;
	}
}
