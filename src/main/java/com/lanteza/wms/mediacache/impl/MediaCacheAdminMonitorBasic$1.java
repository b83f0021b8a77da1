/*
 * Returns the given text as it is; the int key plays no part.
 */
package com.lanteza.wms.mediacache.impl;

/**
 * Stands where a text was hidden: hands back the text it is given, unchanged.
 */
public class MediaCacheAdminMonitorBasic$1
{
	public static String valueOf(int key, String text)
	{
		return text;
	}
}
