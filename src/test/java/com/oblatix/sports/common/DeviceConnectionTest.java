/*
 * Checks the camera link against a local camera served by TestCamera. Setup starts the camera,
 * builds a SyncDeviceConnection with a listener, and waits until a state change of 0 releases the
 * login latch. The test then drives blocking requests, a pushed notification and a request that
 * times out. A second test uploads a small file over FTP and reads it back from the camera's side.
 * Teardown destroys the link before closing the camera.
 */
package com.oblatix.sports.common;

import static org.junit.Assert.*;

import com.oblatix.sports.TestCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
	/**
	 * Each latch opens on its first countdown. notified opens on any notification. loggedIn opens
	 * only when the listener sees state 0.
	 */
	final CountDownLatch loggedIn = new CountDownLatch(1), notified = new CountDownLatch(1);

	@Before
	public void connect() throws Exception {
		camera = TestCamera.start();
		link = new SyncDeviceConnection(RuntimeEnvironment.getApplication());
		link.addListener(new ResponseListener2() {
			// Returning false from every callback leaves each event unclaimed. Replies to
			// sendRequest are still checked through the value that call returns.
			public boolean onResponse(JSONObject r, int msgId, int rval) { return false; }
			public boolean onNotify(JSONObject n) { notified.countDown(); return false; }
			public boolean onStateChanged(int state) { if (state == 0) loggedIn.countDown(); return false; }
		});
		link.start();
		// Polls at most 100 times, 50 ms apart, so setup waits about 5 s. Idling the main looper
		// on each pass lets work queued there, such as listener callbacks, run before the latch is
		// checked again.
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
		// The numeric form takes msg_id 1025 and a 5000 ms timeout. It returns the matching reply,
		// or null if none comes in time.
		JSONObject reply = link.sendRequest(1025, null, null, null, 5000);
		assertNotNull(reply);
		assertEquals(1025, reply.getInt("msg_id"));
		// A JSONObject request carries no seqnum: it must still get its own reply, after another request.
		JSONObject listing = link.sendRequest(new JSONObject().put("msg_id", 1282).put("param", "/tmp/fuse_d/DCIM/100GEYES/"), 5000);
		assertEquals(1282, listing.getInt("msg_id"));
		assertTrue(listing.getJSONArray("listing").toString().contains("GEYE0002.JPG"));
		// The camera pushes a battery event. The loop below waits up to about 5 s for onNotify to
		// release the notified latch.
		camera.event("Notify_Battery_Level", "25%");
		for (int i = 0; i < 100 && notified.getCount() > 0; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertEquals(0, notified.getCount());
		// the camera busy and silent: the call gives up at its own timeout, not at 10 s
		long start = System.currentTimeMillis();
		// Holding the camera's monitor keeps it from answering, since its replies wait on that
		// lock. The 1000 ms request must therefore return null.
		synchronized (camera) {
			assertNull(link.sendRequest(1025, null, null, null, 1000));
		}
		// Finishing well under 5 s shows the call's own 1000 ms timeout ended the wait.
		assertTrue(System.currentTimeMillis() - start < 5000);
		Thread.sleep(500); // its late reply comes in, and must not answer the next request
		assertEquals(1282, link.sendRequest(new JSONObject().put("msg_id", 1282).put("param", "/tmp/fuse_d/DCIM/100GEYES/"), 5000).getInt("msg_id"));
	}

	@Test
	public void ftpUploadStoresTheFile() throws Exception {
		File fw = File.createTempFile("S5_", ".bin");
		Files.write(fw.toPath(), "firmware".getBytes());
		List<String> steps = new ArrayList<>();
		FTPOption ftp = FTPOption.getInstance();
		ftp.setHost(DeviceUtils.getCameraHost());
		// The listener collects each progress message. The upload must return true, and one of the
		// messages must be "ftp upload success".
		assertTrue(ftp.upload(fw, 0, (message, transferred, file) -> steps.add(message)));
		assertTrue(steps.toString(), steps.contains("ftp upload success"));
		// The camera must record a file with the same name and the same bytes as the one sent.
		assertEquals(fw.getName(), camera.lastUpload().getName());
		assertEquals("firmware", new String(Files.readAllBytes(camera.lastUpload().toPath())));
	}
}
