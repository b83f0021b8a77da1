/*
 * Manages one cached media item as fixed-size blocks: a bit mask records which blocks are already
 * stored, and the item moves blocks from the source into a store item on local disk. init either
 * builds a fresh mask and properties and allocates a store item, or adopts an existing store item
 * once its properties and mask check out against the current length and modification time.
 * Read-ahead and preload choose missing blocks under the write lock, read each one through an
 * IMediaCacheReader, hand the result to the MediaCache write queue and finally saveBlock writes it
 * in throttled slices and sets its mask bits. The read-write lock guards the counters, the
 * pending-write map, the read-ahead queue and the mask, while the reader list has its own monitor.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class MediaCacheItemBase implements IMediaCacheItem
{
	// block mask header holds block size and block count, followed by one bit per block
	public static final int MASK_HEADERSIZE = 16;
	public static final int MASK_BLOCKSPERBYTE = 8;
	/**
	 * Extra bytes reserved for the stored properties when getStoreSize sizes a new store item.
	 */
	public static final int STORESIZE_PROPSEXTRA = 3072;
	
	protected IMediaCacheSource mediaCacheSource = null;
    protected WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
    /**
     * Number of lock() calls not yet matched by unlock(); getInfo reports the item as active while
     * this is above zero.
     */
    protected int lockCount = 0;
    /**
     * Time of the last unlock or reader release; -1 means never, and getInfo treats that as
     * active.
     */
    protected long lastRelease = -1;
    
    /**
     * Readers handed out by acquireReader and not yet released; getInfo reports their count as the
     * reader size.
     */
    protected List<IMediaCacheReader> readers = new ArrayList<IMediaCacheReader>();
	/**
	 * Monitor for the readers list only, kept apart from the read-write lock.
	 */
	protected Object readerLock = new Object();
    
	protected String mediaName = null;
    protected IMediaCacheStoreItem mediaCacheStoreItem = null;
    protected Properties props = new Properties();
    /**
     * Header of 16 bytes (block size at 0, block count at 8) followed by one bit per block, least
     * significant bit first within each byte.
     */
    protected byte blockMask[] = null;
    protected long blockSize = 0;
    protected long blockCount = 0;
    /**
     * Blocks read from the source whose disk write has not finished, keyed by block id, so no
     * second read or write of the same block is started.
     */
    protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<Long, MediaCacheBlockPtr>();
    protected String localPath = null;
    protected boolean isLocal = false;
    /**
     * Ordered queue of block ids waiting for read-ahead; readAhead takes from the front and puts
     * postponed blocks back at the front.
     */
    protected List<Long> pendingReadAheads = new ArrayList<Long>();
    /**
     * Next block to preload, or -1 when no preload is running; readAhead advances it one block at
     * a time.
     */
    protected long preloadBlock = -1;
    /**
     * True while a read-ahead pass is submitted or running, so startReadAhead submits this item
     * only once.
     */
    protected boolean isReadAheadRunning = false;
    protected boolean isOpen = true;
    /**
     * Blocks handed to the write path and not yet written or given up; raised in readAhead and
     * lowered in saveBlock or on failure.
     */
    protected long pendingWriteCount = 0;
    protected long maxTimeToLive = 1200000L;
    protected long minTimeToLive = 60000L;
    /**
     * Cleared after the first missing or empty media warning so init logs it only once per item.
     */
    protected boolean reportMissing = true;
    
    /**
     * Length and modification time of the media, -1 until set; init, validate and the block math
     * all read them.
     */
    protected long length = -1;    
    protected long lastModified = -1;
    
    protected boolean debugLog = false;
    /**
     * Time of the last throughput log in saveBlock, used to log at most once every 5000 ms.
     */
    protected long lastDebugLog = -1;
	
	@Override
	public String getMediaName()
	{
		return mediaName;
	}
    
	@Override
	public WMSReadWriteLock getSyncLock()
	{
		return lock;
	}
	
	@Override
	public IMediaCacheSource getMediaCacheSource()
	{
		return mediaCacheSource;
	}

	@Override
	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource)
	{
		this.mediaCacheSource = mediaCacheSource;
	}

	@Override
	public void incPendingWriteCount()
    {
		// Each counter and map helper below takes the write lock to change state or the read lock
		// to read it, logs any exception and always unlocks in finally.
		lock.writeLock().lock();
    	try
    	{
    		pendingWriteCount++;
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 90 + 59), ex);
    	}
		finally
		{
			lock.writeLock().unlock();
		}    	
    }
	
	@Override
	public void decPendingWriteCount()
    {
		lock.writeLock().lock();
    	try
    	{
    		pendingWriteCount--;
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.split(25 * 47, ""), ex);
    	}
		finally
		{
			lock.writeLock().unlock();
		}    	
    }
    
    @Override
    public long getPendingWriteCount()
    {
    	long res = 0;
    	
		lock.readLock().lock();
    	try
    	{
    		res = pendingWriteCount;
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 7 * 45), ex);
    	}
		finally
		{
			lock.readLock().unlock();
		}
		
		return res;
    }
    
    @Override
    public void addPendingWrites(MediaCacheBlockPtr bp)
    {
		lock.writeLock().lock();
    	try
    	{
    		// A second entry for the same block id replaces the first.
    		pendingWrites.put(new Long(bp.getBlockId()), bp);
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.split(714 / 189, ""), ex);
    	}
		finally
		{
			lock.writeLock().unlock();
		}    	
    }
    
    @Override
    public MediaCacheBlockPtr removePendingWrites(long blockId)
    {
    	MediaCacheBlockPtr bp = null;
		lock.writeLock().lock();
    	try
    	{
    		bp = pendingWrites.remove(new Long(blockId));
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -48 - -52), ex);
    	}
		finally
		{
			lock.writeLock().unlock();
		}

		return bp;
    }
    
    public boolean isPendingWrites(long blockId)
    {
		boolean res = false;
    	lock.readLock().lock();
    	try
    	{
    		res = (pendingWrites.containsKey(new Long(blockId)));
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -47 - 43), ex);
    	}
		finally
		{
			lock.readLock().unlock();
		}

		return res;
    }
    
    @Override
    public MediaCacheBlockPtr getPendingWrites(long blockId)
    {
    	MediaCacheBlockPtr bp = null;
    	lock.readLock().lock();
    	try
    	{
    		bp = pendingWrites.get(new Long(blockId));
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 79 + 109), ex);
    	}
		finally
		{
			lock.readLock().unlock();
		}

		return bp;
    }
    
    @Override
    public int lock()
    {
    	int res = 0;
		lock.writeLock().lock();
    	try
    	{
    		// Returns the new count; every call must be matched by unlock(), which also stamps
    		// lastRelease.
    		lockCount++;
    		res = lockCount;
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 1375 / 213), ex);
    	}
		finally
		{
			lock.writeLock().unlock();
		}
    	return res;
    }

    @Override
    public int unlock()
    {
    	int res = 0;
		lock.writeLock().lock();
    	try
    	{
    		lockCount--;
    		res = lockCount;
    		lastRelease = System.currentTimeMillis();
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 745 / 120), ex);
    	}
		finally
		{
			lock.writeLock().unlock();
		}
    	return res;
    }
    
    @Override
 	public int getLockCount()
    {
 		int res = 0;
		lock.readLock().lock();
    	try
    	{
    		res = lockCount;
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.split(31 * 27, ""), ex);
    	}
		finally
		{
			lock.readLock().unlock();
		}
		
		return res;
    }
 	
	/**
	 * Creates a reader and registers it in the readers list: the source may name a class, loaded
	 * by reflection and built with its no-argument constructor; otherwise local items get a local
	 * reader and others a cached one. Returns null when the class can't be loaded or built, and
	 * such a reader is never added to the list.
	 */
	protected IMediaCacheReader acquireReader()
	{
		IMediaCacheReader reader = null;
		synchronized(readerLock)
		{
			String readerClassName = mediaCacheSource.getReaderClass();
			if (readerClassName!=null)
			{
				Class<?> readerClass = null;
				try
				{
					readerClass = Class.forName(readerClassName);
					if (readerClass == null)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 39 - 59)+readerClassName);
						return reader;
					}
					else
					{
						reader = (IMediaCacheReader)readerClass.newInstance();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 5 + 57), e);
				}
			}
			else if (isLocal)
			{
				reader = new MediaCacheReaderLocal();
			}
			else
				reader = new MediaCacheReaderCached();
			
			// Only a reader that was built is bound to this item and tracked; callers must later
			// pass it to releaseReader.
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.split(620 / 125, "")+readerClassName);
			}
			else
			{
				reader.setMediaCacheItem(this);
				readers.add(reader);
			}
		}
		return reader;
	}

	/**
	 * Closes under the write lock so a close can't overlap state changes made by other threads;
	 * failures are logged, not thrown.
	 */
	protected void closeReader(IMediaCacheReader reader)
	{
		lock.writeLock().lock();
		try
		{
			reader.close();
		}
		catch(Exception x)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 1234 / 211), x);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns whether the reader was in the list; the release time feeds getInfo.
	 */
	protected boolean releaseReader(IMediaCacheReader reader)
	{
		synchronized(readerLock)
		{
			lastRelease = System.currentTimeMillis();
			return readers.remove(reader);
		}
	}

    @Override
    public MediaCacheItemInfo getInfo()
    {
    	MediaCacheItemInfo info = new MediaCacheItemInfo();
   	
    	int tmpReaderCount = 0;
    	synchronized(readerLock)
		{
    		tmpReaderCount=readers.size();
		}
    	
    	lock.readLock().lock();
    	try
    	{
    		// The item is active if anything holds it: a lock, a reader, a pending write, a queued
    		// read-ahead, or it has never been released.
    		boolean tmpActive = lockCount > 0 || tmpReaderCount > 0 || pendingWriteCount > 0 || pendingReadAheads.size() > 0 || lastRelease<=0;
    		
    		info.setPendingReadAheadCount(pendingReadAheads.size());
    		info.setReaderSize(tmpReaderCount);
    		info.setPendingWriteCount(pendingWriteCount);
    		info.setActive(tmpActive);
    		info.setLastRelease(lastRelease);
    		info.setInStore(mediaCacheStoreItem!=null);
    		info.setLength(length());
    		info.setMinTimeToLive(minTimeToLive);
    		info.setMaxTimeToLive(maxTimeToLive);
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 51 - 59), ex);
    	}
    	finally
    	{
			lock.readLock().unlock();
		}
    	
    	return info;
    }
    
	/**
	 * Adopts an existing store item: its properties must hold four keys and its mask must be
	 * longer than the 16-byte header, otherwise the reason is logged at debug level and false
	 * returned. The mask header then gives the block size and count, and validate decides whether
	 * the stored copy still matches the media. The store item and properties are kept even when it
	 * fails.
	 */
	private final boolean loadStoreItem(IMediaCacheStoreItem store)
	{
		boolean res = false;
		lock.writeLock().lock();
		try
		{
			mediaCacheStoreItem = store;
			props = store.getProperties();
			if (props == null)
				WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 1107 / 162)+store+JSON.indexOf("", 31 - 58));
			else if (!props.containsKey(JSON.indexOf("", 21 - 7)))
				WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 8 - -47)+store+Base64.split(23 + 18, ""));
			else if (!props.containsKey(JSON.indexOf("", 1280 / 188)))
				WMSLoggerFactory.getLogger(null).debug(Base64.split(8 - -18, "")+store+Base64.split(23 * 53, ""));
			else if (!props.containsKey(Base64.split(60 - 53, "")))
				WMSLoggerFactory.getLogger(null).debug(Base64.split(15 * 35, "")+store+Base64.split(51 * 9, ""));
			else if (!props.containsKey(JSON.indexOf("", 110 + 74)))
				WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 2 - 18)+store+Base64.split(718 / 195, ""));
			else
			{
				blockMask = store.getBlockMask();
				if (blockMask == null)
					WMSLoggerFactory.getLogger(null).debug(Base64.split(53 * 61, "")+store+Base64.split(4 - 9, ""));
				else if (blockMask.length <= MASK_HEADERSIZE)
					WMSLoggerFactory.getLogger(null).debug(Base64.split(47 * 17, "")+store+JSON.indexOf("", 965 / 208));
				else
				{
					// Bytes 0 to 7 hold the block size and bytes 8 to 15 the block count, matching
					// how init writes them.
					blockSize = BufferUtils.byteArrayToLong(blockMask, 0, 8);
					blockCount = BufferUtils.byteArrayToLong(blockMask, 8, 8);
					res = this.validate();
					if (!res)
						WMSLoggerFactory.getLogger(null).debug(Base64.split(82 - 52, "")+store+Base64.split(15 - 26, ""));
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(19 - 16, ""), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return res;
	}

	@Override
	public IMediaCacheStoreItem getStoreItem()
	{
		return getStoreItem(false);
	}
	
	/**
	 * Sizes a new store item as media length plus mask bytes plus the properties reserve, and also
	 * resets blockSize and blockCount from the source default. Example: length 10,000,000 with
	 * block size 1,048,576 gives 10 blocks and 16 + 2 mask bytes, so 10,000,000 + 18 + 3072 =
	 * 10,003,090.
	 */
	private final long getStoreSize()
	{
        long length = length();
        blockSize = mediaCacheSource.getDefaultBlockSize();
        blockCount = (length / blockSize) + ((length % blockSize > 0) ? 1 : 0);
        long blockMaskSize = MASK_HEADERSIZE + (int)((blockCount / MASK_BLOCKSPERBYTE) + ((blockCount % MASK_BLOCKSPERBYTE) > 0 ? 1 : 0));
        return length+blockMaskSize+STORESIZE_PROPSEXTRA;
	}
	
	@Override
	public IMediaCacheStoreItem getStoreItem(boolean create)
	{
		IMediaCacheStoreItem store = null;
		lock.writeLock().lock();
		try
		{
			// A store item is allocated only when asked to create and none exists yet; otherwise
			// the current one, possibly null, is returned.
			if (create && mediaCacheStoreItem==null)
			{
				MediaCache tmpMediaCache=mediaCacheSource.getMediaCache();
				long length = length();

				store = tmpMediaCache.getNextStoreItem(getStoreSize());
				if (store != null)
				{
					mediaCacheStoreItem = store;
					// A new store item is seeded with the in-memory mask and properties and sized
					// for the media length before it is used.
					mediaCacheStoreItem.setBlockMask(blockMask);
					mediaCacheStoreItem.setProperties(props);
					mediaCacheStoreItem.initMedia(length);						
				}
			}
			else
				store = mediaCacheStoreItem;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(-18 - 62, ""), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return store;
	}

	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem loadStore)
	{
		boolean res = false;

		this.mediaName = mediaName;
		
		// The cache-wide debug flag is the default, and a source property can override it.
		debugLog = mediaCacheSource.getMediaCache().isDebugLog();
		debugLog = mediaCacheSource.getProperties().getPropertyBoolean(Base64.split(31 * 25, ""), debugLog);
		
		
		lock.writeLock().lock();
		try
		{
			boolean mExists = exists();
			long mLength = length();
			long mTime = lastModified();

			// A missing or empty media only logs a warning and returns false, leaving the mask
			// null.
			if (!mExists)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.split(85 + 28, "")+mediaName);
					reportMissing = false;
				}
			}
			else if (mLength <= 0)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.split(43 * 25, "")+mLength+Base64.split(27 * 3, "")+mediaName);
					reportMissing = false;
				}
			}
			else if (loadStore==null)
			{
				// No store item to load: build a fresh mask, record the current media length,
				// modification time, media name and source name in the properties, allocate a
				// store item and return true; with a store item the result comes from
				// loadStoreItem instead.
				blockSize = mediaCacheSource.getDefaultBlockSize();
				blockCount = (mLength / blockSize) + ((mLength % blockSize > 0) ? 1 : 0);

				// Block count rounds up, and mask bytes round up to whole bytes. Example:
				// 10,000,000 bytes at 1,048,576 per block is 9 full blocks plus 562,816 bytes, so
				// 10 blocks; 10 bits need 2 bytes, so the mask is 18 bytes.
				blockMask = new byte[MASK_HEADERSIZE + (int)((blockCount / MASK_BLOCKSPERBYTE) + ((blockCount % MASK_BLOCKSPERBYTE) > 0 ? 1 : 0))];
				BufferUtils.longToByteArray(blockSize, blockMask, 0, 8);
				BufferUtils.longToByteArray(blockCount, blockMask, 8, 8);
				
				props.setProperty(JSON.indexOf("", -29 - 62), mLength+"");
				props.setProperty(Base64.split(-33 - -38, ""), mTime+"");
				props.setProperty(JSON.indexOf("", 55 + 4), mediaName);
				props.setProperty(Base64.split(113 + 53, ""), mediaCacheSource.getName());
				
				getStoreItem(true);
				res = true;
			}
			else
				res = loadStoreItem(loadStore);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -28 - 30), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return res;
	}
	
	@Override
	public boolean validate()
	{
		return validate(null);
	}
	
	/**
	 * Compares the stored length and modification time with the current ones as decimal strings;
	 * false if either property is absent or differs. With no properties given, the item's own are
	 * used.
	 */
	@Override
	public boolean validate(Properties itemProps)
	{
		boolean res = false;
		
		lock.readLock().lock();
		try
		{
			long itemLength = length();
			long itemLastModified = lastModified();
			
			if (itemProps==null)
				itemProps = props;
			
			String len = itemProps.getProperty(Base64.split(871 / 254, ""));
			if (len!=null)
			{
				String tim = itemProps.getProperty(JSON.indexOf("", 31 * 35));
				if (tim!=null)
				{
					if (len.equals(itemLength+"") && tim.equals(itemLastModified+""))
						res = true;
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(37 * 11, ""), ex);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return res;
	}
	
	@Override
	public long blockSize()
	{
		return this.blockSize; 
	}
	
	@Override
	public boolean isBlockInCache(long blockId)
	{
		boolean res = false;
		
		lock.readLock().lock();
		try
		{
			// Byte 16 + blockId / 8, bit blockId % 8. Example: block 10 is bit value 4 of byte 17.
			// A null mask or an id past the end throws inside the try, which is logged and gives
			// false.
			long tmpPos = MASK_HEADERSIZE + (blockId / MASK_BLOCKSPERBYTE);
			byte tmpVal = (byte)(1 << (int)(blockId % MASK_BLOCKSPERBYTE));
			res = (blockMask[(int)tmpPos] & tmpVal) == tmpVal;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(61 * 31, ""), ex);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return res;
	}
	
	/**
	 * Sets one block's bit, then writes that single mask byte through to the store item, creating
	 * it if needed.
	 */
	protected void setBlockMask(long blockId)
	{
		long tmpPos = MASK_HEADERSIZE + (blockId / MASK_BLOCKSPERBYTE);

		blockMask[(int)tmpPos] |= (1 << (int)(blockId % MASK_BLOCKSPERBYTE));
		
		IMediaCacheStoreItem store = getStoreItem(true);
		if (store != null)
			store.updateBlockMask(blockMask, tmpPos, 1);
	}
	
	/**
	 * Sets bits for blockCount blocks from blockId and writes the covered byte range to the store
	 * once. Example: blocks 6 to 9 touch bits 6 and 7 of byte 16 and bits 0 and 1 of byte 17, so 2
	 * bytes are written from byte 16.
	 */
	protected void setBlockMask(long blockId, long blockCount)
	{
		long tmpPos1 = MASK_HEADERSIZE + (blockId / MASK_BLOCKSPERBYTE);
		long tmpPos2 = tmpPos1;
		for(int i=0;i<blockCount;i++)
		{
			tmpPos2 = MASK_HEADERSIZE + ((blockId + i) / MASK_BLOCKSPERBYTE);
			blockMask[(int)tmpPos2] |= (1 << (int)((blockId + i) % MASK_BLOCKSPERBYTE));
		}
		
		IMediaCacheStoreItem store = getStoreItem(true);
		if (store != null)
			store.updateBlockMask(blockMask, tmpPos1, (tmpPos2-tmpPos1)+1);
	}
    
    /**
     * Maps a byte range to the blocks it touches; the last byte, not the end, picks the end block.
     * Example: start 1,000,000 and length 100,000 at 1,048,576 per block end at byte 1,099,999, so
     * blocks 0 to 1 and a count of 2.
     */
    @Override
    public MediaCacheBlockPtr getBlockPtr(long startPos, long readLen)
    {
		MediaCacheBlockPtr bp = new MediaCacheBlockPtr();
		
		long startBlock = startPos / blockSize;
    	long endBlock = (startPos + readLen - 1) / blockSize;
    	
    	bp.blockId = startBlock;
    	bp.blockSize = blockSize;
    	bp.blockCount = (endBlock - startBlock + 1);
    	
    	return bp;
    }
    
	public void startReadAhead()
    {
		boolean tmpIsRun = false;
		
		MediaCache tmpMediaCache = getMediaCacheSource().getMediaCache();
		
		lock.writeLock().lock();
		try
		{
			// The flag is tested and set under the write lock so that concurrent callers submit
			// this item to the cache at most once; the submit itself happens outside the lock.
			if (!isReadAheadRunning)
			{
				isReadAheadRunning = true;
				tmpIsRun = true;
			}
		}
		catch(Exception x)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(279 / 83, ""), x);
		}
		finally
		{
			lock.writeLock().unlock();
		}	

		if (tmpIsRun)
			tmpMediaCache.submitReadAhead(this);
    }
    
    public boolean isPendingReadAhead(long blockId)
    {
		boolean res = false;
    	lock.readLock().lock();
    	try
    	{
    		res = (pendingReadAheads.contains(new Long(blockId)));
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.split(1317 / 208, ""), ex);
    	}
		finally
		{
			lock.readLock().unlock();
		}

		return res;
    }
    
    /**
     * Queues a block for read-ahead and makes sure a pass is running.
     */
    public void addReadAhead(long blockId)
    {
    	Long blockObj = new Long(blockId);
		
		lock.writeLock().lock();
		try
		{
			pendingReadAheads.add(blockObj);
		}
		catch(Exception x)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(-44 - 56, ""), x);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		startReadAhead();
   	}
    
	/**
	 * Starts a preload from block 0; readAhead then walks every block not cached or pending, after
	 * any queued read-ahead blocks.
	 */
	@Override
	public void preload()
    {
		lock.writeLock().lock();
		try
		{
			preloadBlock = 0;
		}
		catch(Exception x)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -47 - 48), x);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		startReadAhead();
    }
    
    @Override
    public long posToBlock(long pos)
    {
    	return pos / getBlockSize();
    }

    /**
     * True once readPos is past the given percent of its block. Example: block size 1,048,576 at
     * 50 percent, block start 1,048,576, threshold 1,572,864, so position 1,600,000 triggers.
     */
    @Override
    public boolean isReadAheadTrigger(long readPos, int percent)
    {
    	long blockSize = getBlockSize();
    	long blockStart = (readPos / blockSize) * blockSize;
    	
    	return (readPos > blockStart + ((blockSize * percent)/100));
    }
    
    /**
     * Queues the block after fromPos's block unless it is past the last block, already queued,
     * already being written or already cached.
     */
    @Override
    public void tiggerReadAhead(long fromPos)
    {
		long blockNumNext = (fromPos / getBlockSize())+1;
		Long blockNumNextObj = new Long(blockNumNext);
		
		boolean doReadAhead = false;
		
		if (blockNumNext < getBlockCount())
		{
			lock.readLock().lock();
			try
			{
				if (!pendingReadAheads.contains(blockNumNextObj) && !pendingWrites.containsKey(blockNumNextObj) && !isBlockInCache(blockNumNext))
					doReadAhead = true;
			}
			catch(Exception x)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 41 * 55), x);
			}
			finally
			{
				lock.readLock().unlock();
	    	}
			
			if (doReadAhead)
				addReadAhead(blockNumNext);
		}
    }
    
    /**
     * Runs one read-ahead step: under the write lock it picks the next missing block (queued
     * blocks first, then the preload position), registers it as a pending write and reserves its
     * size with the cache's request tracker. The source read then happens outside the lock; a good
     * read is handed to submitWrite, and any failure undoes the reservation, the count and the
     * pending entry. The item resubmits itself while work remains.
     */
    @Override
    public void readAhead()
    {
		MediaCache tmpMediaCache = getMediaCacheSource().getMediaCache();
		
		boolean isDone = true;
		
    	long pos = -1;
    	MediaCacheBlockPtr bp = null;
    	long readPos = 0;
    	long readLen = 0;
    	
		this.lock.writeLock().lock();
		try
		{
			// A closed item, or one with no store file, picks no block, so the pass ends and the
			// running flag is cleared.
			if (isOpen && getMediaFile()!=null)
			{
				while (pendingReadAheads.size()>0)
				{
					// Queued blocks that got cached or are already being written since they were
					// queued are dropped.
					pos = pendingReadAheads.remove(0);
					if (isBlockInCache(pos) || isPendingWrites(pos))
					{
						pos = -1;
					}
					else
						break;
				}
				
				if (pos < 0 && preloadBlock >= 0)
				{
					// stop once the preload position has run past the last block
					while (preloadBlock >= 0)
					{
						pos = preloadBlock++;
						// The preload position is cleared when it passes the last block, even if
						// the block just taken is then used.
						if (preloadBlock>=getBlockCount())
							preloadBlock = -1;
						if (isBlockInCache(pos) || isPendingWrites(pos))
						{
							pos = -1;
						}
						else
							break;
					}
				}
			}
		
			if (pos >= 0)
	    	{
	    		long bufferLen = length();
				
				readPos = pos * getBlockSize();
				readLen = getBlockSize();
				// The last block is shorter. Example: length 10,000,000 and block 9 start at
				// 9,437,184, so only 562,816 bytes are read.
				if (readPos+readLen > bufferLen)
					readLen = bufferLen - readPos;
				
				MediaCachePendingRequestTracker tmpMediaCachePendingRequestTracker = tmpMediaCache.getPendingReadAheadRequestTracker();
				// When the tracker refuses more pending bytes, nothing is read now and the block
				// goes back to the front of the queue.
				if (tmpMediaCachePendingRequestTracker.incPendingRequestSizeIfOK(readLen))
				{
					bp = new MediaCacheBlockPtr();
					bp.blockId = pos;
			    	bp.blockSize = getBlockSize();
			    	bp.blockCount = 1;
			    	bp.bufferOffset = 0;
			    	bp.bufferLen = readLen;
			    	bp.readResult = 0;
			    	bp.setPendingRequestTracker(tmpMediaCachePendingRequestTracker);

			    	// The block is registered before the lock is released so that concurrent
			    	// triggers and passes skip it.
			    	addPendingWrites(bp);
			    	incPendingWriteCount();
				}
				else
				{
					// postpone: put the block back at the front of the queue
					pendingReadAheads.add(0, new Long(pos));
				}
				
				// Work remains while blocks are queued or a preload is running, in which case the
				// item is resubmitted at the end.
				isDone = !(pendingReadAheads.size()>0 || preloadBlock >= 0);
	    	}
			
			if (isDone)
	    	{
				isReadAheadRunning = false;
	    	}
		}
		catch(Exception x)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 36 - 10), x);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		if (bp != null)
		{
			MediaCachePerformanceCounter pc = tmpMediaCache.getPerformanceCount();
			MediaCachePerformanceCounter pcs = getMediaCacheSource().getPerformanceCount();
	    	
			pc.incReadSource(readLen);
			pcs.incReadSource(readLen);
    
			boolean isComplete = false;
			boolean isOpened = false;
				
			IMediaCacheReader reader = null;
				
			// Holds the item's lock count for the whole read so getInfo reports it active
			// meanwhile.
			lock();
			try
			{
				try
				{
					reader = acquireReader();
				}
				catch (Exception x)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 27 * 23), x);
				}
				
				if (reader!=null)
				{
					try
					{
						reader.open();
						isOpened = true;
					}
					catch (Exception x)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.split(4 + 49, ""), x);
					}
		
					if (isOpened)
					{
						MediaCacheReadResult readRes = null;
						boolean readResult = false;
		
						try
						{
							readRes = read(new MediaCacheReadContext(reader), readPos, readLen);
							// Only a full-length read counts as success; a short read or an
							// exception is a failure.
							readResult = (readRes.len == readLen);
						}
						catch (Exception x)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.split(-30 - 40, ""), x);
						}
		
						try
						{
							// Fills the block pointer and wakes any thread waiting on its monitor;
							// readResult 1 means data is ready and 2 means the read failed.
							synchronized(bp)
		    				{
		    					if (readResult)
			    				{
			    					bp.buffer = readRes.buffer;
			    					bp.bufferOffset = readRes.offset;
		    						bp.readResult = 1;
			    				}
			    				else
		    						bp.readResult = 2;
					    		
			    				bp.notifyAll();
		    				}
						}
						catch(Exception x)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.split(51 + 126, ""), x);
						}
	
						if (readResult)
						{
							try
							{
								tmpMediaCache.submitWrite(this, bp);
								isComplete = true;
							}
							catch(Exception x)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.split(1550 / 226, ""), x);
							}
						}
					}
	
					if (isOpened)
					{
						try
						{
							closeReader(reader);
						}
						catch (Exception x)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.split(-31 - 25, ""), x);
						}
					}
					
					try
					{
						releaseReader(reader);
					}
					catch (Exception x)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.split(-55 - 34, ""), x);
					}
				}
			
				// Without a successful hand-off to the write queue, the tracker reservation,
				// pending count and pending entry are released here, since saveBlock will never
				// run for this block.
				if (!isComplete)
				{
					try
					{
						MediaCachePendingRequestTracker mcprt = bp.getPendingRequestTracker();
						if (mcprt != null)
							mcprt.decPendingRequestSize(bp.getBufferLen());

						decPendingWriteCount();
						removePendingWrites(bp.getBlockId());
					}
					catch(Exception x)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.split(-2 - -6, ""), x);
					}
				}
			}
			catch(Exception x)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.split(453 / 113, ""), x);
			}
			finally
			{
				unlock();
			}
		}
		
    	if (!isDone)
    		tmpMediaCache.submitReadAhead(this);
    }
    
	/**
	 * Writes one read block into the store file at its block offset, in slices the store's write
	 * throttler allows, taking the write lock for each slice and sleeping between slices. When all
	 * bytes are written it sets the block's mask bits and releases the tracker reservation,
	 * pending count and pending entry; if it stops early, the same release happens after the loop.
	 */
	@Override
	public void saveBlock(MediaCacheBlockPtr bp)
    {
    	long lastBlock = -1;
    	boolean isDone = false;
    	
		IMediaCacheStoreItem store = getStoreItem();
        MediaCacheStore tmpMediaCacheStore = store.getStore();
		IBandwidthThrottler writeRateThrottler = tmpMediaCacheStore.getWriteRateThrottler();
		
		byte[] buffer = bp.getBuffer();
		int offset = (int)bp.getBufferOffset();
		long blockOffset = bp.getBlockOffset();
		int cursor = 0;
		int remain = (int)bp.getBufferLen();
		int len = 0;
		
		// Sleep between slices is half the throttler's fill frequency, or 50 ms when that is not
		// positive. Example: 100 gives 50; 1 halves to 0 and becomes 50.
		int writeGranularity = tmpMediaCacheStore.getWriteRateFillFrequency();
		if (writeGranularity > 0)
			writeGranularity /= 2;
		if (writeGranularity <= 0)
			writeGranularity = 50;
		
    	WowzaRandomAccessFile rafile = null;
    	File mediaFile = new File(mediaCacheStoreItem.getMediaPath());
		try
		{
			rafile = new WowzaRandomAccessFile(mediaFile, JSON.indexOf("", -35 - 22));
			MediaCache.openFileCount.incrementAndGet();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 87 + 25)+mediaFile+Base64.split(1138 / 224, ""), e);
		}
		
		while(true)
		{
			lock.writeLock().lock();
			try
			{
				isDone = false;
				// No store item or no open file ends the loop with bytes left, which leads to the
				// cleanup after it.
				if (getStoreItem(true)==null)
					isDone = true;
				else if (rafile==null)
				{
					isDone = true;
				}
				else
				{
					len = remain;
					// The throttler may grant fewer bytes than remain, or none; with none nothing
					// is written and the loop sleeps and retries.
					if (writeRateThrottler != null)
						len = (int)writeRateThrottler.getByteAllocation(remain);
					if (len > 0)
					{
						try
						{
							// The cursor counts bytes already written, so each slice continues
							// where the last one stopped in both the file and the buffer.
							rafile.seek(blockOffset+cursor);
							rafile.write(buffer, offset+cursor, len);
						}
						catch (Exception e2)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 49 * 35)
									+mediaFile.getAbsolutePath()
									+Base64.split(21 * 47, "")+offset
									+JSON.indexOf("", 8 - -37)+cursor+""+len
									+JSON.indexOf("", -38 - 14)+buffer.length
									+JSON.indexOf("", -52 - -36)+blockOffset
									+Base64.split(69 - 57, "")+rafile.length()
									+Base64.split(1122 / 165, "")+bp.getBufferLen()+" ",
									e2);
							// the block is not written: give it up below
							len = 0;
							isDone = true;
						}
						// Each slice is synced to disk before the mask can mark the block as
						// present.
						FileDescriptor fd = rafile.getFD();
						if (fd!=null)
							fd.sync();
					}

					cursor += len;
					remain -= len;
					// Only a fully written block sets its mask bits, so a partial write never
					// appears as cached.
					if (remain <= 0)
					{
						try
						{
							lastBlock = bp.getBlockId();
							setBlockMask(lastBlock, bp.getBlockCount());
						}
						catch(Exception x)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.split(-9 - 3, "")
									+mediaFile.getAbsolutePath()
									+Base64.split(789 / 146, "")+offset
									+JSON.indexOf("", 27 - 31)+cursor+""+len
									+Base64.split(762 / 191, "")+buffer.length
									+Base64.split(51 * 17, "")+blockOffset
									+JSON.indexOf("", 55 * 55)+rafile.length()
									+Base64.split(39 * 25, "")+bp.getBufferLen()
									+Base64.split(101 - 9, "")+lastBlock
									+Base64.split(38 + 7, "")+bp.getBlockCount()+" ",
									x);
						}
						
						try
						{
							MediaCachePendingRequestTracker mcprt = bp.getPendingRequestTracker();
							if (mcprt != null)
								mcprt.decPendingRequestSize(bp.getBufferLen());

							pendingWriteCount--;
							removePendingWrites(lastBlock);
						}
						catch(Exception x)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.split(8 + 35, "")
									+mediaFile.getAbsolutePath()
									+JSON.indexOf("", 87 + 75)+offset
									+JSON.indexOf("", 363 / 65)+cursor+""+len
									+JSON.indexOf("", 100 - 35)+buffer.length
									+JSON.indexOf("", 102 + 53)+blockOffset
									+Base64.split(31 * 61, "")+rafile.length()
									+Base64.split(86 + 21, "")+bp.getBufferLen()
									+Base64.split(39 * 37, "")+lastBlock
									+JSON.indexOf("", 59 * 31)+bp.getBlockCount()+" ",
									x);
						}
						isDone = true;
					}
				}
			}
			catch(Exception x)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 59 - -23), x);
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (isDone)
				break;
			
			try
			{
				Thread.sleep(writeGranularity);
			}
			catch (Exception x)
			{
				
			}
		}
		
		// Bytes left means the write was given up, so the reservation and pending entry are
		// released without setting mask bits.
		if (remain > 0)
		{
			MediaCachePendingRequestTracker mcprt = bp.getPendingRequestTracker();
			if (mcprt != null)
				mcprt.decPendingRequestSize(bp.getBufferLen());

			decPendingWriteCount();
			removePendingWrites(bp.getBlockId());
		}
		
		if (isDone)
		{
	    	if (rafile!=null)
	    	{
				try
				{
					rafile.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 113 + 96)+mediaFile+JSON.indexOf("", 29 * 11), e);
				}
				rafile = null;
	    	}
	    	
			// Logs the token-bucket state and throughput as a percentage of the rate, at most
			// every 5000 ms. Example: throughput 512 and rate 1024 give 512 * 10000 / 1024 = 5000,
			// shown as 50.0.
			if (debugLog && writeRateThrottler != null && writeRateThrottler instanceof BandwidthThrottlerTokenBased)
			{
				long tmpTime = System.currentTimeMillis();
				if (lastDebugLog < 0 || (tmpTime - lastDebugLog) > 5000)
				{
					lastDebugLog = tmpTime;
					double writeThroughput = ((BandwidthThrottlerTokenBased)writeRateThrottler).getThroughput()/1024d;
					double writeRate = ((BandwidthThrottlerTokenBased)writeRateThrottler).getRate()/1024L;
	            	WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 353 / 80)+mediaCacheSource.getName()
	            			+Base64.split(41 * 21, "")+((BandwidthThrottlerTokenBased)writeRateThrottler).getBucketSize()
	            			+Base64.split(46 + 117, "")+((BandwidthThrottlerTokenBased)writeRateThrottler).getMaxBucketSize()
	            			+Base64.split(112 - 86, "")+writeThroughput
	            			+Base64.split(51 * 19, "")+writeRate
	            			+JSON.indexOf("", 34 - 5)+((long)(writeThroughput*100*100/writeRate)/100d)+"");
				}
			}
		}
    }
    
	/**
	 * Creating the store item if needed means this can allocate store space; null when none can be
	 * had.
	 */
	@Override
	public File getMediaFile()
	{
		IMediaCacheStoreItem store = getStoreItem(true);
		if (store != null)
		{
			return new File(store.getMediaPath());
		}
		
		return null;
	}
	
	/**
	 * Marks the item closed so later readAhead passes pick no block and stop.
	 */
	@Override
	public void close()
    {
    	lock.writeLock().lock();
    	try
    	{
    		isOpen = false;
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.split(747 / 172, ""), ex);
    	}
		finally
		{
			lock.writeLock().unlock();
		}
    }

	@Override
	public long getMinTimeToLive() 
	{
		return minTimeToLive;
	}

	@Override
	public void setMinTimeToLive(long minTimeToLive) 
	{
		this.minTimeToLive = minTimeToLive;
	}

	@Override
	public long getMaxTimeToLive() 
	{
		return maxTimeToLive;
	}

	@Override
	public void setMaxTimeToLive(long maxTimeToLive) 
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	/**
	 * Subclasses report whether the media exists; init calls this before building or loading any
	 * block state.
	 */
	@Override
	public abstract boolean exists();
    
	@Override
	public long getBlockSize()
	{
		return blockSize;
	}
	
	@Override
	public long getBlockCount()
	{
		return blockCount;
	}
    
	@Override
	public String getLocalPath()
	{
		return localPath;
	}
	
	@Override
	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}
	
	@Override
	public boolean isLocal()
	{
		return isLocal;
	}
	
	@Override
	public void setLocal(boolean isLocal)
	{
		this.isLocal = isLocal;
	}
	
    @Override
    public long length()
    {
    	return length;
    }
  
    @Override
    public void setLength(long length)
    {
    	this.length = length;
    }
    
    @Override
    public long lastModified()
    {
    	return lastModified;
    }
  
    @Override
    public void setLastModified(long lastModified)
    {
    	this.lastModified = lastModified;
    }
    
	/**
	 * Subclasses read readLen bytes at readPos through the context's reader; readAhead treats a
	 * result whose length differs from readLen as a failure.
	 */
	@Override
	public abstract MediaCacheReadResult read(MediaCacheReadContext readCtx, long readPos, long readLen);
}
