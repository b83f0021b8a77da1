/*
 * Properties with typed getters that fall back to a default instead of failing.
 */
package com.lanteza.util;

import java.util.Properties;

public class WMSProperties extends Properties
{
	public int getPropertyInt(String name, int defaultValue)
	{
		try
		{
			// A missing name gives null, so trim throws, and a non-number throws too; both end in
			// the catch and answer defaultValue, while surrounding spaces are allowed.
			return Integer.parseInt(getProperty(name).trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		// Only "true" or "false" count, in any case; "yes", "1" or a missing name give
		// defaultValue.
		String value = getProperty(name, "").trim();
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
			return Boolean.parseBoolean(value);
		return defaultValue;
	}
}
