/*
 * One item's files in the store: its media path, its saved properties, and a block mask whose
 * ranges updateBlockMask writes back.
 */
package com.lanteza.wms.mediacache.model;

import java.util.Properties;

public interface IMediaCacheStoreItem
{
	public MediaCacheStore getStore();

	public String getMediaPath();

	public void initMedia(long length);

	public Properties getProperties();

	public void setProperties(Properties props);

	public byte[] getBlockMask();

	public void setBlockMask(byte[] blockMask);

	public void updateBlockMask(byte[] blockMask, long pos, long len);
}
