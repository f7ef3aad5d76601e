/*
 * Checks that the manifest registers EventBusReceiver for connectivity broadcasts. It asks the
 * package manager for every receiver of CONNECTIVITY_ACTION.
 */
package com.oblatix.sports.social.broadcast;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventBusReceiverTest {

	@Test
	public void registeredForConnectivityChanges() {
		boolean found = false;
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager()
				.queryBroadcastReceivers(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), 0)) {
			// Any match sets found, so other receivers of the same action do not matter.
			found |= r.activityInfo.name.equals(EventBusReceiver.class.getName());
		}
		assertTrue(found);
	}
}
