/*
 * Checks that a fresh throttler grants its whole bucket once, then less until a fill period
 * passes, then again at most one bucket.
 */
package com.lanteza.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BandwidthThrottlerTokenBasedTest
{
	@Test
	void grantsAtMostTheBucketAndAgainAfterAFillPeriod() throws Exception
	{
		BandwidthThrottlerTokenBased throttler = new BandwidthThrottlerTokenBased(100000, 500);
		// 100000 * 500 / 1000 = 50000.
		long bucket = throttler.getMaxBucketSize();

		assertTrue(bucket > 0);
		assertEquals(bucket, throttler.getByteAllocation(bucket * 3));
		// The first call emptied the bucket, so with no fill period passed this grant is 0.
		assertTrue(throttler.getByteAllocation(bucket) < bucket);

		// 600 ms spans at least one 500 ms fill period.
		Thread.sleep(600);
		long granted = throttler.getByteAllocation(bucket * 3);
		assertTrue(granted > 0 && granted <= bucket);
	}
}
