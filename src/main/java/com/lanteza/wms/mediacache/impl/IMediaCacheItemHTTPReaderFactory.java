/*
 * Declares no methods and serves only as a type.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheItemHTTPReaderFactory
{
}
