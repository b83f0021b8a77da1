/*
 * Carries one block between reading and saving: its id and size, the item's block count, the bytes
 * in buffer with their offset and length, a read result code and, when set, the tracker that
 * counts the block as pending.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheBlockPtr
{
	public long blockId = 0;
	public long blockSize = 0;
	public long blockCount = 0;
	public byte[] buffer = null;
	public long bufferOffset = 0;
	public long bufferLen = 0;
	public int readResult = 0;
	private MediaCachePendingRequestTracker pendingRequestTracker = null;

	public long getBlockId()
	{
		return blockId;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	public long getBlockOffset()
	{
		// Byte position of the block in the media; e.g. block 3 with 65536-byte blocks starts at
		// 196608.
		return blockId * blockSize;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public long getBufferOffset()
	{
		return bufferOffset;
	}

	public long getBufferLen()
	{
		return bufferLen;
	}

	public MediaCachePendingRequestTracker getPendingRequestTracker()
	{
		return pendingRequestTracker;
	}

	public void setPendingRequestTracker(MediaCachePendingRequestTracker pendingRequestTracker)
	{
		this.pendingRequestTracker = pendingRequestTracker;
	}
}
