/*
 * Returns the given text as it is; the int key plays no part.
 */
package com.lanteza.util;

/**
 * Stands where a text was hidden: hands back the text it is given, unchanged.
 */
public class Base64
{
	public static String split(int key, String text)
	{
		return text;
	}
}
