/*
 * Exercises the video clip editor on a sample video copied into the Download folder. The player is
 * told the file lasts 4000 ms, a test provider records inserted media rows, and storage is
 * reported mounted with free space. open builds the screen, waits for thumbnails, and draws the
 * window once. The tests then cover choosing music and publishing, confirming a cancel, a file
 * name with a space, drawing before thumbnails exist, and trimming by dragging the end handle.
 */
package com.oblatix.sports.video.upload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.geonaute.geyeconnect.R;
import com.oblatix.sports.data.MediaDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalVideoClipActivityTest {
	/**
	 * Per-test state set by copyVideo and open. The controller is kept so a test can pause and
	 * resume the screen.
	 */
	File video;
	java.util.List<ContentValues> inserted;
	org.robolectric.android.controller.ActivityController<LocalVideoClipActivity> screen;

	@Before
	public void copyVideo() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		dir.mkdirs();
		video = new File(dir, "GEYE0001.MP4");
		Files.copy(new File("stubs/camera/DCIM/100GEYES/GEYE0001.MP4").toPath(), video.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The player takes the duration from this registration: 4000 ms with no preparation delay.
		// The thumbnail count and the recorded duration both follow from it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		// The publish test reads this list to check the row written for the output file.
		inserted = TestMediaProvider.register().inserted;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 1000000 blocks in total, with 500000 free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
	}

	/**
	 * Polls up to 200 times, sleeping 25 ms and running the main looper each time, which is about
	 * five seconds. The final assert fails the test if the condition never held.
	 */
	static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.call());
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// x adds the view's left edge, but y is only half the height, so the view is taken to
		// start at the top of its parent.
		float x = v.getLeft() + v.getWidth() / 2f, y = v.getHeight() / 2f;
		ViewGroup list = (ViewGroup) v.getParent();
		// The events go to the parent, so it resolves which child was hit, as with a real tap.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	LocalVideoClipActivity open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalVideoClipActivity.class);
		intent.setData(Uri.fromFile(video));
		screen = Robolectric.buildActivity(LocalVideoClipActivity.class, intent).setup();
		final LocalVideoClipActivity a = screen.get();
		// Index 3 is the last of four thumbnails for 4 s, so the whole strip is ready when this
		// returns.
		waitFor(() -> a.getThumbnail(3) != null);
		ShadowLooper.idleMainLooper();
		View root = a.getWindow().getDecorView(); // drawing the strip sets the clip range
		root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		return a;
	}

	@Test
	public void clipsWithMusicChoiceAndOpensPublish() throws Exception {
		final LocalVideoClipActivity a = open();
		assertNull(a.getThumbnail(4)); // 4 s video: one frame a second
		assertNotNull(((android.widget.ImageView) a.findViewById(R.id.image_cover)).getDrawable());
		a.findViewById(R.id.bottom_right_layout).performClick(); // Next
		ShadowLooper.idleMainLooper();
		ViewGroup music = a.findViewById(R.id.select_audio_gridview);
		assertEquals(View.VISIBLE, music.getVisibility());
		tap(music.getChildAt(1)); // local music
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(MusicPickActivity.class.getName(), pick.getComponent().getClassName());
		// a picked song that does not play: the clip keeps its own sound
		android.view.SurfaceView surface = a.findViewById(R.id.surface);
		// The surface callbacks are fired by hand so the player has a surface. The pause and
		// resume around the result mirror returning from the picker.
		for (android.view.SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(surface.getHolder());
		screen.pause();
		// song.mp3 is never created, so it cannot play, and the primary player's left volume stays
		// at 1.0.
		shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(video.getParent(), "song.mp3"))));
		screen.resume();
		com.oblatix.sports.common.DualMediaPlayer player = org.robolectric.util.ReflectionHelpers.getField(a, "dualPlayer");
		assertEquals(1.0f, shadowOf(player.primaryPlayer).getLeftVolume(), 0);
		tap(music.getChildAt(0)); // no music
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.bottom_right_layout).performClick(); // Complete
		// Complete produces the clip in the background, and the wait ends once an activity start
		// is queued.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent publish = shadowOf(a).getNextStartedActivity();
		assertEquals(PublishVideoActivity.class.getName(), publish.getComponent().getClassName());
		File out = new File(publish.getData().getPath());
		assertTrue(out.isFile());
		// The output lands in the edited folder. The recorded row carries its path and the 4000 ms
		// duration, and the editor then finishes.
		assertEquals(new File(MediaDatabase.editedDir).getCanonicalPath(), out.getParentFile().getCanonicalPath());
		assertEquals(out.getPath(), inserted.get(0).getAsString(MediaStore.Video.VideoColumns.DATA));
		assertEquals(4000L, (long) inserted.get(0).getAsLong(MediaStore.Video.VideoColumns.DURATION));
		assertTrue(a.isFinishing());
	}

	@Test
	public void cancelAsksFirst() throws Exception {
		LocalVideoClipActivity a = open();
		a.findViewById(R.id.bottom_left_layout).performClick();
		assertFalse(a.isFinishing());
		// The cancel button only opens a dialog, and view id 1 of that dialog finishes the screen.
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void opensAFileWhoseNameHasASpace() throws Exception {
		File spaced = new File(video.getParentFile(), "GEYE 0001.MP4");
		assertTrue(video.renameTo(spaced));
		video = spaced;
		// The duration registration is keyed by path, so the renamed file needs its own. The
		// screen must still stay open.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		assertFalse(open().isFinishing());
	}

	@Test
	public void stripDrawsBeforeItsThumbnailsArrive() throws Exception {
		// An executor that drops its work keeps thumbnail tasks from ever running. The test passes
		// as long as drawing the window does not throw.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(r -> {}); // the thumbnails never come
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalVideoClipActivity.class).setData(Uri.fromFile(video));
		View root = Robolectric.buildActivity(LocalVideoClipActivity.class, intent).setup().get().getWindow().getDecorView();
		root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void endHandleDraggedOneThumbnailLeftCutsOneSecond() throws Exception {
		LocalVideoClipActivity a = open();
		com.oblatix.sports.widget.ClipVideoThumbnailsView strip = a.findViewById(R.id.image_video_thumbnails_list);
		// For a 742-pixel strip, slot is (742 - 138) / 6 = 100 and x is 46 + 400 + 2 = 448. The
		// drag then moves x one slot left, to 348.
		int slot = (strip.getWidth() - 3 * 46) / 6, x = 46 + 4 * slot + 2, y = 60 + strip.getHeight() / 2 + 2; // the end handle's grip
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x - slot, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x - slot, y, 0));
		strip.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		// Moving the end one slot left takes one second off 4000 ms, leaving 3000. The draw just
		// before lets the strip apply the new range.
		assertEquals(3000, strip.getEditTime()); // 4 s video: one thumbnail a second
	}
}
