/*
 * Tests the S3 SDK byte reader against StandIns. It covers head and read answers, the failure
 * status codes, and credentials from a profile file and from an assumed role. It also checks that
 * closing a role-based reader ends the client threads it started.
 */
package com.lanteza.wms.mediacache.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.StandInFixture;
import com.lanteza.stubs.StandIns;
import com.lanteza.util.WMSProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaCacheHTTPAmazonS3SDKByteReaderTest
{
	@BeforeAll
	static void startStandIns() throws Exception
	{
		// Runs once per test class; the fixture starts StandIns only on its first call in the JVM.
		StandInFixture.start();
	}

	// as the source makes it: settings first, then init; a null value removes a setting
	private static MediaCacheHTTPAmazonS3SDKByteReader reader(String... settings)
	{
		WMSProperties properties = StandInFixture.settings();
		// Arguments come as name, value pairs, so an odd count would index past the end.
		for (int i=0;i<settings.length;i+=2)
		{
			if (settings[i+1] == null)
				properties.remove(settings[i]);
			else
				properties.setProperty(settings[i], settings[i+1]);
		}
		MediaCacheHTTPAmazonS3SDKByteReader reader = new MediaCacheHTTPAmazonS3SDKByteReader();
		reader.setProperties(properties);
		reader.init();
		return reader;
	}

	private static void assertReachesObject(MediaCacheHTTPAmazonS3SDKByteReader reader)
	{
		// The key starts with "/", as MediaCacheItemHTTP builds it from the media name.
		MediaCacheHTTPByteReaderResult result = reader.head("/dir/a.bin");
		assertEquals(200, result.statusCode);
		assertEquals(StandInFixture.DATA.length, result.contentLength);
		// Closes the reader so tests do not leave its clients open.
		reader.close();
	}

	@Test
	void headAnswersLengthAndLastModified()
	{
		assertReachesObject(reader());
		// A second reader, used only to read lastModified from a fresh head.
		assertTrue(reader().head("/dir/a.bin").lastModified > 0);
	}

	@Test
	void headAnswersTheFailureStatus()
	{
		assertEquals(404, reader().head("/dir/missing.bin").statusCode);
		// A wrong secret should give 403 and an empty region 401, each as a status rather than an
		// exception.
		assertEquals(403, reader("awsSecretAccessKey", "wrong").head("/dir/a.bin").statusCode);
		assertEquals(401, reader("bucketRegion", "").head("/dir/a.bin").statusCode);

		// a reader's later failures answer too, not only its first
		MediaCacheHTTPAmazonS3SDKByteReader failing = reader();
		failing.head("/dir/missing.bin");
		assertEquals(404, failing.head("/dir/missing.bin").statusCode);
		// read reports the failure status the same way head does.
		assertEquals(404, failing.read("/dir/missing.bin", 0, 10).statusCode);
	}

	@Test
	void readReturnsTheFirstBytes()
	{
		// Offset 0 and 1000 bytes must equal the first 1000 bytes of DATA.
		MediaCacheHTTPByteReaderResult result = reader().read("/dir/a.bin", 0, 1000);
		assertEquals(200, result.statusCode);
		assertArrayEquals(Arrays.copyOf(StandInFixture.DATA, 1000), result.buffer);
		// past the object's end: only what it holds
		assertEquals(StandInFixture.DATA.length, reader().read("/dir/a.bin", 0, StandInFixture.DATA.length + 1000).contentLength);
	}

	@Test
	void credentialsFromProfileFileAndAssumedRole(@TempDir Path dir) throws Exception
	{
		Path credentials = dir.resolve("credentials");
		// A profile file with only a default section holding the StandIns keys.
		Files.writeString(credentials, "[default]\naws_access_key_id = " + StandIns.ACCESS_KEY + "\naws_secret_access_key = " + StandIns.SECRET_KEY + "\n");
		// Removing both keys leaves the profile file as the only source of credentials.
		assertReachesObject(reader("awsAccessKeyId", null, "awsSecretAccessKey", null, "awsProfilesCredentialsFilePath", credentials.toString()));

		// the base secret alone is refused: only the assumed role's keys reach the object
		assertReachesObject(reader("awsSecretAccessKey", "wrong", "awsRoleARN", "arn:aws:iam::000000000000:role/media", "awsAssumeRoleDuration", "900"));

		// a failed call builds the client again, each time with a role client that must be closed
		MediaCacheHTTPAmazonS3SDKByteReader role = reader("awsRoleARN", "arn:aws:iam::000000000000:role/media", "awsAssumeRoleDuration", "900");
		role.head("/dir/missing.bin");
		role.close();
		// Polls up to 100 times at 50 ms, about 5 seconds, for the client threads to end.
		for (int i=0;i<100 && roleClientThreadsLive();i++)
			Thread.sleep(50);
		assertFalse(roleClientThreadsLive());
	}

	private static boolean roleClientThreadsLive()
	{
		// Client threads are recognized by "NettyEventLoop" in their names, whichever reader
		// started them.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().contains("NettyEventLoop"));
	}
}
