/*
 * Trims a camera video in ClipCameraVideo and checks that the saved clip lands in MediaStore with
 * the trimmed length. The album sync comes first, so the video's duration is stored before the
 * clip screen opens. The clip screen plays the camera's _THM.MP4, and its handles are moved with
 * synthetic drags. A second part cancels a save just as it finishes. It then checks that a later
 * save still produces a third video.
 */
package com.oblatix.sports.device;

import static com.oblatix.sports.device.CameraAlbumTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;

import com.geonaute.geyeconnect.R;
import com.oblatix.sports.TestCamera;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.gallery.TestMediaStore;
import com.oblatix.sports.widget.ClipVideoControl;
import com.oblatix.sports.widget.ConfirmInfoDialog;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class ClipCameraVideoTest {
	StandInCamera camera;

	@Before
	public void connect() throws Exception {
		camera = TestCamera.startAndLogIn();
	}

	@After
	public void close() {
		DomorApplication.getInstance().deviceManager.disconnect();
		camera.close();
	}

	/**
	 * Sends down, move and up at y=10, 50 ms apart. The handle ends at to.
	 */
	static void drag(ClipVideoControl c, float from, float to) {
		long t = SystemClock.uptimeMillis();
		c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
		c.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, 10, 0));
		c.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 10, 0));
	}

	@Test
	public void trimsCameraVideoIntoANewFileInMediaStore() throws Exception {
		TestMediaStore.install(); // the phone's MediaStore, taking the _data path as on the app's target SDK
		Intent albumIntent = new Intent(RuntimeEnvironment.getApplication(), CameraAlbum.class).putExtra("album-online", true);
		CameraAlbum album = Robolectric.buildActivity(CameraAlbum.class, albumIntent).setup().get();
		GridView grid = album.findViewById(R.id.grid_album);
		until(() -> !album.isSyncing() && cell(grid, "GEYE0001") >= 0);
		FileItem item = (FileItem) grid.getAdapter().getItem(cell(grid, "GEYE0001"));
		until(() -> album.getThumbnail((GridItem) item, false) != null); // stores the video's duration
		// as the player's clip button builds it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipCameraVideo.class)
				.putExtra("file_id", item.fileId).putExtra("album-online", true).putExtra("album-edit", false);
		String url = "http://" + TestCamera.host() + "/DCIM/100GEYES/GEYE0001_THM.MP4";
		// A 4000 ms duration makes the clip range span 0 to 4 s.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
		ClipCameraVideo clip = Robolectric.buildActivity(ClipCameraVideo.class, intent).setup().get();
		SurfaceView surface = clip.findViewById(R.id.player_surface);
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(surface.getHolder());
		ShadowLooper.idleMainLooper();
		ClipVideoControl control = clip.findViewById(R.id.clip_control);
		// The right handle starts at the full length, 4 s.
		assertEquals(4, control.getCurrentRightHandlePos());
		// Handles are 12 dp wide, and the track between them holds 4 s. For example, a 400 px
		// control with 12 px handles gives (400-24)/4 = 94 px per second.
		int hw = Util.dpToPx(clip, 12.0F), second = (control.getWidth() - 2 * hw) / 4;
		drag(control, hw, hw + second); // left handle 0 -> 1 s
		assertEquals(1, control.getCurrentLeftHandlePos());
		assertEquals(4, control.getCurrentRightHandlePos()); // right handle kept
		View play = clip.findViewById(R.id.image_play);
		play.performClick(); // from the left handle to the end, where the right handle is
		// Advances the looper clock by 4 s, which is enough to play the 1 to 4 s range to its end.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, play.getVisibility()); // to play it again

		clip.findViewById(R.id.text_select).performClick(); // "complete"
		answer(0); // full copy
		// Saving ends in a ConfirmInfoDialog. By then the clip's row is in MediaStore.
		until(() -> ShadowDialog.getLatestDialog() instanceof ConfirmInfoDialog && ShadowDialog.getLatestDialog().isShowing());
		Cursor c = clip.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.DURATION}, null, null, null);
		assertTrue(c.moveToFirst());
		String out = c.getString(0);
		assertTrue(out.startsWith(MediaDatabase.downloadedDir));
		// The kept range is 1 to 4 s, so the row's duration is 3000 ms and the file reads as 3 s.
		assertEquals(3000, c.getInt(1));
		c.close();
		int h = LibVideoEditor.openInputFile(out, 0);
		assertEquals(3, LibVideoEditor.getVideoDuration(h));
		LibVideoEditor.closeInputFile(h);

		// a cancel that comes as a clip ends leaves the next save to run
		answer(0); // not now
		clip.findViewById(R.id.text_select).performClick();
		ShadowDialog.getLatestDialog().findViewById(0).performClick(); // full copy; the screen not told of its end
		Dialog save = ShadowDialog.getLatestDialog();
		// Waits without idling the looper, so the second clip's row appears while the screen is
		// still unaware the save ended. The dialog's button 2 then cancels it.
		for (int i = 0; i < 200 && videos(clip) < 2; i++) Thread.sleep(50);
		save.findViewById(2).performClick(); // cancel
		ShadowLooper.idleMainLooper();
		answer(0); // not now
		clip.findViewById(R.id.text_select).performClick();
		answer(0);
		// The third save must still run and add a third video.
		until(() -> videos(clip) == 3);
	}

	static int videos(Activity a) {
		// A null projection and selection count every video row.
		Cursor c = a.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
