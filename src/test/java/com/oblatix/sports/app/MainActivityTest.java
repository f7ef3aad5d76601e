package com.oblatix.sports.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.geonaute.geyeconnect.R;
import com.oblatix.sports.TestCamera;
import com.oblatix.sports.device.ConnectHelpHtmlActivity;
import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.device.utils.FirmwareUpgradeChecker;
import com.oblatix.sports.gallery.LocalAlbumActivity;
import com.oblatix.sports.social.settings.AppSettings;
import com.oblatix.sports.widget.LoadingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	StandInCamera camera;

	static MainActivity open() {
		Context c = RuntimeEnvironment.getApplication();
		// setup takes the activity through create, start and resume, so its views are ready for
		// clicks.
		return Robolectric.buildActivity(MainActivity.class, new Intent(c, MainActivity.class)).setup().get();
	}

	static String next(android.app.Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Pops one started intent and returns its class name when it has a component, otherwise
		// its action (as for Wi-Fi settings), or null when none is queued.
		return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
	}

	@After
	public void close() {
		DomorApplication app = DomorApplication.getInstance();
		// Set only once a connect path has created one, hence the null check.
		if (app.deviceManager != null) app.deviceManager.destroy();
		if (camera != null) camera.close();
	}

	@Test
	public void albumAndSettingsButtonsOpenTheirScreens() {
		MainActivity main = open();
		main.findViewById(R.id.image_ablum).performClick();
		assertEquals(LocalAlbumActivity.class.getName(), next(main));
		main.findViewById(R.id.app_settings).performClick();
		assertEquals(AppSettings.class.getName(), next(main));
	}

	@Test
	public void connectOnCameraWifiOpensCameraScreenOnceLoggedIn() throws Exception {
		// The camera and the phone's Wi-Fi are set up before the activity opens, so the click
		// takes the on-network path.
		camera = TestCamera.start();
		MainActivity main = open();
		main.findViewById(R.id.image_connect_camera).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof LoadingDialog && d.isShowing());
		assertNotNull(DomorApplication.getInstance().deviceManager);
		String opened = null;
		// Up to 200 rounds of 25 ms, about 5 s, for the login to finish and the camera screen to
		// start.
		for (int i = 0; i < 200 && opened == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
			opened = next(main);
		}
		assertEquals(S5CameraActivity.class.getName(), opened);
		ShadowLooper.idleMainLooper(); // the link's thread posts the dismiss
		assertFalse(d.isShowing());
	}

	@Test
	public void connectOffCameraWifiShowsHelpDialog() {
		MainActivity main = open();
		main.findViewById(R.id.image_connect_camera).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The right button sends the user to Wi-Fi settings and dismisses the dialog.
		d.findViewById(R.id.right_btn).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, next(main));
		assertFalse(d.isShowing());
		main.findViewById(R.id.image_connect_camera).performClick();
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.left_btn).performClick();
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(ConnectHelpHtmlActivity.class.getName(), help.getComponent().getClassName());
		assertFalse(d.isShowing());
		// Built from the very intent MainActivity sent, so the checked URL is the one MainActivity
		// passed.
		ConnectHelpHtmlActivity page = Robolectric.buildActivity(ConnectHelpHtmlActivity.class, help).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.webview_club)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file:///android_asset/guide/index.html?languageCode=en&os=android"));
		main.findViewById(R.id.image_connect_camera).performClick();
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.img_close).performClick();
		assertFalse(d.isShowing());
		// Earlier intents were already taken by next and getNextStartedActivity, so null here
		// means the close button started nothing.
		assertNull(next(main));
	}

	@Test
	public void upgradeTipShowsWhileUpdateFlagged() {
		// The flag is saved before open so the first layout shows the tip; clearing it takes
		// effect only after the main looper runs.
		FirmwareUpgradeChecker.getInstance().saveUpgradeFlag(true);
		MainActivity main = open();
		View tip = main.findViewById(R.id.img_device_upgrade_tip);
		assertEquals(View.VISIBLE, tip.getVisibility());
		FirmwareUpgradeChecker.getInstance().saveUpgradeFlag(false);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, tip.getVisibility());
	}

	@Test
	public void locationUpdatesAreKept() {
		MainActivity main = open();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(4.8);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		// A delta of 0 means the stored fix must carry the exact latitude.
		assertEquals(45.5, DomorApplication.lastLocation.getLatitude(), 0);
	}

	@Test
	public void firstBackShowsExitToastAndStays() {
		MainActivity main = open();
		// A single press only; the test checks the toast and that the activity is still running.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.exit_by_2click), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}
}
