/*
 * Base for byte readers that keep their connection settings in fields. setProperties hands in a
 * WMSProperties, and init copies each known key into its field. head, read and close are left to
 * subclasses. MediaCacheSource and the tests call setProperties and then init once, before any of
 * them.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.WMSProperties;

public abstract class MediaCacheHTTPByteReader implements IMediaCacheHTTPByteReader
{
	/**
	 * Starts as an empty set, so calling init without setProperties leaves every field at its
	 * default.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected String bucketName = null;
	protected String bucketRegion = null;
	protected String awsDefaultRegion = null;
	protected String awsAccessKeyId = null;
	protected String awsSecretAccessKey = null;
	protected String awsProfileName = null;
	protected String awsProfilesCredentialsFilePath = null;
	protected String awsRoleARN = null;
	protected String awsRoleSessionName = null;
	protected int awsAssumeRoleDuration = 3600;
	protected int connectionTimeout = -1;
	protected int maxRetries = 2;
	protected boolean debugLog = false;
	protected boolean logSocketWarning = true;

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * Each field serves as its own fallback, so an absent key keeps the current value, and a
	 * second init after new properties changes only the keys those properties give; setProperties
	 * has to come first.
	 */
	public void init()
	{
		bucketName = properties.getProperty("bucketName", bucketName);
		bucketRegion = properties.getProperty("bucketRegion", bucketRegion);
		awsDefaultRegion = properties.getProperty("awsDefaultRegion", awsDefaultRegion);
		awsAccessKeyId = properties.getProperty("awsAccessKeyId", awsAccessKeyId);
		awsSecretAccessKey = properties.getProperty("awsSecretAccessKey", awsSecretAccessKey);
		awsProfileName = properties.getProperty("awsProfileName", awsProfileName);
		awsProfilesCredentialsFilePath = properties.getProperty("awsProfilesCredentialsFilePath", awsProfilesCredentialsFilePath);
		awsRoleARN = properties.getProperty("awsRoleARN", awsRoleARN);
		awsRoleSessionName = properties.getProperty("awsRoleSessionName", awsRoleSessionName);
		// For the int and boolean settings, a value that does not parse also keeps the current
		// value; e.g. a maxRetries of "two" leaves 2.
		awsAssumeRoleDuration = properties.getPropertyInt("awsAssumeRoleDuration", awsAssumeRoleDuration);
		connectionTimeout = properties.getPropertyInt("connectionTimeout", connectionTimeout);
		maxRetries = properties.getPropertyInt("maxRetries", maxRetries);
		debugLog = properties.getPropertyBoolean("debugLog", debugLog);
	}

	// the bucket this reader reads
	public String getConextPath()
	{
		return bucketName;
	}
}
