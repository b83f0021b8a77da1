/*
 * What items fetch from: the shared byte reader, the default block size, the settings, a name and
 * a counter of bytes read from the source.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.WMSProperties;
import com.lanteza.wms.mediacache.impl.IMediaCacheHTTPByteReader;

public interface IMediaCacheSource
{
	public MediaCache getMediaCache();

	public String getReaderClass();

	public long getDefaultBlockSize();

	public WMSProperties getProperties();

	public String getName();

	public MediaCachePerformanceCounter getPerformanceCount();

	public IMediaCacheHTTPByteReader getByteReader();
}
