package com.oblatix.sports.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest {
	@Test
	public void groupIdOnlyForBurstPhotoNamesAndNoPhotoNameThrows() {
		assertEquals(1, MediaDatabase.parseGroupId(2, "G0010023"));
		assertEquals(12, MediaDatabase.parseGroupId(2, "G0120001"));
		assertEquals(0, MediaDatabase.parseGroupId(1, "G0010023")); // videos have no group
		assertEquals(0, MediaDatabase.parseGroupId(2, "GEYE0002"));
		assertEquals(0, MediaDatabase.parseGroupId(2, "G0000001"));
		assertEquals(0, MediaDatabase.parseGroupId(2, "GOPR0001"));
		assertEquals(0, MediaDatabase.parseGroupId(2, "G12"));
		assertEquals(0, MediaDatabase.parseGroupId(2, "G"));
	}
}
