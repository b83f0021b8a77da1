/*
 * Unchecked exception with no members; the S3 reader's close() catches and ignores it.
 */
package com.lanteza.wms.mediacache.impl;

public class MediaCacheHTTPAmazonS3SDKByteReader$NullPointerException extends RuntimeException {
}
