/*
 * Grants at most the requested number of bytes per call; the token-bucket throttler answers with
 * what its bucket holds.
 */
package com.lanteza.util;

public interface IBandwidthThrottler
{
	public long getByteAllocation(long wanted);
}
