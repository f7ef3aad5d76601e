/*
 * Drives S5CameraActivity under Robolectric against a camera started by TestCamera, whose recorded
 * requests are the main evidence of what the screen sent. Each test either acts on a view or makes
 * the camera emit an event, then polls until both the expected msg_id and the expected view state
 * are present. Setup logs the app's device manager in first, then builds the activity and waits
 * for request 1025 and a filled settings title, so every test starts from a screen that has
 * already read its mode. waitFor alternates main-looper idling with real sleeps, because replies
 * arrive on other threads and reach the views only through posts to the UI thread. Teardown
 * destroys the screen unless it is already gone, then closes the camera.
 */
package com.oblatix.sports.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;
import com.oblatix.sports.TestCamera;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.ResponseListener2;
import com.oblatix.sports.device.S5SettingFragment.SettingItem;
import com.oblatix.sports.device.widget.CaptureModeLayout;
import com.oblatix.sports.device.upgrade.DeviceFirmWareService;
import com.oblatix.sports.device.utils.FirmwareUpgradeChecker;
import com.oblatix.sports.device.widget.QuickSettingDialog;
import com.oblatix.sports.widget.ConfirmInfoDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.hik.np.NPClient;

import stubs.camera.StandInCamera;
import stubs.cloud.CloudReplacement;

@RunWith(RobolectricTestRunner.class)
public class S5CameraActivityTest {
	/**
	 * Holds every request the screen sent, in order; the helpers below read msg_id out of these
	 * maps.
	 */
	StandInCamera camera;
	ActivityController<S5CameraActivity> controller;
	S5CameraActivity activity;
	/**
	 * Written from the device manager's callback thread and read by the polling loop, hence
	 * volatile.
	 */
	volatile boolean loggedIn;

