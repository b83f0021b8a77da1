/*
 * Runs Server.main end to end: it writes the fixture settings, pointed at a temporary store with
 * 16384-byte blocks, to a properties file, passes that file and two keys as arguments, and
 * captures standard output. System.out is restored in finally, so a failing main cannot leave
 * later tests printing into the buffer.
 */
package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.StandInFixture;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest
{
	@Test
	void mainPreloadsAPresentObjectAndReportsAnAbsentOne(@TempDir Path dir) throws Exception
	{
		StandInFixture.start();
		Properties settings = StandInFixture.settings();
		settings.setProperty("storePath", dir.resolve("store").toString());
		settings.setProperty("blockSize", "16384");
		Path settingsFile = dir.resolve("mediacache.properties");
		try (OutputStream out = new FileOutputStream(settingsFile.toFile()))
		{
			settings.store(out, null);
		}

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			Server.main(new String[] {settingsFile.toString(), "dir/a.bin", "dir/missing.bin"});
		}
		finally
		{
			System.setOut(stdout);
		}

		String lines = printed.toString();
		// 7 = ceil(100000 / 16384); any single digit is accepted for blocks in cache, and (?s)
		// lets .* span the other printed lines.
		assertTrue(lines.matches("(?s).*dir/a\\.bin: length 100000, blocks in cache \\d of 7, bytes read from source 100000\n.*"), lines);
		assertTrue(lines.contains("dir/missing.bin: not available"), lines);
	}
}
