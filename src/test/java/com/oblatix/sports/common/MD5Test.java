/*
 * Checks that MD5.computeMd5 hashes a file's bytes into 32 lowercase hex digits, keeping any
 * leading zeros. It also checks that an unreadable file yields null.
 */
package com.oblatix.sports.common;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MD5Test {
	/**
	 * Writes the text as UTF-8 bytes to a temporary file, because computeMd5 takes a File rather
	 * than a string.
	 */
	private static String md5Of(String text) throws Exception {
		File f = File.createTempFile("md5", ".bin");
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return MD5.computeMd5(f);
	}

	@Test
	public void digestsFileAndKeepsLeadingZeros() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5Of("abc"));
		// md5("363") starts with a zero byte: the hex text must still have 32 digits
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", md5Of("363"));
	}

	@Test
	public void missingFileGivesNull() {
		assertNull(MD5.computeMd5(new File("/nonexistent/firmware.bin")));
	}
}
