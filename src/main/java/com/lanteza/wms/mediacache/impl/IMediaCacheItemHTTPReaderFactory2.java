/*
 * Extends the HTTP item reader factory contract with a secure flag that can be read and set.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheItemHTTPReaderFactory2 extends IMediaCacheItemHTTPReaderFactory {
    public boolean isSecure();
    
    public void setSecure(boolean secure);
}
