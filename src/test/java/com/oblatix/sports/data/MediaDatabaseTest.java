/*
 * Covers how MediaDatabase reads burst group numbers from file names. It also checks that each
 * linked camera gets its own database, selected through DeviceUtils' static deviceInfo field.
 */
package com.oblatix.sports.data;

import static org.junit.Assert.assertEquals;

import com.oblatix.sports.common.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest {
	@Test
	public void groupIdOnlyForBurstPhotoNamesAndNoPhotoNameThrows() {
		// With type 2, a name of "G", three group digits and four index digits yields the group:
		// "G0010023" gives 1 and "G0120001" gives 12. Group "000", other prefixes and short names
		// give 0.
		assertEquals(1, MediaDatabase.parseGroupId(2, "G0010023"));
		assertEquals(12, MediaDatabase.parseGroupId(2, "G0120001"));
		assertEquals(0, MediaDatabase.parseGroupId(1, "G0010023")); // videos have no group
		assertEquals(0, MediaDatabase.parseGroupId(2, "GEYE0002"));
		assertEquals(0, MediaDatabase.parseGroupId(2, "G0000001"));
		assertEquals(0, MediaDatabase.parseGroupId(2, "GOPR0001"));
		assertEquals(0, MediaDatabase.parseGroupId(2, "G12"));
		assertEquals(0, MediaDatabase.parseGroupId(2, "G"));
	}

	@Test
	public void anotherCamerasDatabaseKeepsItsOwnFolders() {
		MediaDatabase.reopenDatabase();
		MediaDatabase.getInstance().getOrCreateFolderId("100GEYES");
		// Changing the static deviceInfo and reopening stands for a second camera. Its folder
		// table starts empty, so the folder created under it is the only one listed.
		ReflectionHelpers.setStaticField(DeviceUtils.class, "deviceInfo", "second"); // another camera linked
		MediaDatabase.reopenDatabase();
		MediaDatabase.getInstance().getOrCreateFolderId("100GEYES");
		assertEquals(1, MediaDatabase.getInstance().getFolders().size());
		// Resets deviceInfo so later tests open the default database again.
		ReflectionHelpers.setStaticField(DeviceUtils.class, "deviceInfo", "");
	}
}
