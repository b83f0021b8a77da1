package com.lanteza.wms.mediacache.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.StandInFixture;
import com.lanteza.util.WMSProperties;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaCacheTest
{
	/**
	 * Must match the blockSize property set in makeCache, because the block counts and read-ahead
	 * offsets below are computed from it.
	 */
	private static final int BLOCK_SIZE = 16384;
	private static final int LENGTH = StandInFixture.DATA.length;

	private MediaCache mediaCache = null;

	@BeforeAll
	static void startStandIns() throws Exception
	{
		StandInFixture.start();
	}

	@BeforeEach
	void makeCache(@TempDir Path store)
	{
		WMSProperties properties = StandInFixture.settings();
		properties.setProperty("storePath", store.toString());
		properties.setProperty("blockSize", BLOCK_SIZE + "");
		// The ceiling the tracker tests rely on: a request of exactly 1000000 fits, and 600000 +
		// 400001 does not.
		properties.setProperty("readAheadMaxPending", "1000000");
		// Kept at 1 so that an item unlocked just before doWork already counts as expired there.
		properties.setProperty("maxTimeToLive", "1");
		mediaCache = new MediaCache(properties);
		mediaCache.start();
	}

	@AfterEach
	void shutdown()
	{
		mediaCache.shutdown();
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, then asserts the exact count, so an
	 * overshoot fails as well as a timeout.
	 */
	private static void waitFor(MediaCachePerformanceCounter counter, long bytes) throws Exception
	{
		for (int i=0;i<100 && counter.getReadSource() < bytes;i++)
			Thread.sleep(50);
		assertEquals(bytes, counter.getReadSource());
	}

	@Test
	void getItemSizesAPresentObjectAndRefusesAnAbsentOne()
	{
		IMediaCacheItem item = mediaCache.getItem("dir/a.bin");
		assertEquals(LENGTH, item.length());
		// Ceiling division: with 100000 bytes, as ServerTest expects for dir/a.bin, (100000 +
		// 16383) / 16384 = 7 blocks.
		assertEquals((LENGTH + BLOCK_SIZE - 1) / BLOCK_SIZE, item.getBlockCount());
		assertEquals(LENGTH, new File(item.getStoreItem().getMediaPath()).length());
		// the mask header: block size, block count, big-endian
		ByteBuffer mask = ByteBuffer.wrap(item.getStoreItem().getBlockMask());
		assertEquals(BLOCK_SIZE, mask.getLong(0));
		assertEquals(item.getBlockCount(), mask.getLong(8));

		assertNull(mediaCache.getItem("dir/missing.bin"));
	}

	@Test
	void preloadReadsEveryBlockFromTheSource() throws Exception
	{
		IMediaCacheItem item = mediaCache.getItem("dir/a.bin");
		item.preload();
		waitFor(mediaCache.getPerformanceCount(), LENGTH);
		// Both counters equal LENGTH, so no block was fetched from the source twice.
		assertEquals(LENGTH, item.getMediaCacheSource().getPerformanceCount().getReadSource());

		// each block given to the writer leaves the pending writes, written or not
		for (int i=0;i<100 && item.getPendingWriteCount() > 0;i++)
			Thread.sleep(50);
		assertEquals(0, item.getPendingWriteCount());
		// Reserving the full ceiling succeeds only if nothing is still counted as pending in the
		// tracker.
		assertTrue(mediaCache.getPendingReadAheadRequestTracker().incPendingRequestSizeIfOK(1000000));
	}

	@Test
	void readAheadTriggersPastItsPercentAndReadsTheNextBlock() throws Exception
	{
		IMediaCacheItem item = mediaCache.getItem("dir/a.bin");
		// With percent 50, the trigger point in block 1 is 16384 + 8192 = 24576; that offset
		// itself does not trigger, and one byte past it does.
		assertFalse(item.isReadAheadTrigger(BLOCK_SIZE + BLOCK_SIZE / 2, 50));
		assertTrue(item.isReadAheadTrigger(BLOCK_SIZE + BLOCK_SIZE / 2 + 1, 50));

		// the next block after block 5 is the short last one
		item.tiggerReadAhead(5 * BLOCK_SIZE);
		waitFor(mediaCache.getPerformanceCount(), LENGTH - 6 * BLOCK_SIZE);
	}

	@Test
	void pendingTrackerRefusesWhatPassesItsCeiling()
	{
		MediaCachePendingRequestTracker tracker = mediaCache.getPendingReadAheadRequestTracker();
		assertTrue(tracker.incPendingRequestSizeIfOK(600000));
		// 600000 + 400001 = 1000001 is one over the ceiling, so the request is refused.
		assertFalse(tracker.incPendingRequestSizeIfOK(400001));
		tracker.decPendingRequestSize(600000);
		// The full ceiling fits again only if the refused request added nothing to the total.
		assertTrue(tracker.incPendingRequestSizeIfOK(1000000));
	}

	@Test
	void doWorkDropsAnIdleItemAndKeepsALockedOne() throws Exception
	{
		IMediaCacheItem idle = mediaCache.getItem("dir/a.bin");
		IMediaCacheItem locked = mediaCache.getItem("dir/b.bin");
		File idleFile = new File(idle.getStoreItem().getMediaPath());
		// Lock then unlock leaves idle unlocked, while locked keeps its lock through doWork.
		idle.lock();
		idle.unlock();
		locked.lock();
		Thread.sleep(20);

		mediaCache.doWork();
		// Eviction both deletes the media file and drops the entry, so a later getItem builds a
		// new item.
		assertFalse(idleFile.exists());
		assertNotSame(idle, mediaCache.getItem("dir/a.bin"));
		assertSame(locked, mediaCache.getItem("dir/b.bin"));
	}

	@Test
	void quitStopsTheWorker() throws Exception
	{
		MediaCacheWorker worker = new MediaCacheWorker(mediaCache);
		worker.start();
		worker.quit();
		// The bounded join keeps a worker that ignores quit from hanging the test; isRunning then
		// decides the outcome.
		worker.join(5000);
		assertFalse(worker.isRunning());
	}
}
