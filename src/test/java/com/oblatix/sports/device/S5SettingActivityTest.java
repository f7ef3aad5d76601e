/*
 * Tests the camera settings screen: the rows built from the groups the camera returns, each row
 * kind's editor, and the requests each change sends. Setup starts the camera, waits for the device
 * manager to log in, then builds S5SettingActivity and waits until its list has an adapter, which
 * only happens after the group reads have been answered. Rows are looked up by key in the adapter
 * and built fresh with getView, so no layout pass is needed. Each change is checked twice: in the
 * recorded camera requests through sent(), and in the list's SettingItem values once the UI thread
 * has applied the replies.
 */
package com.oblatix.sports.device;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;
import com.oblatix.sports.TestCamera;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.ResponseListener2;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.device.S5SettingFragment.SettingItem;
import com.oblatix.sports.device.widget.SetValueDialog;
import com.oblatix.sports.device.widget.SettingListDialog;
import com.oblatix.sports.device.widget.ValueListDialog;
import com.oblatix.sports.widget.ConfirmInfoDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.camera.StandInCamera;

/** Camera settings list against the stand-in camera, logged in through the app's own link. */
@RunWith(RobolectricTestRunner.class)
public class S5SettingActivityTest {
	StandInCamera camera;
	DomorApplication app;
	S5SettingActivity activity;
	ListView list;
	/**
	 * Set from the device manager's callback and read by waitFor's polling loop.
	 */
	boolean loggedIn;

	@Before
	public void open() throws Exception {
		camera = TestCamera.start();
		app = DomorApplication.getInstance();
		app.initDeviceManager(new ResponseListener2() {
			public boolean onResponse(JSONObject r, int msgId, int rval) { return false; }
			public boolean onNotify(JSONObject n) { return false; }
			public boolean onStateChanged(int state) { loggedIn |= state == 0; return false; }
		});
		waitFor(() -> loggedIn);
		activity = Robolectric.buildActivity(S5SettingActivity.class, new Intent(app, S5SettingActivity.class)).setup().get();
		list = (ListView) activity.findViewById(R.id.list_setting);
		waitFor(() -> list.getAdapter() != null);
	}

	@After
	public void close() {
		// The device manager is shut down before the camera it talks to is closed.
		app.deviceManager.destroy();
		camera.close();
	}

	/**
	 * Polls for up to 200 rounds of 50 ms, about 10 s, idling the main looper each round so posted
	 * replies reach the list.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	ArrayList<String> keys() {
		ArrayList<String> keys = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) keys.add(item(i).key);
		return keys;
	}

	SettingItem item(int position) { return (SettingItem) list.getAdapter().getItem(position); }

	/**
	 * Keys repeat across groups, "Resolution" three times for example, so lookups by key always
	 * mean the last row with that key.
	 */
	int pos(String key) { return keys().lastIndexOf(key); }

	/**
	 * Builds a new row view from the adapter (no convertView), which does not depend on what the
	 * ListView has laid out.
	 */
	View row(String key) { return list.getAdapter().getView(pos(key), null, list); }

	/**
	 * The row id passed is position + 1.
	 */
	void click(String key) { list.performItemClick(row(key), pos(key), pos(key) + 1); }

	/**
	 * msg_id and type are compared as strings so numeric types do not matter, and a null type
	 * matches only a request that has no type. A null param matches any param, while tier is
	 * required.
	 */
	boolean sent(int id, String param, String type, String tier) {
		for (Map<?, ?> q : camera.requests)
			if (String.valueOf(q.get("msg_id")).equals("" + id) && (param == null || param.equals(q.get("param")))
					&& String.valueOf(type).equals(String.valueOf(q.get("type"))) && tier.equals(q.get("tier"))) return true;
		return false;
	}

	Dialog dialog() { return ShadowDialog.getLatestDialog(); }

	void clickListRow(Dialog d, int position) {
		ListView l = (ListView) d.findViewById(R.id.list_setting_value);
		// Clicks a row in a dialog's own value list, by the same method used for the main list.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position + 1);
	}

