/*
 * Outcome of one head or read call: the HTTP status, the retries used, the millis value, and, when
 * present, the bytes and the object's length and modification time.
 */
package com.lanteza.wms.mediacache.impl;

public class MediaCacheHTTPByteReaderResult
{
	public int statusCode = 0;
	public int retries = 0;
	public long millis = 0;
	public byte[] buffer = null;
	/**
	 * -1 means the reader left the value unset; MediaCacheItemHTTP copies both only after a 200.
	 */
	public long contentLength = -1;
	public long lastModified = -1;

	public MediaCacheHTTPByteReaderResult(int statusCode, int retries, long millis)
	{
		this.statusCode = statusCode;
		this.retries = retries;
		this.millis = millis;
	}
}