	/**
	 * Polls for up to 400 rounds of 25 ms, about 10 s of sleep, idling the main looper each round
	 * so posted UI updates run. The final check is repeated outside the loop, so a timeout fails
	 * with the request list as its message.
	 */
	void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		assertTrue(camera.requests.toString(), done.call());
	}

	/**
	 * msg_id is cast through Number so that it works whichever numeric type the parsed request
	 * holds.
	 */
	List<Integer> ids() {
		List<Integer> out = new ArrayList<>();
		for (Map<?, ?> q : camera.requests) out.add(((Number) q.get("msg_id")).intValue());
		return out;
	}

	@Before
	public void open() throws Exception {
		// The camera must be running before initDeviceManager, which connects to it right away.
		camera = TestCamera.start();
		DomorApplication.getInstance().initDeviceManager(new ResponseListener2() {
			public boolean onResponse(JSONObject r, int msgId, int rval) { return false; }
			public boolean onNotify(JSONObject n) { return false; }
			// `|=` keeps the flag set once state 0 has been seen, even if a later state change
			// follows.
			public boolean onStateChanged(int state) { loggedIn |= state == 0; return false; }
		});
		// The screen is opened only after login, so its opening requests go out over a live link.
		waitFor(() -> loggedIn);
		openScreen();
	}

	/** Lets the camera's notices that follow a reply arrive, as they do before a person taps again. */
	static void settle() throws Exception {
		// A fixed real-time pause followed by one idle, unlike waitFor, because there is no
		// condition to poll for.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
	}

	void openScreen() throws Exception {
		// setup() runs create, start and resume, so the screen sends its opening requests here.
		controller = Robolectric.buildActivity(S5CameraActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), S5CameraActivity.class)).setup();
		activity = controller.get();
		// Request 1025 plus a non-empty title is the sign that the screen finished reading its
		// current mode.
		waitFor(() -> ids().contains(1025) && ((TextView) activity.findViewById(R.id.parameter_setting_title)).length() > 0);
	}

	@After
	public void close() {
		// A test may already have closed the screen, as powerOffClosesScreen does, and destroying
		// it twice would throw.
		if (!activity.isDestroyed()) controller.pause().stop().destroy();
		camera.close();
	}

	void click(int id) { activity.findViewById(id).performClick(); }

	/**
	 * Returns -1 when the id was never sent, so comparisons such as last(1025) > sw also show the
	 * order of requests.
	 */
	int last(int msgId) { return ids().lastIndexOf(msgId); }

	@Test
	public void opensWithModesStatusAndLiveView() throws Exception {
		// 1539 is the read that the firmware test below calls the camera version read at opening.
		assertTrue(ids().containsAll(List.of(1024, 1539, 1025)));
		assertEquals(activity.getString(R.string.mode_video),
				((TextView) ((ViewGroup) activity.findViewById(R.id.panel_mode)).getChildAt(0)).getText().toString());
		assertEquals("1080P/30FPS", ((TextView) activity.findViewById(R.id.parameter_setting_title)).getText().toString());
		assertEquals(R.drawable.battery_04, shadowOf(((ImageView) activity.findViewById(R.id.image_battery_icon)).getDrawable()).getCreatedFromResId());
		assertTrue(((TextView) activity.findViewById(R.id.sdcard_status_info)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.img_eis).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.img_wide).getVisibility());
		SurfaceView surface = activity.findViewById(R.id.player_surface);
		// Robolectric never creates a real surface, so the holder's callbacks are called by hand
		// to let the player attach.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(surface.getHolder());
		// Clearing it first proves that the URL asserted below comes from this preview notice and
		// not from an earlier one.
		NPClient.getInstance().lastUrl = null;
		camera.event("Notify_Preview", null, "preview", "start");
		waitFor(() -> activity.playEnabled);
		assertEquals("rtsp://" + TestCamera.host() + "/live", NPClient.getInstance().lastUrl);
	}

	void stripSettled() {
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // the strip's scroll settles over two drawn frames
		View root = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size; drawing into it is what lets the
		// strip's scroll complete.
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
		root.draw(new Canvas(frame));
	}

	@Test
	public void tappingModeStripSwitchesMode() throws Exception {
		// Without this the strip's children may not be placed yet, and child 2 would not be the
		// Photo entry.
		stripSettled();
		((ViewGroup) activity.findViewById(R.id.panel_mode)).getChildAt(2).performClick();
		waitFor(() -> "12M".equals(((TextView) activity.findViewById(R.id.parameter_setting_title)).getText().toString()));
		// Child 2 maps to param "Photo", and the mode read (1025) must follow that switch so the
		// title shows the new mode.
		int sw = last(1040);
		assertEquals("Photo", camera.requests.get(sw).get("param"));
		assertTrue(last(1025) > sw);
		assertEquals(2, ((CaptureModeLayout) activity.findViewById(R.id.panel_mode)).getSelected());
	}

	@Test
	public void shutterTakesPhotoInPhotoMode() throws Exception {
		// Switching by camera notice instead of by tap checks that the screen follows a mode
		// change made on the camera.
		camera.event("Notify_Switch_Mode", "Photo");
		waitFor(() -> "12M".equals(((TextView) activity.findViewById(R.id.parameter_setting_title)).getText().toString()));
		// Counts the files before the shot, so the later check needs only the number added, which
		// the test expects to be two.
		int files = camera.cardFolder().toPath().resolve("DCIM/100GEYES").toFile().list().length;
		ImageView album = activity.findViewById(R.id.btn_album);
		Drawable before = album.getDrawable();
		click(R.id.btn_capture);
		// The shutter is disabled at once on tap and is enabled again only when the capture
		// finishes, which blocks a second shot.
		assertFalse(activity.findViewById(R.id.btn_capture).isEnabled());
		waitFor(() -> ids().contains(1088) && activity.findViewById(R.id.btn_capture).isEnabled());
		assertEquals(files + 2, camera.cardFolder().toPath().resolve("DCIM/100GEYES").toFile().list().length);
		// the album thumbnail flips to the preview embedded in the new JPG
		waitFor(() -> { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); return album.getDrawable() != before; });
		// a timer shot, the shutter held meanwhile, whose photo ends inside its EXIF segment: the shutter comes back
		java.nio.file.Files.write(camera.cardFolder().toPath().resolve("DCIM/100GEYES/GEYE0099.JPG"),
				new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, 0x10, 0x00, 0x45, 0x78});
		// Disabling the shutter by hand puts the screen in the state of a timer shot in progress.
		activity.findViewById(R.id.btn_capture).setEnabled(false);
		// The path is the camera-side path; the screen maps it to the card folder file written
		// above.
		camera.event("Notify_Single_Complete", "/tmp/fuse_d/DCIM/100GEYES/GEYE0099.JPG");
		waitFor(() -> activity.findViewById(R.id.btn_capture).isEnabled());
	}

	@Test
	public void shutterRecordsVideoWithPauseAndResume() throws Exception {
		ImageView album = activity.findViewById(R.id.btn_album);
		Drawable before = album.getDrawable();
		click(R.id.btn_capture);
		waitFor(() -> ids().contains(1072) && activity.findViewById(R.id.btn_pause_resume_video).getVisibility() == View.VISIBLE);
		// Each tap waits for the camera's follow-up notices, otherwise the next tap would race
		// with the state they set.
		settle();
		click(R.id.btn_pause_resume_video);
		waitFor(() -> ids().contains(1138) && activity.findViewById(R.id.btn_pause_resume_video).isEnabled());
		settle();
		click(R.id.btn_pause_resume_video);
		waitFor(() -> ids().contains(1139) && activity.findViewById(R.id.btn_pause_resume_video).isEnabled());
		settle();
		click(R.id.btn_capture);
		waitFor(() -> ids().contains(1073));
		// Idling 100 ms per round advances the looper clock, so delayed thumbnail work also gets
		// to run.
		waitFor(() -> { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); return album.getDrawable() != before; });
		assertEquals(View.VISIBLE, album.getVisibility());
	}

	@Test
	public void quickSettingChangeSendsSetAndRereads() throws Exception {
		click(R.id.parameter_setting_title);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof QuickSettingDialog && ShadowDialog.getLatestDialog().isShowing());
		// Opening the dialog rereads the current mode's group: request 3 for "Video" at tier
		// "Setup".
		Map<?, ?> ask = camera.requests.get(last(3));
		assertEquals("Video", ask.get("param"));
		assertEquals("Setup", ask.get("tier"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.list_setting);
		// measure and layout make the ListView create its row views, so getChildAt(2) exists.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		int before = ids().size();
		list.getChildAt(2).findViewById(R.id.btn_switch).performClick();
		// This loop waits only on camera traffic and does not idle the looper, so the UI thread
		// has not yet handled the replies.
		for (int i = 0; i < 400 && !(last(2) >= before && last(3) > last(2)); i++) Thread.sleep(25);
		Thread.sleep(300);
		// Still "On" here, although the set and the reread have both gone out, shows the row
		// values are not changed from the network thread.
		assertEquals("On", ((SettingItem) list.getAdapter().getItem(2)).value); // the rows change only back on the UI thread
		waitFor(() -> last(2) >= before && last(3) > last(2) && "Off".equals(((SettingItem) list.getAdapter().getItem(2)).value));
		Map<?, ?> set = camera.requests.get(last(2));
		assertEquals("EIS", set.get("type"));
		assertEquals("Off", set.get("param"));
		dialog.dismiss();
		// Closing the dialog must refresh the status icons: EIS off hides img_eis, which was
		// visible on opening.
		waitFor(() -> activity.findViewById(R.id.img_eis).getVisibility() == View.GONE);
	}

	@Test
	public void notificationUpdatesBattery() throws Exception {
		camera.event("Notify_Battery_Level", "25%");
		ImageView battery = activity.findViewById(R.id.image_battery_icon);
		// On opening the screen shows battery_04; a 25% notice must switch the icon to battery_01.
		waitFor(() -> shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.battery_01);
	}

	@Test
	public void powerOffClosesScreen() throws Exception {
		camera.event("Notify_Power_Off", null);
		waitFor(() -> activity.isFinishing());
	}

	@Test
	public void albumAndSettingsButtonsOpenTheirScreens() throws Exception {
		click(R.id.btn_album);
		Intent album = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraAlbum.class.getName(), album.getComponent().getClassName());
		// The album screen is told that it is browsing the connected camera.
		assertTrue(album.getBooleanExtra("album-online", false));
		click(R.id.btn_setting);
		assertEquals(S5SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadedNewerFirmwarePromptsUpgradeOnOpening() throws Exception {
		CloudReplacement cloud = CloudReplacement.start(0, new File("stubs/cloud"));
		try {
			// The cloud client reads its base URL from this preference.
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("cloud_base_url", cloud.baseUrl()).commit();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// as the firmware screen checks and downloads, against the camera version read at opening (1539)
			FirmwareUpgradeChecker.upgradeStatus = 0;
			// Checks the cloud against the camera version the screen read at opening, as the
			// settings firmware screen does.
			FirmwareUpgradeChecker.getInstance().checkFirmwareUpgrade(false);
			waitFor(() -> FirmwareUpgradeChecker.upgradeStatus == 3);
			Intent download = new Intent(activity, DeviceFirmWareService.class).putExtra("extra_type", 5);
			ServiceController<DeviceFirmWareService> service = Robolectric.buildService(DeviceFirmWareService.class, download);
			// Runs the download through the service's normal start path; status 7 is the value it
			// leaves once a package is downloaded.
			service.create().startCommand(0, 1);
			waitFor(() -> FirmwareUpgradeChecker.upgradeStatus == 7);
			service.destroy();
		} finally {
			cloud.close();
		}
		controller.pause().stop(); // left for the firmware screen; the camera screen opens again
		// A new activity is built on the old controller's place, so teardown only destroys this
		// one.
		openScreen();
		// With a newer package already on the phone, opening the screen again must prompt with its
		// version.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmInfoDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(activity.getString(R.string.have_new_upgrade_firmware, "3.0.1"),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void swipingPreviewSwitchesMode() throws Exception {
		stripSettled();
		View surface = activity.findViewById(R.id.player_surface);
		// A press at x=400 and a move to x=100 50 ms later make a 300 px leftward drag on the
		// preview.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 200, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		// The drag moves one entry along the strip, to index 1, whose switch param is
		// "Slowmotion"; the mode read must follow the switch.
		waitFor(() -> last(1040) >= 0 && last(1025) > last(1040)
				&& ((CaptureModeLayout) activity.findViewById(R.id.panel_mode)).getSelected() == 1);
		assertEquals("Slowmotion", camera.requests.get(last(1040)).get("param"));
	}

	void key(int code) { activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); }

	/**
	 * Changes mode from the camera side and waits until the title shows that mode's setting.
	 */
	void mode(String flow, String title) throws Exception {
		camera.event("Notify_Switch_Mode", flow);
		waitFor(() -> title.equals(((TextView) activity.findViewById(R.id.parameter_setting_title)).getText().toString()));
	}

	@Test
	public void volumeKeyShootsBurstAndTimelapse() throws Exception {
		View shutter = activity.findViewById(R.id.btn_capture);
		mode("Burst", "3 Photos / 1 s");
		// Either volume key works as the shutter: here it fires a burst (1104) in Burst mode.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// Volume up starts the time-lapse (1120), which must then show exactly one elapsed-time
		// overlay.
		waitFor(() -> ids().contains(1104) && shutter.isEnabled()); // enabled again when the burst completes
		mode("tlvideo", "Every 1 s");
		key(KeyEvent.KEYCODE_VOLUME_UP);
		waitFor(() -> ids().contains(1120) && shutter.isEnabled());
		settle(); // the camera's start notice follows its reply
		assertEquals(1, overlays());
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// A second press stops it (1121 after 1120) and must remove the overlay, not leave it
		// behind.
		waitFor(() -> last(1121) > last(1120) && overlays() == 0);
	}

	/** The elapsed-time overlays shown under the preview. */
	int overlays() {
		// Counts the children of root_view that contain a working-time text, so a duplicated
		// overlay would show as 2.
		ViewGroup root = activity.findViewById(R.id.root_view);
		int n = 0;
		for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i).findViewById(R.id.text_working_time) != null) n++;
		return n;
	}

	@Test
	public void cardNoticeBeforeTheModeListIsShown() throws Exception {
		// The first screen is stopped but not destroyed; this test then works only with the second
		// one.
		controller.pause().stop();
		// Holding the camera object's monitor keeps it from answering, so the card notice reaches
		// the screen before its mode list does.
		synchronized (camera) { // the camera answers nothing meanwhile, so its card notice comes before the mode list
			controller = Robolectric.buildActivity(S5CameraActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), S5CameraActivity.class)).setup();
			activity = controller.get();
			camera.event("Notify_Sd_Card", "full");
			waitFor(() -> activity.getString(R.string.camera_sdcard_is_full).equals(
					((TextView) activity.findViewById(R.id.sdcard_status_info)).getText().toString()));
		}
		// Once the lock is released the screen must still complete its opening reads in order,
		// 1024 then 1025.
		waitFor(() -> last(1025) > last(1024) && ((TextView) activity.findViewById(R.id.parameter_setting_title)).length() > 0);
	}

	@Test
	public void volumeKeyRecordsWithPhotoWhileRecording() throws Exception {
		View pic = activity.findViewById(R.id.btn_pic);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// The photo button appears during recording only when the camera reports that photos are
		// allowed while recording.
		waitFor(() -> ids().contains(1072) && pic.getVisibility() == View.VISIBLE); // the camera reports PicInVideo 1
		settle();
		pic.performClick();
		// A photo taken during recording is request 1088, sent after the record start (1072).
		waitFor(() -> last(1088) > last(1072));
		settle();
		key(KeyEvent.KEYCODE_VOLUME_UP);
		// Stopping (1073) must hide the photo button again.
		waitFor(() -> last(1073) > last(1088) && pic.getVisibility() == View.GONE);
	}

	@Test
	public void usbAndTemperatureNoticesShowTheirWarnings() throws Exception {
		View usb = activity.findViewById(R.id.shutdown_layout);
		// A PC USB link covers the screen with shutdown_layout and its message; a USB-none notice
		// removes it.
		camera.event("Notify_Usb_Pc", null);
		waitFor(() -> usb.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.camera_usb_pc), ((TextView) activity.findViewById(R.id.text_shut_down)).getText().toString());
		camera.event("Notify_Usb_None", "100%");
		waitFor(() -> usb.getVisibility() == View.GONE);
		camera.event("Notify_Serious_Warning", "Temperature High");
		// A serious temperature warning shows both the thermometer icon and a confirm dialog
		// titled with the warning.
		waitFor(() -> activity.findViewById(R.id.image_thermometer).getVisibility() == View.VISIBLE
				&& ShadowDialog.getLatestDialog() instanceof ConfirmInfoDialog);
		assertEquals(activity.getString(R.string.camera_temperature_high),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
	}
}
