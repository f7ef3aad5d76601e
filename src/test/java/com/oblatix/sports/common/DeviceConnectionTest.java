package com.oblatix.sports.common;

import static org.junit.Assert.*;

import com.oblatix.sports.TestCamera;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {
	StandInCamera camera;
	SyncDeviceConnection link;
	final CountDownLatch loggedIn = new CountDownLatch(1), notified = new CountDownLatch(1);

	@Before
	public void connect() throws Exception {
		camera = TestCamera.start();
		link = new SyncDeviceConnection(RuntimeEnvironment.getApplication());
		link.addListener(new ResponseListener2() {
			public boolean onResponse(JSONObject r, int msgId, int rval) { return false; }
			public boolean onNotify(JSONObject n) { notified.countDown(); return false; }
			public boolean onStateChanged(int state) { if (state == 0) loggedIn.countDown(); return false; }
		});
		link.start();
		for (int i = 0; i < 100 && loggedIn.getCount() > 0; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertEquals(0, loggedIn.getCount());
	}

	@After
	public void close() throws Exception {
		link.destroy();
		camera.close();
	}

	@Test
	public void logsInAndBlockingRequestGetsReply() throws Exception {
		JSONObject reply = link.sendRequest(1025, null, null, null, 5000);
		assertNotNull(reply);
		assertEquals(1025, reply.getInt("msg_id"));
		JSONObject listing = link.sendRequest(new JSONObject().put("msg_id", 1282).put("param", "/tmp/fuse_d/DCIM/"), 5000);
		assertNotNull(listing);
		camera.event("Notify_Battery_Level", "25%");
		for (int i = 0; i < 100 && notified.getCount() > 0; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertEquals(0, notified.getCount());
	}
}
