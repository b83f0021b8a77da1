/*
 * A ReadWriteLock type that adds nothing of its own; IMediaCacheItem.getSyncLock returns it.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReadWriteLock;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
