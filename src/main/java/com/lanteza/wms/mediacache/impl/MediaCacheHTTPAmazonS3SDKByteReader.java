/*
 * Reads object metadata and byte ranges for the media cache from an S3 bucket through the AWS SDK
 * S3 client. init loads HTTP client tuning from properties. The client is built lazily by
 * createS3Client on the first head or read that finds s3Client empty, using static keys, a profile
 * or environment credentials, optionally swapped for assumed-role session credentials. head and
 * read share one retry pattern: a successful attempt keeps the client, while a failed one discards
 * and closes it so the next attempt rebuilds it. Results carry an HTTP-style status, the attempt
 * index and elapsed milliseconds, and close drops the shared client.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProviderChain;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.EnvironmentVariableCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.profiles.ProfileFile;
import software.amazon.awssdk.profiles.ProfileFileSystemSetting;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.sts.StsAsyncClient;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleResponse;
import software.amazon.awssdk.services.sts.model.Credentials;

public class MediaCacheHTTPAmazonS3SDKByteReader extends MediaCacheHTTPByteReader
{
	private static final Class<MediaCacheHTTPAmazonS3SDKByteReader> loggerClass = MediaCacheHTTPAmazonS3SDKByteReader.class;

	public static final int HTTPCLIENT_UNKNOWN = 0;
	public static final int HTTPCLIENT_APACHECLIENT = 1;
	public static final int HTTPCLIENT_URLCONNECTION = 2;

	/**
	 * Values other than the URL-connection type fall through to the Apache client in
	 * createS3Client.
	 */
	protected int httpClientType = HTTPCLIENT_APACHECLIENT;
	protected int maxConnections = Integer.MAX_VALUE;
	/**
	 * -1, like any value of zero or less, means unset: createS3Client applies a timeout or limit
	 * only when it is greater than zero, and reads times as milliseconds via Duration.ofMillis.
	 */
	protected int writeTimeout = -1;
	protected int socketTimeout = -1;
	protected int connectionAcquisitionTimeout = -1;
	protected int connectionTimeToLive = -1;
	protected int connectionMaxIdleTime = -1;
	/**
	 * Tri-state: 0 keeps the SDK default, 1 enables and -1 disables; init changes it only when its
	 * property key is present.
	 */
	protected int useIdleConnectionReaper = 0;
	protected int expectContinueEnabled = 0;
	
	/**
	 * Shared client; null means one must be built before the next attempt. head, read and close
	 * take it out with getAndSet, so a discarded client is closed by only one caller.
	 */
	protected AtomicReference<S3Client> s3Client = new AtomicReference<S3Client>(null);

	/**
	 * Runs the superclass init first, then reads the tuning properties; each lookup passes the
	 * current field value as default, so an absent key keeps the declared default.
	 */
	public void init()
	{
		super.init();
		
		httpClientType = properties.getPropertyInt(MediaCacheAWSURL$1.replace("", -61 - -16), httpClientType);
		maxConnections = properties.getPropertyInt(MediaCacheAWSURL$1.replace("", -29 - 30), maxConnections);
		writeTimeout = properties.getPropertyInt(MediaCacheAWSURL$1.replace("", -17 - 12), writeTimeout);
		socketTimeout = properties.getPropertyInt(MediaCacheAWSURL$1.replace("", 35 - -34), socketTimeout);
		connectionAcquisitionTimeout = properties.getPropertyInt(MediaCacheAWSURL$1.replace("", 29 * 19), connectionAcquisitionTimeout);
		connectionTimeToLive = properties.getPropertyInt(MediaCacheAWSURL$1.replace("", 20 - 40), connectionTimeToLive);
		connectionMaxIdleTime = properties.getPropertyInt(MediaCacheAWSURL$1.replace("", 34 - -10), connectionMaxIdleTime);

		// The containsKey guard keeps the tri-state at 0 for a missing key instead of turning the
		// false default into -1.
		if (properties.containsKey(MediaCacheAWSURL$1.replace("", 34 + 69)))
			useIdleConnectionReaper = properties.getPropertyBoolean(MediaCacheAWSURL$1.replace("", -54 - 50), false)?1:-1;
		
		if (properties.containsKey(MediaCacheAWSURL$1.replace("", 53 * 57)))
			expectContinueEnabled = properties.getPropertyBoolean(MediaCacheAWSURL$1.replace("", 7 * 33), false)?1:-1;
	}
	
	/**
	 * Chooses credentials in order: both static key fields set, then a profile name or credentials
	 * file path, else environment variables; every branch assigns a provider.
	 */
	private final AwsCredentialsProvider createCredentialsProvider()
	{
		AwsCredentialsProvider awsCredentialsProvider = null;
		
		if (awsAccessKeyId != null && awsSecretAccessKey != null)
			awsCredentialsProvider = StaticCredentialsProvider.create(AwsBasicCredentials.create(awsAccessKeyId, awsSecretAccessKey));
		else if (awsProfileName != null || awsProfilesCredentialsFilePath != null)
		{	
			ProfileFile profileFile = ProfileFile.defaultProfileFile();
			
			if (awsProfilesCredentialsFilePath != null)
			{
				Path awsProfilesCredentialsPath = Paths.get(awsProfilesCredentialsFilePath);
				
				// A missing file only logs a warning and keeps the default profile file, so the
				// profile is then looked up there.
				if (Files.exists(awsProfilesCredentialsPath))
					profileFile = ProfileFile.builder().content(awsProfilesCredentialsPath).type(ProfileFile.Type.CREDENTIALS).build();
				else
					WMSLoggerFactory.getLogger(loggerClass).warn(MediaCacheAdminMonitorBasic$1.valueOf(79 + 80, "") + getConextPath() + MediaCacheAdminMonitorBasic$1.valueOf(775 / 153, "") + awsProfilesCredentialsFilePath);
			}	

			// With no configured profile name, the name comes from the SDK's AWS_PROFILE system
			// setting.
			String profileName = awsProfileName==null?ProfileFileSystemSetting.AWS_PROFILE.getStringValueOrThrow():awsProfileName;
			
			awsCredentialsProvider = ProfileCredentialsProvider.builder().profileFile(profileFile).profileName(profileName).build();
		}
		else
		{
			// EnvironmentVariableCredentialsProvider
			awsCredentialsProvider = EnvironmentVariableCredentialsProvider.create();
		}
		
		return awsCredentialsProvider;		
	}

	/**
	 * Builds an S3 client and publishes it in s3Client only on success; on any failure it logs and
	 * stores nothing, which head and read see as a null client and report as 401.
	 */
	private final void createS3Client()
	{
		// The bucket region wins over the default region, for both the STS call and the S3 client.
		String driverRegion = bucketRegion!=null?bucketRegion:awsDefaultRegion;
		
		try 
		{
			// get AwsCredentialsProvider
			AwsCredentialsProvider awsCredentialsProvider = createCredentialsProvider();			
			
			if (awsCredentialsProvider != null)
			{
				// With a role ARN the base credentials are exchanged for assumed-role session
				// credentials; if the exchange throws, the error is logged and the base provider
				// stays in use.
				if (awsRoleARN != null)
				{
					try (StsAsyncClient stsClient = StsAsyncClient.builder().credentialsProvider(awsCredentialsProvider).region(Region.of(driverRegion)).build())
					{
						String roleSessionName = awsRoleSessionName;
						// Without a configured session name, a fixed prefix plus this server's
						// GUID is used.
						if (roleSessionName == null) 
							roleSessionName = MediaCacheAdminMonitorBasic$1.valueOf(26 + 60, "") + Server.getInstance().getServerGUID(); 
						
						AssumeRoleRequest assumeRoleRequest = AssumeRoleRequest.builder().durationSeconds(awsAssumeRoleDuration).roleArn(awsRoleARN).roleSessionName(roleSessionName).build();
						
						@SuppressWarnings("resource")
						CompletableFuture<AssumeRoleResponse> futureAssumeRoleResponse = stsClient.assumeRole(assumeRoleRequest);
						
						// Blocks until STS answers; try-with-resources closes the STS client after
						// the credentials are copied out.
						AssumeRoleResponse assumeRoleResponse = futureAssumeRoleResponse.get();
						Credentials credentials = assumeRoleResponse.credentials();
						
						AwsSessionCredentials assumeRoleCredentials = AwsSessionCredentials.create(credentials.accessKeyId(), credentials.secretAccessKey(), credentials.sessionToken());
						
						// These session credentials are fixed here and never refreshed; new ones
						// are fetched only when the client is rebuilt, which head and read do
						// after any failed attempt.
						awsCredentialsProvider = AwsCredentialsProviderChain.builder().credentialsProviders(StaticCredentialsProvider.create(assumeRoleCredentials)).build();
					}	
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(MediaCacheAdminMonitorBasic$1.valueOf(29 - -1, "") + getConextPath() + MediaCacheAdminMonitorBasic$1.valueOf(40 - -4, ""),e);
					}
				}
				
				if (awsCredentialsProvider != null)
				{	
					SdkHttpClient.Builder<?> httpClientBuilder = null;
					
					// Collects the applied settings only for the debug log line below.
					String httpClientTypeStr = "";
					
					switch(httpClientType)
					{					
						// The URL-connection client takes only the socket and connection timeouts;
						// pool size, lifetimes, reaper and expect-continue apply to the Apache
						// client alone.
						case HTTPCLIENT_URLCONNECTION:
							UrlConnectionHttpClient.Builder urlHttpClientBuilder = UrlConnectionHttpClient.builder();
							httpClientTypeStr += MediaCacheAdminMonitorBasic$1.valueOf(25 * 61, "");
							

							if (socketTimeout > 0)
							{
								httpClientTypeStr += MediaCacheAdminMonitorBasic$1.valueOf(5 * 11, "") + socketTimeout;
								urlHttpClientBuilder.socketTimeout(Duration.ofMillis(socketTimeout));	
							}
							
							if (connectionTimeout > 0)
							{
								httpClientTypeStr += MediaCacheAdminMonitorBasic$1.valueOf(-18 - 21, "") + connectionTimeout;
								urlHttpClientBuilder.connectionTimeout(Duration.ofMillis(connectionTimeout));
							}							
							
							httpClientBuilder = urlHttpClientBuilder;
							break;
							
						case HTTPCLIENT_APACHECLIENT:		
						default:
							ApacheHttpClient.Builder apacheHttpClientBuilder = ApacheHttpClient.builder();
							httpClientTypeStr += MediaCacheAdminMonitorBasic$1.valueOf(1174 / 245, "");
							

							if (socketTimeout > 0)
							{
								httpClientTypeStr += MediaCacheAdminMonitorBasic$1.valueOf(87 - 14, "") + socketTimeout;
								apacheHttpClientBuilder.socketTimeout(Duration.ofMillis(socketTimeout));	
							}						
							
							if (connectionTimeout > 0)
							{
								httpClientTypeStr += MediaCacheAdminMonitorBasic$1.valueOf(496 / 111, "") + connectionTimeout;
								apacheHttpClientBuilder.connectionTimeout(Duration.ofMillis(connectionTimeout));
							}
							
							if (connectionAcquisitionTimeout > 0)
							{
								httpClientTypeStr += MediaCacheAdminMonitorBasic$1.valueOf(92 + 97, "") + connectionAcquisitionTimeout;
								apacheHttpClientBuilder.connectionAcquisitionTimeout(Duration.ofMillis(connectionAcquisitionTimeout));
							}
							
							// maxConnections defaults to Integer.MAX_VALUE, so it is passed on
							// unless configured to zero or less.
							if (maxConnections > 0)
							{
								httpClientTypeStr += MediaCacheAdminMonitorBasic$1.valueOf(41 * 55, "") + maxConnections;
								apacheHttpClientBuilder.maxConnections(maxConnections);
							}
														
							if (connectionTimeToLive > 0)
							{
								httpClientTypeStr += MediaCacheAdminMonitorBasic$1.valueOf(300 / 72, "") + connectionTimeToLive;
								apacheHttpClientBuilder.connectionTimeToLive(Duration.ofMillis(connectionTimeToLive));
							}
							
							if (connectionMaxIdleTime > 0)
							{
								httpClientTypeStr += MediaCacheAdminMonitorBasic$1.valueOf(-56 - -2, "") + connectionMaxIdleTime;
								apacheHttpClientBuilder.connectionMaxIdleTime(Duration.ofMillis(connectionMaxIdleTime));	
							}
							
							// Tri-state as set in init: 1 sends true, -1 sends false, 0 skips the
							// call and keeps the SDK default; the reaper flag below follows the
							// same rule.
							if (expectContinueEnabled != 0)
							{
								httpClientTypeStr += MediaCacheAdminMonitorBasic$1.valueOf(26 + 107, "") + expectContinueEnabled;
								apacheHttpClientBuilder.expectContinueEnabled(expectContinueEnabled>0);	
							}							
							
							if (useIdleConnectionReaper != 0)
							{
								httpClientTypeStr += MediaCacheAdminMonitorBasic$1.valueOf(84 + 100, "") + useIdleConnectionReaper;
								apacheHttpClientBuilder.useIdleConnectionReaper(useIdleConnectionReaper>0);
							}	

							httpClientBuilder = apacheHttpClientBuilder;
							break;
					}									
						
					String infoStr = httpClientTypeStr + MediaCacheAdminMonitorBasic$1.valueOf(-53 - 33, "") + driverRegion + MediaCacheAdminMonitorBasic$1.valueOf(50 + 113, "") + awsCredentialsProvider.getClass().getName();

					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(MediaCacheAdminMonitorBasic$1.valueOf(49 * 33, "") + getConextPath() + MediaCacheAdminMonitorBasic$1.valueOf(33 * 39, "") + infoStr);				
					
					// If building throws, the outer catch logs it and s3Client stays null.
					S3Client tmpClient = S3Client.builder().region(Region.of(driverRegion)).credentialsProvider(awsCredentialsProvider).httpClientBuilder(httpClientBuilder).build();

					// only keep a successfully built client
					if (tmpClient != null)
					{
						s3Client.set(tmpClient);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(MediaCacheAdminMonitorBasic$1.valueOf(-15 - 15, "") + getConextPath() + MediaCacheAdminMonitorBasic$1.valueOf(47 - 7, ""));				
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(MediaCacheAdminMonitorBasic$1.valueOf(201 / 34, "") + getConextPath() + MediaCacheAdminMonitorBasic$1.valueOf(803 / 123, ""));				
			}						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(MediaCacheAdminMonitorBasic$1.valueOf(13 * 27, "") + getConextPath() + MediaCacheAdminMonitorBasic$1.valueOf(37 * 43, ""), e);
		}	
	}

	
	/**
	 * Accepts null; close failures are logged rather than thrown, so discarding a client never
	 * aborts a retry loop.
	 */
	private final void closeClient(S3Client s3Client)
	{
		try
		{
			if (s3Client != null)
				s3Client.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(MediaCacheAdminMonitorBasic$1.valueOf(107 - 36, "") + getConextPath() + MediaCacheAdminMonitorBasic$1.valueOf(7 * 35, ""), e);
		}		
	}
	
	/**
	 * Takes the HTTP status of an AwsServiceException (S3 answers 404 for a missing key), else
	 * 500. It reports maxRetries as the attempt count and elapsed time as nanoseconds / 1,000,000,
	 * e.g. 2,500,000 ns gives 2 ms.
	 */
	private final MediaCacheHTTPByteReaderResult createErrorResult(Exception e, long startTime)
	{
		int statusCode = 500;
		
		if (e instanceof AwsServiceException)
			statusCode = ((AwsServiceException)e).statusCode();
		
		return new MediaCacheHTTPByteReaderResult(statusCode,maxRetries,(System.nanoTime() - startTime)/1000000);
	}	

	/**
	 * Fetches object size and last-modified time in up to maxRetries + 1 attempts (maxRetries 2
	 * gives i = 0, 1, 2). Returns 401 when no client can be built, the error result after an
	 * exception, or null when every attempt got a null response without throwing.
	 */
	public MediaCacheHTTPByteReaderResult head(String key)
	{
		MediaCacheHTTPByteReaderResult result = null;
		
		if (key.startsWith(""))
			key = key.substring(1);
    
		long startTime = System.nanoTime();
        
		Exception ioe = null;
		
		for (int i=0; i<=maxRetries; i++)
		{
			if (s3Client.get() == null)
				createS3Client();

			S3Client tmpClient = s3Client.get();
			
			if (tmpClient != null)
			{
		        try 
		        {
		        	HeadObjectRequest headObjectRequest = HeadObjectRequest.builder().bucket(bucketName).key(key).build();		        	
	
		    		HeadObjectResponse  headObjectResponse = tmpClient.headObject(headObjectRequest);
	
		    		if (headObjectResponse != null)
		    		{
		    			result = new MediaCacheHTTPByteReaderResult(200,i,(System.nanoTime() - startTime)/1000000);	    			
		    			
		    			result.contentLength = headObjectResponse.contentLength();
		    			result.lastModified = headObjectResponse.lastModified().toEpochMilli();
		    			
		    			// A success re-arms the warning so the next failure is logged again.
		    			logSocketWarning = true;
		    		
		    			ioe = null;
		    			break;
		    		}
		    		else
		    		{
		    			if (logSocketWarning)
		    			{
		    				WMSLoggerFactory.getLogger(loggerClass).warn(MediaCacheAdminMonitorBasic$1.valueOf(9 * 11, "") + getConextPath() + MediaCacheAdminMonitorBasic$1.valueOf(83 + 20, ""));
		    				logSocketWarning = false;		    				
		    			}
		    		}
		        }
		        catch(Exception e)
		        {
		        	// logSocketWarning limits logging to the first failure after a success; the
		        	// exception is kept for the error result.
		        	if (logSocketWarning)
		        	{
		        		WMSLoggerFactory.getLogger(loggerClass).warn(MediaCacheAdminMonitorBasic$1.valueOf(1581 / 247, "") + getConextPath() + MediaCacheAdminMonitorBasic$1.valueOf(744 / 211, "") + e.toString());
		        		logSocketWarning = false;
		        	}
		        	ioe = e;
		        }
		        
				// Reached only after a failed attempt, because success breaks out earlier;
				// dropping the client forces createS3Client on the next iteration.
				S3Client oldClient = s3Client.getAndSet(null);
				closeClient(oldClient);
			}
			else
			{
				// A null client means credential or client setup failed; a retry would repeat the
				// same setup, so the loop stops here.
				result = new MediaCacheHTTPByteReaderResult(401,i,(System.nanoTime() - startTime)/1000000);
				break;
			}
		}
		
		// Only a success clears ioe, so an exception from an earlier attempt still decides the
		// status even if later attempts returned null.
		if (result == null && ioe != null)
			result = createErrorResult(ioe,startTime);
		
		return result;
	}

	/**
	 * Reads size bytes from startByte with a ranged GET, under the same retry, discard and status
	 * rules as head. The range end is inclusive: startByte 100 with size 50 asks for bytes up to
	 * 149.
	 */
	public MediaCacheHTTPByteReaderResult read(String key, long startByte, int size) 
	{
		MediaCacheHTTPByteReaderResult result = null;
		
		if (key.startsWith(""))
			key = key.substring(1);

		long startTime = System.nanoTime();
        
		Exception ioe = null;
		
		for (int i=0; i<=maxRetries; i++)
		{
			if (s3Client.get() == null)
				createS3Client();

			S3Client tmpClient = s3Client.get();
			
			if (tmpClient != null)			
			{
    	        InputStream inputStream = null;
		        try 
		        {		    
		        	String rangeStr = MediaCacheAdminMonitorBasic$1.valueOf(61 - 23, "") + startByte  + "" + (startByte + size - 1);
		        	
		        	GetObjectRequest getObjectRequest = GetObjectRequest.builder().bucket(bucketName).key(key).range(rangeStr).build();
	
		        	ResponseBytes<GetObjectResponse> responseBytes = tmpClient.getObjectAsBytes(getObjectRequest);			    
	
		        	if (responseBytes != null)
		        	{
			        	result = new MediaCacheHTTPByteReaderResult(200,i,(System.nanoTime() - startTime)/1000000);
	
			        	inputStream = responseBytes.asInputStream();
			        	
			        	// If the stream is null the 200 result is kept but the loop does not
			        	// break: the client is discarded, the attempt repeats, and a later attempt
			        	// replaces the result.
			        	if (inputStream != null)
			        	{			        	
			        		// The buffer always has size bytes; contentLength tells how many were
			        		// filled, e.g. a 120-byte object read from 100 with size 50 fills only
			        		// 20.
			        		result.buffer = new byte[size];
			        	
			        		int oBytesRead = 0;
			        		int bytesRead = 0;
					    	// Loops because one read may return fewer bytes than asked; stops once
					    	// the buffer is full or read returns 0 or -1.
					    	do
					    	{
					    		oBytesRead = inputStream.read(result.buffer,bytesRead,size-bytesRead);
					    		if (oBytesRead > 0)
					    		{
					    			bytesRead += oBytesRead;
					    		}
					    		else
					    			break;
					    	}
					    	while(bytesRead < size);
					    	
					    	result.contentLength = bytesRead;
	
					    	inputStream.close();
					    	inputStream = null;
			        	
			        		logSocketWarning = true;
					    
			        		ioe = null;
			        		break;
			        	}
		        	}
		        	else
		        	{
		    			if (logSocketWarning)
		    			{
		    				WMSLoggerFactory.getLogger(loggerClass).warn(MediaCacheAdminMonitorBasic$1.valueOf(-47 - -38, "") + getConextPath() + MediaCacheAdminMonitorBasic$1.valueOf(1089 / 160, ""));
		    				logSocketWarning = false;		    				
		    			}		        		
		        	}
		        }
		        catch(Exception e)
		        {
		        	if (logSocketWarning)
		        	{
		        		WMSLoggerFactory.getLogger(loggerClass).warn(MediaCacheAdminMonitorBasic$1.valueOf(41 * 3, "") + getConextPath() + MediaCacheAdminMonitorBasic$1.valueOf(24 + 44, "") + e.toString());
		        		logSocketWarning = false;
		        	}
		        	ioe = e;
		        }

				// Closes a stream left open when an exception cut the copy short; a close error is
				// ignored because the attempt has already failed.
				try
				{
					if (inputStream != null)
						inputStream.close();
				}
				catch(Exception e)
				{	        	
				}

				// Same discard as in head, so the next attempt starts with a freshly built client.
				S3Client oldClient = s3Client.getAndSet(null);
				closeClient(oldClient);
			}
			else
			{
				result = new MediaCacheHTTPByteReaderResult(401,i,(System.nanoTime() - startTime)/1000000);
				break;
			}
		}
		
		if (result == null && ioe != null)
			result = createErrorResult(ioe,startTime);
		
		return result;
	}
	
	/**
	 * Detaches and closes the shared client; a later head or read builds a new one.
	 */
	public void close()
	{
		try
		{
			S3Client oldClient = s3Client.getAndSet(null);
			closeClient(oldClient);
		}
		catch(MediaCacheHTTPAmazonS3SDKByteReader$NullPointerException e)
		{
		}
	}
}
