/*
 * Command-line entry that loads settings from a file and starts a MediaCache. For each named media
 * it preloads the item and waits until all blocks are cached or progress stalls. It then prints
 * the length, the blocks cached and the bytes read from the source. Server also offers a
 * process-wide instance with a random id made when the class loads.
 */
package com.lanteza.wms.server;

import com.lanteza.util.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCachePerformanceCounter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.UUID;

public class Server
{
	/**
	 * Created eagerly when the class loads, so getInstance always returns the same object.
	 */
	private static final Server instance = new Server();

	/**
	 * A new random UUID each time the JVM starts.
	 */
	private final String serverGUID = UUID.randomUUID().toString();

	public static Server getInstance()
	{
		return instance;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	private static long blocksInCache(IMediaCacheItem item)
	{
		long count = 0;
		// Asks about every block id in turn, so each call costs getBlockCount checks, and the wait
		// loop runs it every 100 ms.
		for (long blockId=0;blockId<item.getBlockCount();blockId++)
		{
			if (item.isBlockInCache(blockId))
				count++;
		}
		return count;
	}

	// args: the settings file, then media names; preloads each and prints what it holds
	public static void main(String[] args) throws Exception
	{
		WMSProperties properties = new WMSProperties();
		// args[0] must name a readable properties file, or startup throws.
		try (InputStream in = new FileInputStream(args[0]))
		{
			properties.load(in);
		}

		MediaCache mediaCache = new MediaCache(properties);
		mediaCache.start();

		for (int i=1;i<args.length;i++)
		{
			String mediaName = args[i];
			IMediaCacheItem item = mediaCache.getItem(mediaName);
			// getItem answers null when the item's init fails.
			if (item == null)
			{
				System.out.println(mediaName + ": not available");
				continue;
			}

			MediaCachePerformanceCounter counter = item.getMediaCacheSource().getPerformanceCount();
			long readBefore = counter.getReadSource();
			// -1 differs from any sum of a byte count and a block count, so the first poll always
			// counts as progress.
			long progress = -1;
			long lastProgress = System.currentTimeMillis();

			item.lock();
			item.preload();
			// wait until every block is in the cache or 2 seconds pass with no progress
			while (blocksInCache(item) < item.getBlockCount() && (System.currentTimeMillis() - lastProgress) < 2000)
			{
				Thread.sleep(100);
				// Bytes read and blocks cached are added together, so either kind of advance
				// resets the 2-second stall timer; e.g. 65536 bytes read and 1 block cached give
				// 65537.
				long now = counter.getReadSource() + blocksInCache(item);
				if (now != progress)
				{
					progress = now;
					lastProgress = System.currentTimeMillis();
				}
			}
			item.unlock();

			// The counter belongs to the source that all items share, so the difference counts
			// every source read in that window, not only this item's.
			System.out.println(mediaName + ": length " + item.length() + ", blocks in cache " + blocksInCache(item) + " of " + item.getBlockCount()
				+ ", bytes read from source " + (counter.getReadSource() - readBefore));
		}

		// Stops the worker and the executors and closes the source's byte reader.
		mediaCache.shutdown();
	}
}
