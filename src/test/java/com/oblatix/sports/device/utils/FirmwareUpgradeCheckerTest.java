/*
 * Checks two behaviours of the shared firmware checker. The first is whether a candidate version
 * counts as newer, which depends on the device info saved just before. The second is whether a
 * downloaded package is kept or removed depending on its checksum.
 */
package com.oblatix.sports.device.utils;

import static org.junit.Assert.*;

import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.noconfusion.response.CameraUpgradeInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeCheckerTest {
	/**
	 * getInstance gives every test here the same object, so each test first saves the device or
	 * upgrade info its assertions rely on.
	 */
	final FirmwareUpgradeChecker checker = FirmwareUpgradeChecker.getInstance();

	@Test
	public void versionComparison() {
		// With these keys and no hardware version, versions below 3.0.0 are never reported newer,
		// as the 2.9.8 case shows.
		checker.saveDeviceInfoJson("{\"camera type\":\"S5\",\"firmware version\":\"3.0.0\"}"); // no hardware version
		assertTrue(checker.isNewerVersion("3.0.0", "3.0.1"));
		assertTrue(checker.isNewerVersion("3.0.9", "3.1.0"));
		assertFalse(checker.isNewerVersion("3.0.1", "3.0.1"));
		assertFalse(checker.isNewerVersion("3.0.1", "3.0.0"));
		assertFalse(checker.isNewerVersion("3.0.9", "3.0.10")); // lengths differ
		assertFalse(checker.isNewerVersion("2.9.8", "2.9.9")); // below the 3.0.0 cutoff
		// This device info spells its keys differently and carries a hardware version, which lets
		// 2.9.8 to 2.9.9 count as newer.
		checker.saveDeviceInfoJson("{\"Camera Type\":\"S5\",\"FW Ver\":\"2.9.8\",\"HW Ver\":\"1.0\"}");
		assertTrue(checker.isNewerVersion("2.9.8", "2.9.9")); // a hardware version lifts the cutoff
	}

	@Test
	public void md5CheckKeepsMatchingPackageAndDeletesOther() throws Exception {
		CameraUpgradeInfo info = new CameraUpgradeInfo();
		info.url = "http://127.0.0.1/firmware/S5_3.0.1.bin";
		// The digest is given in upper case, so the check passing below shows the comparison does
		// not depend on letter case.
		info.md5 = "900150983CD24FB0D6963F7D28E17F72"; // md5("abc"), upper case
		checker.saveUpgradeInfo(info);
		// After saveUpgradeInfo, firmwareFolder names the package file itself, which takes the
		// last path segment of the URL.
		File f = new File(MediaDatabase.firmwareFolder);
		assertEquals("S5_3.0.1.bin", f.getName());
		Files.write(f.toPath(), "abc".getBytes("UTF-8"));
		assertTrue(checker.isFirmwareDownloaded(info));
		// A single changed byte changes the digest, so the check returns false and also removes
		// the file.
		Files.write(f.toPath(), "abd".getBytes("UTF-8"));
		assertFalse(checker.isFirmwareDownloaded(info));
		assertFalse(f.exists());
	}
}
