package com.oblatix.sports;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.ResponseListener2;
import com.oblatix.sports.data.CameraData;
import com.oblatix.sports.data.MediaDatabase;

import stubs.camera.StandInCamera;

/** Test support: the phone on the camera's Wi-Fi, and the stand-in camera on this machine's loopback. */
public class TestCamera {
	/** The loopback address the stand-in camera binds (system property camera.host). */
	public static String host() {
		return System.getProperty("camera.host", "127.0.0.1");
	}

	/** Puts the phone on the camera's Wi-Fi: Wi-Fi connected, address 10.15.12.20. */
	public static void joinCameraWifi() {
		Context c = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marked both connected and available, and set as both the Wi-Fi entry and the active
		// network, so either lookup sees Wi-Fi up.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		// The current info is reused with only its address changed, then installed again as the
		// connection.
		WifiInfo info = wm.getConnectionInfo();
		shadowOf(info).setInetAddress(addr(10, 15, 12, 20));
		shadowOf(wm).setConnectionInfo(info);
	}

	private static java.net.InetAddress addr(int a, int b, int c, int d) {
		try {
			return java.net.InetAddress.getByAddress(new byte[]{(byte) a, (byte) b, (byte) c, (byte) d});
		} catch (Exception e) {
			// getByAddress fails only on a wrong array length, which four bytes never are.
			throw new RuntimeException(e);
		}
	}

	/** Each test's application, kept from the collector: DomorApplication.finalize() closes the camera database,
	 *  which would close the running test's (on a device the application is never collected). */
	static final java.util.List<Object> APPS = new java.util.ArrayList<Object>();

	/** Starts the stand-in camera on its usual ports with a fresh copy of the sample card, and points camera_host at it. */
	public static StandInCamera start() throws Exception {
		APPS.add(RuntimeEnvironment.getApplication());
		// A new temporary card on every call, so files one test deletes or adds never reach the
		// next test.
		File card = Files.createTempDirectory("card").toFile();
		StandInCamera.copyTree(new File("stubs/camera/DCIM"), new File(card, "DCIM"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("camera_host", host()).commit();
		joinCameraWifi();
		// The preferences and Wi-Fi are already in place when the camera starts listening.
		return StandInCamera.start(7878, 80, 21, card);
	}

	/** Starts the stand-in camera and links the app to it the way MainActivity.connectToCamera does, until logged in. */
	public static StandInCamera startAndLogIn() throws Exception {
		StandInCamera camera = start();
		// An array, so the anonymous listener can set the flag.
		final boolean[] loggedIn = {false};
		DomorApplication.getInstance().initDeviceManager(new ResponseListener2() {
			public boolean onResponse(JSONObject r, int msgId, int rval) { return false; }
			public boolean onNotify(JSONObject n) { return false; }
			// State 0 is taken as logged in; the OR keeps the flag true once it has been seen.
			public boolean onStateChanged(int state) { loggedIn[0] |= state == 0; return false; }
		});
		CameraData.reset();
		MediaDatabase.reopenDatabase();
		// Up to 200 rounds of 50 ms, about 10 s, each one running the posts queued on the main
		// looper so callbacks delivered through it fire.
		for (int i = 0; i < 200 && !loggedIn[0]; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		if (!loggedIn[0]) throw new AssertionError("no login");
		return camera;
	}
}