	SettingListDialog openMaintenance() throws Exception {
		click("Maintenance");
		// Opening Maintenance shows its sub list as a SettingListDialog.
		waitFor(() -> dialog() instanceof SettingListDialog && dialog().isShowing());
		return (SettingListDialog) dialog();
	}

	@Test
	public void listShowsEachGroupsRowsByType() {
		// The screen first reads the list of groups (1, "Setup" at tier "Main"), then every group
		// by name (3 at tier "Setup").
		assertTrue(sent(1, "Setup", null, "Main"));
		for (String group : new String[] {"Video", "Slowmotion", "Photo", "Burst", "Timer", "tlvideo", "tlpic", "Camera"})
			assertTrue(group, sent(3, group, null, "Setup"));
		assertEquals("1080P", ((TextView) row("Resolution").findViewById(R.id.text_setting_value)).getText().toString());
		assertNotNull(row("Beep").findViewById(R.id.btn_switch));
		// Header rows have view type 0 and no value text.
		assertEquals(0, item(pos("General")).viewType);
		assertNull(row("General").findViewById(R.id.text_setting_value));
		assertTrue(item(pos("Maintenance")).isListChild);
		// Format is not in the main list; it is row 0 of the Maintenance sub list.
		assertFalse(keys().contains("Format"));
	}

	@Test
	public void listFromSeveralGroupsKeepsEveryRowAndDropsEachGroupHeader() {
		// Rows run Video's four, then Slowmotion's two, then Photo's one, with no header row for
		// each group.
		assertEquals(Arrays.asList("Resolution", "Frame Rate", "EIS", "Field Of View", "Resolution", "Frame Rate", "Resolution"),
				keys().subList(0, 7));
		assertEquals(19, keys().size());
		assertFalse(keys().contains("Slowmotion"));
	}

	@Test
	public void switchRowTogglesAndSendsTheNewValue() throws Exception {
		int before = camera.requests.size();
		row("EIS").findViewById(R.id.btn_switch).performClick();
		// This loop waits on camera traffic only, without idling the looper, so the replies have
		// not been applied yet.
		for (int i = 0; i < 200 && camera.requests.size() < before + 2; i++) Thread.sleep(50); // the set, then the reread
		Thread.sleep(300);
		// Still "On" after both requests went out shows the value is not written from the network
		// thread.
		assertEquals("On", item(2).value); // the list's rows change only back on the UI thread
		waitFor(() -> "Off".equals(item(2).value));
		// The set goes out with the row's group, "Video", as its tier.
		assertTrue(sent(2, "Off", "EIS", "Video"));
	}

	@Test
	public void listRereadsTheGroupAfterAChange() throws Exception {
		// Sets the value straight on the camera, bypassing the list, which keeps its stale "Off"
		// until it rereads.
		app.deviceManager.sendCommandSync(2, "3 min", "Auto Power Off", "Camera");
		assertEquals("Off", item(pos("Auto Power Off")).value);
		// Toggling Beep, in the same "Camera" group, makes the screen reread that group and pick
		// up "3 min".
		row("Beep").findViewById(R.id.btn_switch).performClick();
		waitFor(() -> "3 min".equals(item(pos("Auto Power Off")).value));
		assertEquals("Off", item(pos("Beep")).value);
	}

