/*
 * Manages the store folder and a running total of reserved sizes. getNextStoreItem reserves space
 * and names the next media file, and releaseStoreItem gives the space back and deletes the item's
 * files. Both run under the store's lock, so the total stays consistent across threads. A
 * write-rate throttler is built only when storeWriteRate is positive.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.WMSProperties;

import java.io.File;

/**
 * The store folder: hands out store items while they fit in storeMaxSize bytes.
 */
public class MediaCacheStore
{
	private File storeFolder = null;
	private long storeMaxSize = 0;
	private long storeSize = 0;
	private long nextItemId = 0;
	private IBandwidthThrottler writeRateThrottler = null;
	private int writeRateFillFrequency = 100;

	public MediaCacheStore(WMSProperties properties)
	{
		storeFolder = new File(properties.getProperty("storePath", "store"));
		// The result of mkdirs is ignored, and an existing folder is kept as it is.
		storeFolder.mkdirs();
		// Read with Long.parseLong rather than getPropertyInt, so values past int range work, but
		// a non-number throws out of the constructor.
		storeMaxSize = Long.parseLong(properties.getProperty("storeMaxSize", "1073741824").trim());
		writeRateFillFrequency = properties.getPropertyInt("storeWriteRateFillFrequency", writeRateFillFrequency);

		// 0, absent or unparsable leaves writeRateThrottler null, so callers of
		// getWriteRateThrottler must handle null.
		int writeRate = properties.getPropertyInt("storeWriteRate", 0);
		if (writeRate > 0)
			writeRateThrottler = new BandwidthThrottlerTokenBased(writeRate, writeRateFillFrequency);
	}

	public IBandwidthThrottler getWriteRateThrottler()
	{
		return writeRateThrottler;
	}

	public int getWriteRateFillFrequency()
	{
		return writeRateFillFrequency;
	}

	public synchronized IMediaCacheStoreItem getNextStoreItem(long size)
	{
		// E.g. a max of 1000 with 600 reserved and size 500 gives 1100 > 1000, so null comes back
		// and nothing is reserved.
		if (storeSize + size > storeMaxSize)
			return null;

		storeSize += size;
		// Files are named 0.media, 1.media and so on in the store folder; within a run, ids only
		// grow.
		return new MediaCacheStoreItem(this, new File(storeFolder, (nextItemId++) + ".media").getPath(), size);
	}

	public synchronized void releaseStoreItem(IMediaCacheStoreItem storeItem)
	{
		// The cast needs a MediaCacheStoreItem. Delete results are ignored, so a file that cannot
		// be deleted stays while its size is still given back.
		storeSize -= ((MediaCacheStoreItem)storeItem).getSize();
		new File(storeItem.getMediaPath()).delete();
		new File(storeItem.getMediaPath() + ".mask").delete();
		new File(storeItem.getMediaPath() + ".properties").delete();
	}
}
