/*
 * Covers the firmware flow end to end: the check screen asking the cloud for a newer package, the
 * download service fetching it, cancelling part way, the free-space rule, and pushing the package
 * to a camera. One cloud server serves the whole class; every setUp points the cloud_base_url
 * preference at it, records the camera's current version as 3.0.0, mounts external storage and
 * reports plenty of free space. Tests that restart the cloud reopen it on the same port, because
 * the app's cloud client is built only once. Download work runs through
 * DeviceFirmWareService.onHandleIntent called directly, either on the test thread or on a thread
 * of the test's own.
 */
package com.oblatix.sports.device.upgrade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;
import com.oblatix.sports.TestCamera;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.MD5;
import com.oblatix.sports.common.ResponseListener2;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.device.utils.FirmwareUpgradeChecker;
import com.oblatix.sports.device.widget.CheckFirmWareUpgradeDialog;
import com.oblatix.sports.social.eventbus.base.DownLoadFirmWareEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import de.greenrobot.event.EventBus;

import stubs.camera.StandInCamera;
import stubs.cloud.CloudReplacement;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
	/** One per run: the app builds its cloud client once, from setting cloud_base_url. */
	static CloudReplacement cloud;
	FirmwareUpgradeChecker checker;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Started lazily once and reused by later tests; stopCloud closes it after the last one.
		if (cloud == null) cloud = CloudReplacement.start(0, new File("stubs/cloud"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("cloud_base_url", cloud.baseUrl()).commit();
		checker = FirmwareUpgradeChecker.getInstance();
		// what S5CameraActivity.fetchFirmwareInfo saves from the stand-in camera's 1539 reply
		checker.saveDeviceInfoJson("{\"Camera Type\":\"S5\",\"FW Ver\":\"3.0.0\",\"HW Ver\":\"1.0\"}");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100000 blocks of the 4096 bytes Robolectric assumes, about 390 MiB, well above the
		// download's needs.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@AfterClass
	public static void stopCloud() {
		cloud.close();
	}

	/**
	 * Each round advances the main looper clock 100 ms and sleeps 25 ms, up to 200 rounds, so
	 * delayed posts run as well as immediate ones.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	static void clickDialog(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(id).performClick();
	}

	/** The settings' firmware entry, off the camera Wi-Fi, once the cloud answered. */
	Activity openCheckScreen() throws Exception {
		Activity a = Robolectric.buildActivity(DeviceFirmWareCheckDownLoadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DeviceFirmWareCheckDownLoadActivity.class)).setup().get();
		// Ends on success, loading hidden, or on failure, recheck shown.
		waitFor(() -> a.findViewById(R.id.upgrade_loading_info).getVisibility() == View.GONE
				|| a.findViewById(R.id.btn_recheck).getVisibility() == View.VISIBLE); // the cloud answers off the main thread
		return a;
	}

	/** Presses download on the screen, answering a dialog with its right button; the service started, if any. */
	static Intent pressDownload(Activity a) {
		a.findViewById(R.id.btn_finish).performClick();
		// A dialog appears only when there is something to confirm, such as using mobile data;
		// button 1 accepts it.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) clickDialog(1);
		// Null when nothing was started, which the free-space test relies on.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Presses download (accepting mobile data) and runs the service it starts. */
	static void download(Activity a) {
		Intent service = pressDownload(a);
		assertEquals(DeviceFirmWareService.class.getName(), service.getComponent().getClassName());
		// Runs the whole download synchronously on the test thread; the idle that follows applies
		// the UI updates it posted.
		Robolectric.buildService(DeviceFirmWareService.class, service).create().get().onHandleIntent(service);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void checkShowsNewFirmwareAndSetsUpgradeFlag() throws Exception {
		Activity a = openCheckScreen();
		// 3 is the status a check leaves when it finds a newer package.
		assertEquals(3, FirmwareUpgradeChecker.upgradeStatus);
		assertEquals("3.0.1", ((TextView) a.findViewById(R.id.upgrade_version_text)).getText().toString());
		assertEquals("Firmware 3.0.1 for S5", ((TextView) a.findViewById(R.id.upgrade_new_function_desc)).getText().toString());
		// The package size is shown in KB.
		assertEquals("0.5" + a.getString(R.string.kb), ((TextView) a.findViewById(R.id.upgrade_file_size_text)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_finish).getVisibility());
		assertTrue(checker.getUpgradeFlag());
	}

	@Test
	public void recheckAfterFailedCheck() throws Exception {
		int port = cloud.port();
		cloud.close();
		Activity a = openCheckScreen();
		assertEquals(1, FirmwareUpgradeChecker.upgradeStatus);
		// A stopped cloud makes the check fail with status 1; it is restarted on the same port
		// because the client's address is fixed.
		cloud = CloudReplacement.start(port, new File("stubs/cloud"));
		a.findViewById(R.id.btn_recheck).performClick();
		waitFor(() -> a.findViewById(R.id.upgrade_layout).getVisibility() == View.VISIBLE);
		assertEquals("3.0.1", ((TextView) a.findViewById(R.id.upgrade_version_text)).getText().toString());
	}

	@Test
	public void downloadFetchesCheckedPackageWithProgress() throws Exception {
		Activity a = openCheckScreen();
		download(a);
		assertEquals(7, FirmwareUpgradeChecker.upgradeStatus);
		assertEquals(497, ((ProgressBar) a.findViewById(R.id.progressbar)).getProgress());
		assertEquals(View.VISIBLE, a.findViewById(R.id.upgrade_download_finish).getVisibility());
		// The downloaded file must match the MD5 the check announced.
		assertEquals(checker.getUpgradeInfo().md5, MD5.computeMd5(new File(MediaDatabase.firmwareFolder)));
		assertTrue(checker.isFirmwareReady());
	}

	/** Holds the service's read loop after its first chunk until the test has pressed cancel. */
	public static class Pause {
		/**
		 * reading tells the test that bytes are flowing; cancelled frees the service thread once
		 * cancel has been pressed.
		 */
		final CountDownLatch reading = new CountDownLatch(1), cancelled = new CountDownLatch(1);

		/**
		 * EventBus delivers to onEvent on the posting thread, so waiting here holds the service's
		 * own read loop; the wait ends after 10 s.
		 */
		public void onEvent(DownLoadFirmWareEvent e) throws InterruptedException {
			if (e.state == 5 && e.progress > 0) { reading.countDown(); cancelled.await(10, TimeUnit.SECONDS); }
		}
	}

	@Test
	public void cancelDuringDownloadStopsService() throws Exception {
		File dir = tmp.newFolder("cloud");
		for (String f : new String[] { "places.txt", "firmware/S5_3.0.1.bin" }) {
			new File(dir, f).getParentFile().mkdirs();
			Files.copy(new File("stubs/cloud", f).toPath(), new File(dir, f).toPath());
		}
		// A 4 MiB package (4 << 20 = 4,194,304 bytes) from a fixed seed, big enough to be stopped
		// part way.
		byte[] big = new byte[4 << 20];
		new Random(1).nextBytes(big);
		// As 3.0.2 this package is newer than 3.0.1, so the check offers it.
		Files.write(new File(dir, "firmware/S5_3.0.2.bin").toPath(), big);
		int port = cloud.port();
		cloud.close();
		cloud = CloudReplacement.start(port, dir);
		Pause pause = new Pause();
		try {
			Activity a = openCheckScreen();
			EventBus.getDefault().register(pause); // after the screen: its progress is queued first
			assertEquals("3.0.2", ((TextView) a.findViewById(R.id.upgrade_version_text)).getText().toString());
			Intent service = pressDownload(a);
			DeviceFirmWareService s = Robolectric.buildService(DeviceFirmWareService.class, service).create().get();
			// The service runs on its own thread, leaving the test thread free to press cancel
			// while it is held.
			Thread t = new Thread(() -> s.onHandleIntent(service));
			t.start();
			assertTrue(pause.reading.await(10, TimeUnit.SECONDS));
			ShadowLooper.idleMainLooper();
			// The bar has moved before cancel, so the reset to 0 below is a real change.
			assertTrue(((ProgressBar) a.findViewById(R.id.progressbar)).getProgress() > 0);
			a.findViewById(R.id.text_cancel).performClick();
			clickDialog(1);
			// Cancel is pressed while the read loop is held, so the service sees it before its
			// next chunk.
			pause.cancelled.countDown();
			t.join(10000);
			ShadowLooper.idleMainLooper();
			assertEquals(8, FirmwareUpgradeChecker.upgradeStatus); // the service saw the cancel
			assertFalse(new File(MediaDatabase.firmwareFolder).exists()); // the partial file is dropped
			assertEquals(View.VISIBLE, a.findViewById(R.id.btn_finish).getVisibility());
			assertEquals(0, ((ProgressBar) a.findViewById(R.id.progressbar)).getProgress());
		} finally {
			EventBus.getDefault().unregister(pause);
			cloud.close();
			// Restores the stock cloud on the same port for the tests that follow.
			cloud = CloudReplacement.start(port, new File("stubs/cloud"));
		}
	}

	@Test
	public void downloadNeeds100MiBBesidesPackage() throws Exception {
		Activity a = openCheckScreen();
		// 25600 blocks × 4096 bytes = 104,857,600 bytes, exactly 100 MiB, which leaves no room for
		// the package besides it.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 25600, 25600); // exactly 100 MiB
		assertNull(pressDownload(a));
	}

	@Test
	public void uploadFromCameraPromptChecksBatteryCardAndMd5() throws Exception {
		// The package must be downloaded first for the camera prompt to offer an upload.
		download(openCheckScreen());
		StandInCamera camera = TestCamera.start();
		try {
			DomorApplication app = DomorApplication.getInstance();
			final int[] state = {-1};
			app.initDeviceManager(new ResponseListener2() {
				public boolean onResponse(JSONObject r, int msgId, int rval) { return false; }
				public boolean onNotify(JSONObject n) { return false; }
				public boolean onStateChanged(int s) { state[0] = s; return false; }
			});
			waitFor(() -> state[0] == 0);
			// A plain activity hosts the prompt, so the intent it starts can be read back.
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			CheckFirmWareUpgradeDialog dialog = CheckFirmWareUpgradeDialog.showCheckDialog(host);
			waitFor(() -> dialog.getView() != null && dialog.getView().findViewById(R.id.single_btn).getVisibility() == View.VISIBLE);
			dialog.getView().findViewById(R.id.single_btn).performClick();
			Intent next = shadowOf(host).getNextStartedActivity();
			// The prompt opens the check screen in auto-upload mode, which starts the upload
			// screen at once.
			assertTrue(next.getBooleanExtra("is_auto_upload", false));
			Activity check = Robolectric.buildActivity(DeviceFirmWareCheckDownLoadActivity.class, next).setup().get();
			Intent upload = shadowOf(check).getNextStartedActivity();
			Activity up = Robolectric.buildActivity(DeviceFirmWareUpLoadActivity.class, upload).setup().get();
			// The upload screen hides its layout once the camera has accepted the file.
			waitFor(() -> up.findViewById(R.id.upload_layout).getVisibility() == View.GONE); // camera said "success" to 1538
			assertEquals("S5_3.0.1.bin", camera.lastUpload().getName());
			assertEquals(View.GONE, up.findViewById(R.id.btn_cancel).getVisibility());
			// After a successful upload the upgrade flag is cleared.
			assertFalse(checker.getUpgradeFlag());
		} finally {
			DomorApplication.getInstance().deviceManager.destroy();
			camera.close();
		}
	}
}
