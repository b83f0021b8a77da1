/*
 * Builds, from the settings, the one byte reader that all items share, and answers the name,
 * default block size, reader class and a counter. The constructor sets the properties on that
 * reader and inits it at once. close closes the reader for MediaCache.shutdown.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.WMSProperties;
import com.lanteza.wms.mediacache.impl.IMediaCacheHTTPByteReader;
import com.lanteza.wms.mediacache.impl.MediaCacheHTTPAmazonS3SDKByteReader;

public class MediaCacheSource implements IMediaCacheSource
{
	private MediaCache mediaCache = null;
	private WMSProperties properties = null;
	private String name = null;
	/**
	 * Used unless blockSize is set; a blockSize outside int range does not parse and also leaves
	 * 65536.
	 */
	private long defaultBlockSize = 65536;
	private String readerClass = null;
	private MediaCachePerformanceCounter performanceCount = new MediaCachePerformanceCounter();
	/**
	 * One reader per source, made with the field, so every item of the cache uses the same
	 * instance.
	 */
	private MediaCacheHTTPAmazonS3SDKByteReader byteReader = new MediaCacheHTTPAmazonS3SDKByteReader();

	public MediaCacheSource(MediaCache mediaCache, WMSProperties properties)
	{
		this.mediaCache = mediaCache;
		this.properties = properties;
		// "s3" when sourceName is absent.
		name = properties.getProperty("sourceName", "s3");
		defaultBlockSize = properties.getPropertyInt("blockSize", (int)defaultBlockSize);
		// null when readerClass is absent.
		readerClass = properties.getProperty("readerClass");

		// setProperties must come before init, because init reads the settings from the properties
		// given here.
		byteReader.setProperties(properties);
		byteReader.init();
	}

	public MediaCache getMediaCache()
	{
		return mediaCache;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public long getDefaultBlockSize()
	{
		return defaultBlockSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getName()
	{
		return name;
	}

	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCount;
	}

	public IMediaCacheHTTPByteReader getByteReader()
	{
		return byteReader;
	}

	public void close()
	{
		byteReader.close();
	}
}
