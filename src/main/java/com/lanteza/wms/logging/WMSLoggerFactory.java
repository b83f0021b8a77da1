/*
 * Hands out SLF4J loggers named for a class, and uses this factory's own class when given null.
 */
package com.lanteza.wms.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMSLoggerFactory
{
	public static Logger getLogger(Class<?> loggerClass)
	{
		return LoggerFactory.getLogger(loggerClass == null ? WMSLoggerFactory.class : loggerClass);
	}
}
