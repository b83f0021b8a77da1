/*
 * A ReentrantReadWriteLock that also has the WMSReadWriteLock type, so it can be returned wherever
 * that interface is asked for.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
}
