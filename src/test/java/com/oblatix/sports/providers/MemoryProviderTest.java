/*
 * Checks the static device status in DeviceUtils: it starts at -1, status 0 counts as ok, and a
 * stored value is read back.
 */
package com.oblatix.sports.providers;

import static org.junit.Assert.*;

import com.oblatix.sports.common.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryProviderTest {

	@Test
	public void answersDeviceStatus() {
		assertEquals(-1, DeviceUtils.getStatus());
		DeviceUtils.updateStatus(0);
		assertTrue(DeviceUtils.isStatusOk());
		DeviceUtils.updateStatus(1);
		assertEquals(1, DeviceUtils.getStatus());
	}
}
