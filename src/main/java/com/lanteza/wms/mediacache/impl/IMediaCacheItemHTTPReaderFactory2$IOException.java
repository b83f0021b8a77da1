/*
 * An empty unchecked exception; it adds nothing beyond RuntimeException's own behavior.
 */
package com.lanteza.wms.mediacache.impl;

public class IMediaCacheItemHTTPReaderFactory2$IOException
  extends RuntimeException
{}
