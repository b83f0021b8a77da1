/*
 * Caps the total length of requests in flight: a caller reserves len with
 * incPendingRequestSizeIfOK, and decPendingRequestSize gives it back, both under the object's
 * lock.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCachePendingRequestTracker
{
	private long maxPendingRequestSize = 0;
	private long pendingRequestSize = 0;

	public MediaCachePendingRequestTracker(long maxPendingRequestSize)
	{
		this.maxPendingRequestSize = maxPendingRequestSize;
	}

	// adds len only while the pending total stays within the ceiling
	public synchronized boolean incPendingRequestSizeIfOK(long len)
	{
		// E.g. a ceiling of 8388608 with 8000000 pending and len 500000 gives 8500000, over the
		// ceiling, so nothing is added and the caller gets false.
		if (pendingRequestSize + len > maxPendingRequestSize)
			return false;

		pendingRequestSize += len;
		return true;
	}

	public synchronized void decPendingRequestSize(long len)
	{
		// Nothing checks for a floor, so only a len that incPendingRequestSizeIfOK accepted should
		// be passed, or the total can drop below 0.
		pendingRequestSize -= len;
	}
}
