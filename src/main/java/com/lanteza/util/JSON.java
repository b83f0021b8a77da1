/*
 * Returns the given text as it is; the int key plays no part.
 */
package com.lanteza.util;

/**
 * Stands where a text was hidden: hands back the text it is given, unchanged.
 */
public class JSON
{
	public static String indexOf(String text, int key)
	{
		return text;
	}
}
