/*
 * An empty unchecked exception; it adds nothing beyond RuntimeException's own behavior.
 */
package com.lanteza.wms.mediacache.impl;

public class IMediaCacheHTTPByteReader2$ArrayOutOfBoundsException
  extends RuntimeException
{}
