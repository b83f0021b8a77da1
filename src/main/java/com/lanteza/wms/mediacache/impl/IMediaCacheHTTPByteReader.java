/*
 * Fetches objects by key from a remote store: call setProperties, then init, then any number of
 * head and read calls, then close.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.WMSProperties;

public interface IMediaCacheHTTPByteReader
{
	public void setProperties(WMSProperties properties);

	public void init();

	public MediaCacheHTTPByteReaderResult head(String key);

	public MediaCacheHTTPByteReaderResult read(String key, long startByte, int size);

	public void close();
}
