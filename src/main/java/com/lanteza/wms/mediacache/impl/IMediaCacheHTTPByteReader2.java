/*
 * Extends the HTTP byte reader contract with a setter for a secure flag.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheHTTPByteReader2 extends IMediaCacheHTTPByteReader {
    public void setSecure(boolean secure);
}
