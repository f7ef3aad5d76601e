/*
 * Computes a file's MD5 digest as a lowercase hex string. It returns null if the digest or the
 * file can't be opened, wraps read errors in a RuntimeException, and logs close errors.
 */
package com.oblatix.sports.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest helper
 *
 */
public class MD5 {

	/**
	 * 计算单个文件
	 * @param file
	 * @return 文件的MD5字符串
	 */
	public static String computeMd5(File file) {
		MessageDigest digest = null;		
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Logger.errorWithThrowable("MD5", "Exception while getting digest", e);			
			return null;
		}
		
		InputStream is = null;		
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Logger.errorWithThrowable("MD5", "Exception while getting FileInputStream", e);			
			return null;
		}
		
		byte[] buffer = new byte[8192];
		int read = 0;
		
		try {
			// read returns -1 at end of file, which ends the loop.
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();
			BigInteger bigInt = new BigInteger(1, md5sum);
			// toString(16) drops leading zeros, so a digest whose first byte is 0x0a gives 31
			// digits. Padding to 32 with spaces and replacing them with zeros restores the full
			// width.
			return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
		} catch (IOException e) {
			throw new RuntimeException("Unable to process file for MD5", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Logger.errorWithThrowable("MD5", "Exception on closing MD5 input stream", e);
			}
		}
	}
	
}
