/*
 * Guards its setup with a non-null folder under the class lock, so every test class can call start
 * but only the first call builds anything. settings gives each test a fresh WMSProperties for the
 * bucket and the StandIns keys, which a test then changes for its case.
 */
package com.lanteza;

import com.lanteza.stubs.StandIns;
import com.lanteza.util.WMSProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the S3 and STS stand-ins once for all tests, over a bucket "media" holding dir/a.bin and
 * dir/b.bin, and points the SDK at them through its own settings.
 */
public class StandInFixture
{
	/**
	 * Filled in start with (byte)(i * 31); it is the content of both objects, and tests compare
	 * reads against it.
	 */
	public static final byte[] DATA = new byte[100000];
	private static File folder = null;

	public static synchronized void start() throws Exception
	{
		if (folder != null)
			return;

		for (int i=0;i<DATA.length;i++)
			DATA[i] = (byte)(i * 31);
		// A fresh temporary folder under target holds the files that StandIns is given.
		folder = Files.createTempDirectory(Paths.get("target"), "standins").toFile();
		new File(folder, "media/dir").mkdirs();
		Files.write(new File(folder, "media/dir/a.bin").toPath(), DATA);
		Files.write(new File(folder, "media/dir/b.bin").toPath(), DATA);

		StandIns standIns = new StandIns(folder, 0, 0);
		// System properties read by the AWS SDK, so every client built later in the JVM uses these
		// endpoints and computes and checks checksums only when required.
		System.setProperty("aws.endpointUrlS3", standIns.getS3Endpoint());
		System.setProperty("aws.endpointUrlSts", standIns.getStsEndpoint());
		System.setProperty("aws.requestChecksumCalculation", "when_required");
		System.setProperty("aws.responseChecksumValidation", "when_required");
	}

	public static WMSProperties settings()
	{
		WMSProperties properties = new WMSProperties();
		properties.setProperty("bucketName", "media");
		properties.setProperty("bucketRegion", "us-east-1");
		properties.setProperty("awsAccessKeyId", StandIns.ACCESS_KEY);
		properties.setProperty("awsSecretAccessKey", StandIns.SECRET_KEY);
		// No retries, so a failing call returns its status at once, as headAnswersTheFailureStatus
		// expects.
		properties.setProperty("maxRetries", "0");
		return properties;
	}
}
