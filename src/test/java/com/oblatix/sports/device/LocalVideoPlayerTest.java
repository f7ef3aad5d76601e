package com.oblatix.sports.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalVideoPlayerTest {
	/** As the viewer opens the player on a local video; the surface appears and the player starts. */
	static PlayerActivity play(long id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
				.putExtra("file_id", id).putExtra("album-online", false).putExtra("album-edit", false);
		PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
		SurfaceView s = a.findViewById(R.id.player_surface);
		for (SurfaceHolder.Callback c : shadowOf(s).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(s.getHolder());
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		return a;
	}

	@Test
	public void playsShowsInfoPublishesAndDeletes() throws Exception {
		TestMediaStore.install();
		long id = TestMediaStore.add(MediaDatabase.downloadedDir, "GEYE0001.MP4", "GEYE0001.MP4", System.currentTimeMillis());
		File f = new File(MediaDatabase.downloadedDir, "GEYE0001.MP4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		PlayerActivity a = play(id);
		android.widget.ImageView btnPlay = a.findViewById(R.id.btn_play);
		assertEquals(R.drawable.btn_pause, shadowOf(btnPlay.getDrawable()).getCreatedFromResId());
		// info (top bar right)
		a.findViewById(R.id.media_info_btn).performClick();
		TextView res = ShadowDialog.getLatestDialog().findViewById(R.id.resolution_text);
		assertTrue(res.getText().toString(), res.getText().toString().matches(".*\\d+x\\d+.*"));
		ShadowDialog.getLatestDialog().dismiss();
		// publish: a downloaded video goes to the clip editor
		a.findViewById(R.id.btn_share).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LocalVideoClipActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(f.getPath(), next.getData().getPath());
		assertTrue(a.isFinishing());
		// delete: file and row go, the player closes
		a = play(id);
		a.findViewById(R.id.btn_delete).performClick();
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