	@Test
	public void valueRowOpensSingleChoiceListAndSendsThePick() throws Exception {
		// Row 0 is Video Resolution, currently "1080P".
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 1);
		ValueListDialog d = (ValueListDialog) dialog();
		ListView l = (ListView) d.findViewById(R.id.list_setting_value);
		assertEquals(3, l.getAdapter().getCount());
		// The current value, option 0, is the one marked as selected.
		assertEquals(View.VISIBLE, l.getAdapter().getView(0, null, l).findViewById(R.id.image_selected).getVisibility());
		clickListRow(d, 1);
		// Picking a value closes the dialog before any reply comes back.
		assertFalse(d.isShowing());
		waitFor(() -> "720P".equals(item(0).value));
		assertTrue(sent(2, "720P", "Resolution", "Video"));
	}

	@Test
	public void valueRowOpensTextEntryAndSendsTheText() throws Exception {
		click("Camera Name");
		SetValueDialog d = (SetValueDialog) dialog();
		EditText input = (EditText) d.findViewById(R.id.edit_value);
		// The text entry opens with the current name filled in.
		assertEquals("S5", input.getText().toString());
		input.setText("Bike");
		// right_btn confirms; the typed text is sent as the new value.
		d.findViewById(R.id.right_btn).performClick();
		waitFor(() -> "Bike".equals(item(pos("Camera Name")).value));
		assertTrue(sent(2, "Bike", "Camera Name", "Camera"));
	}

	@Test
	public void listChildRowOpensItsSubList() throws Exception {
		SettingListDialog d = openMaintenance();
		// Opening the sub list reads the "Camera" group again, here seen as the FW Version read.
		assertTrue(sent(1, "FW Version", null, "Camera"));
		assertEquals("Maintenance", ((TextView) d.findViewById(R.id.text_title)).getText().toString());
		ListView l = (ListView) d.findViewById(R.id.list_setting_value);
		ListAdapter a = l.getAdapter();
		assertEquals(3, a.getCount());
		assertEquals("3.0.0", ((TextView) a.getView(2, null, l).findViewById(R.id.text_setting_value)).getText().toString());
		// Row 2 shows the firmware version; row 0, Format, has no value.
		assertEquals("", ((TextView) a.getView(0, null, l).findViewById(R.id.text_setting_value)).getText().toString());
	}

	@Test
	public void formatAsksFirstThenClearsCameraCaches() throws Exception {
		// Reopening is what gives the database a live instance to insert into.
		MediaDatabase.reopenDatabase(); // as MainActivity does once linked
		MediaDatabase.getInstance().insertFolder("100MEDIA");
		assertFalse(MediaDatabase.getInstance().getFolders().isEmpty());
		// A file in the camera image cache that formatting is expected to remove.
		File cached = new File(app.getCacheDir(), "camera_imgcache/1.blob");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		SettingListDialog sub = openMaintenance();
		clickListRow(sub, 0);
		Dialog confirm = dialog();
		assertTrue(confirm instanceof ConfirmInfoDialog);
		// Tapping Format must only ask first; nothing is sent before the confirmation.
		assertFalse(sent(2, "Yes", "Format", "Camera"));
		// View id 1 is the dialog's confirm button, as the other dialog tests use it.
		confirm.findViewById(1).performClick();
		// Confirming must send Format "Yes" and also clear the cached folder list and the image
		// cache.
		waitFor(() -> sent(2, "Yes", "Format", "Camera") && MediaDatabase.getInstance().getFolders().isEmpty() && !cached.exists());
	}

	@Test
	public void setDateAndTimeSendsThePhonesTime() throws Exception {
		// The camera's clock is first set to a date far from now, so that a time close to now can
		// only have come from the phone.
		app.deviceManager.sendCommandSync(2, "2001-01-01 00:00:00", "Set Date And Time", "Camera");
		int before = camera.requests.size();
		Locale phone = Locale.getDefault();
		// The locale is changed only around the click, so the format of the time sent is chosen
		// while it is in effect.
		Locale.setDefault(new Locale("ar")); // a phone whose digits are not Latin
		try {
			click("Set Date And Time");
		} finally {
			Locale.setDefault(phone);
		}
		waitFor(() -> camera.requests.size() > before);
		String sentTime = (String) camera.requests.get(before).get("param");
		assertEquals("Set Date And Time", camera.requests.get(before).get("type"));
		// The sent time must use Latin digits in the pattern yyyy-MM-dd HH:mm:ss whatever the
		// phone's locale.
		assertTrue(sentTime, sentTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		long off = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sentTime).getTime() - System.currentTimeMillis();
		// The value must be within 60 s of the phone's clock.
		assertTrue(sentTime, Math.abs(off) < 60000);
		waitFor(() -> activity.getString(R.string.setting_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void backClosesTheSubListThenLeaves() throws Exception {
		SettingListDialog sub = openMaintenance();
		// The first back closes only the sub list; the second back leaves the screen.
		sub.onBackPressed();
		assertFalse(sub.isShowing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
