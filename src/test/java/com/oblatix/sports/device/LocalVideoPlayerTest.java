/*
 * Tests PlayerActivity on a camera video and on a downloaded local one. play() builds the activity
 * with the same extras the viewer passes and fires the fake surface's callbacks so playback
 * starts. The camera test logs in, syncs the album and removes the file so its download fails. The
 * local test registers a file in TestMediaStore and covers the info dialog, publishing to
 * LocalVideoClipActivity and deletion.
 */
package com.oblatix.sports.device;

import static com.oblatix.sports.device.CameraAlbumTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;
import com.oblatix.sports.TestCamera;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.gallery.LocalAlbumActivityTest;
import com.oblatix.sports.gallery.TestMediaStore;
import com.oblatix.sports.video.upload.LocalVideoClipActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalVideoPlayerTest {
	/** As the viewer opens the player on a local video (online: the gallery on a camera video); the surface
	 *  appears and the player starts. */
	static PlayerActivity play(long id, boolean online) {
		// album-online selects a camera video, found by file_id in the album's data. When false,
		// file_id is a MediaStore row id. album-edit is always false here.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
				.putExtra("file_id", id).putExtra("album-online", online).putExtra("album-edit", false);
		PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
		SurfaceView s = a.findViewById(R.id.player_surface);
		// The fake surface holder never calls back on its own, so surfaceCreated is invoked
		// directly.
		for (SurfaceHolder.Callback c : shadowOf(s).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(s.getHolder());
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		return a;
	}

	/** A camera video's download that fails closes its progress. */
	@Test
	public void cameraVideoDownloadThatFailsClosesItsProgress() throws Exception {
		// There is no @Before here, so the camera is started inline. The finally block disconnects
		// and closes it even when an assert fails.
		StandInCamera camera = TestCamera.startAndLogIn();
		try {
			roomOnPhone();
			GridView grid = openAlbum().findViewById(R.id.grid_album);
			until(() -> cell(grid, "GEYE0001") >= 0);
			FileItem item = (FileItem) grid.getAdapter().getItem(cell(grid, "GEYE0001"));
			// With the card file gone, the download that follows fails. Its progress dialog must
			// still close.
			assertTrue(new File(camera.cardFolder(), "DCIM/100GEYES/GEYE0001.MP4").delete()); // gone from the card
			String url = "http://" + TestCamera.host() + "/DCIM/100GEYES/GEYE0001_THM.MP4";
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
			PlayerActivity a = play(item.fileId, true);
			// On a camera video this button starts a download and asks which copy to make.
			a.findViewById(R.id.btn_share).performClick(); // download
			ShadowDialog.getLatestDialog().findViewById(0).performClick(); // full copy
			Dialog progress = ShadowDialog.getLatestDialog();
			until(() -> !progress.isShowing());
		} finally {
			DomorApplication.getInstance().deviceManager.disconnect();
			camera.close();
		}
	}

	@Test
	public void playsShowsInfoPublishesAndDeletes() throws Exception {
		TestMediaStore.install();
		// Registers a row for the downloaded GEYE0001.MP4. Its id is what the player receives as
		// file_id.
		long id = TestMediaStore.add(MediaDatabase.downloadedDir, "GEYE0001.MP4", "GEYE0001.MP4", System.currentTimeMillis());
		File f = new File(MediaDatabase.downloadedDir, "GEYE0001.MP4");
		// A 5000 ms duration for the local path lets the shadow MediaPlayer prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		PlayerActivity a = play(id, false);
		android.widget.ImageView btnPlay = a.findViewById(R.id.btn_play);
		// A pause icon on the play button shows playback has started.
		assertEquals(R.drawable.btn_pause, shadowOf(btnPlay.getDrawable()).getCreatedFromResId());
		// info (top bar right)
		a.findViewById(R.id.media_info_btn).performClick();
		TextView res = ShadowDialog.getLatestDialog().findViewById(R.id.resolution_text);
		// The info dialog's resolution reads as WIDTHxHEIGHT. The text is included in the failure
		// message.
		assertTrue(res.getText().toString(), res.getText().toString().matches(".*\\d+x\\d+.*"));
		ShadowDialog.getLatestDialog().dismiss();
		// publish: a downloaded video goes to the clip editor
		a.findViewById(R.id.btn_share).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LocalVideoClipActivity.class.getName(), next.getComponent().getClassName());
		// The clip editor gets the file's path as its intent data, and the player finishes.
		assertEquals(f.getPath(), next.getData().getPath());
		assertTrue(a.isFinishing());
		// delete: file and row go, the player closes
		a = play(id, false);
		a.findViewById(R.id.btn_delete).performClick();
		// Button 1 confirms the delete. settle() then lets the deletion finish before the checks
		// below.
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		LocalAlbumActivityTest.settle();
		assertFalse(f.exists());
		android.database.Cursor c = a.getContentResolver().query(android.provider.MediaStore.Files.getContentUri("external"),
				null, "_id=" + id, null, null);
		assertEquals(0, c.getCount());
		c.close();
		assertTrue(a.isFinishing());
	}
}
