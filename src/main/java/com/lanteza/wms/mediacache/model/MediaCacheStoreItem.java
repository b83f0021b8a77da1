/*
 * Manages one item's files in the store: initMedia sizes the media file, setProperties saves the
 * properties file, and setBlockMask and updateBlockMask write the mask file. Each write opens and
 * closes its file within the call. I/O errors are logged against the media path rather than
 * thrown, so callers see no failure. size is the space reserved in the store, which
 * MediaCacheStore.releaseStoreItem gives back.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

/**
 * One cached object in the store: its media file, with its block mask (.mask) and its
 * properties (.properties) beside it.
 */
public class MediaCacheStoreItem implements IMediaCacheStoreItem
{
	private MediaCacheStore store = null;
	private String mediaPath = null;
	private long size = 0;
	private Properties props = null;
	private byte[] blockMask = null;

	public MediaCacheStoreItem(MediaCacheStore store, String mediaPath, long size)
	{
		this.store = store;
		this.mediaPath = mediaPath;
		this.size = size;
	}

	public MediaCacheStore getStore()
	{
		return store;
	}

	public String getMediaPath()
	{
		return mediaPath;
	}

	public long getSize()
	{
		return size;
	}

	public void initMedia(long length)
	{
		// "rw" creates the file when it is missing, and setLength grows or truncates it to length.
		try (RandomAccessFile file = new RandomAccessFile(mediaPath, "rw"))
		{
			file.setLength(length);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(MediaCacheStoreItem.class).error(mediaPath, e);
		}
	}

	public Properties getProperties()
	{
		return props;
	}

	public void setProperties(Properties props)
	{
		this.props = props;
		// Rewrites the whole properties file on each call, replacing what was there.
		try (OutputStream out = new FileOutputStream(mediaPath + ".properties"))
		{
			// props must not be null, since store on null throws a NullPointerException that the
			// catch does not cover.
			props.store(out, null);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(MediaCacheStoreItem.class).error(mediaPath, e);
		}
	}

	public byte[] getBlockMask()
	{
		return blockMask;
	}

	public void setBlockMask(byte[] blockMask)
	{
		this.blockMask = blockMask;
		// Writes the whole mask, from position 0.
		updateBlockMask(blockMask, 0, blockMask.length);
	}

	// writes len bytes of the mask, from pos, to the mask file at pos
	public void updateBlockMask(byte[] blockMask, long pos, long len)
	{
		try (RandomAccessFile file = new RandomAccessFile(mediaPath + ".mask", "rw"))
		{
			file.seek(pos);
			// pos is both the file position and the array index, so mask byte i always sits at
			// file byte i; e.g. pos 4 and len 2 write blockMask[4] and blockMask[5] to file bytes
			// 4 and 5.
			file.write(blockMask, (int)pos, (int)len);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(MediaCacheStoreItem.class).error(mediaPath, e);
		}
	}
}
