/*
 * Rations bytes in whole fill periods: each getByteAllocation first adds the periods that have
 * passed since lastFill, then grants the smaller of the request and what the bucket holds. Every
 * change to the bucket happens under the object's lock, so concurrent callers draw from one
 * bucket. getThroughput averages totalGranted over the time since construction.
 */
package com.lanteza.util;

/**
 * Token bucket: every fill period puts rate*fillFrequency/1000 bytes in the bucket, up to that
 * much; a request gets at most what the bucket holds.
 */
public class BandwidthThrottlerTokenBased implements IBandwidthThrottler
{
	private long rate = 0;
	private long fillFrequency = 0;
	private long maxBucketSize = 0;
	private long bucketSize = 0;
	private long lastFill = 0;
	private long startTime = 0;
	private long totalGranted = 0;

	public BandwidthThrottlerTokenBased(long rate, int fillFrequency)
	{
		this.rate = rate;
		this.fillFrequency = fillFrequency;
		// With rate 100000 and fillFrequency 500 this is 100000*500/1000 = 50000; a product below
		// 1000 gives 0, and then nothing is ever granted.
		this.maxBucketSize = (rate * fillFrequency) / 1000;
		this.bucketSize = maxBucketSize;
		this.startTime = this.lastFill = System.currentTimeMillis();
	}

	public synchronized long getByteAllocation(long wanted)
	{
		// fillFrequency must be positive, since a 0 value divides by zero here.
		long fills = (System.currentTimeMillis() - lastFill) / fillFrequency;
		if (fills > 0)
		{
			bucketSize = Math.min(maxBucketSize, bucketSize + (fills * maxBucketSize));
			// lastFill moves by whole periods only, so the unused part of a period counts toward
			// the next fill; e.g. 1200 ms at 500 ms per fill adds two fills and keeps 200 ms.
			lastFill += fills * fillFrequency;
		}

		long granted = Math.min(wanted, bucketSize);
		bucketSize -= granted;
		totalGranted += granted;
		return granted;
	}

	public long getRate()
	{
		return rate;
	}

	public synchronized long getBucketSize()
	{
		return bucketSize;
	}

	public long getMaxBucketSize()
	{
		return maxBucketSize;
	}

	// bytes granted per second since it began
	public synchronized long getThroughput()
	{
		// Math.max keeps the divisor at 1 ms or more when this is called in the same millisecond
		// as construction.
		return (totalGranted * 1000) / Math.max(1, System.currentTimeMillis() - startTime);
	}
}
