/*
 * Drives CameraAlbum and the camera player screens against a local camera over the real link. The
 * static helpers until, cell, answer, longPress and roomOnPhone are shared with the other device
 * tests through static import. Each test first lets the album finish syncing the camera listing.
 * It then acts on grid cells found by file name and checks files on the camera's card, dialogs,
 * started intents and MediaStore inserts. Every wait goes through until, which idles the main
 * looper so the posted work completes.
 */
package com.oblatix.sports.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;
import com.oblatix.sports.TestCamera;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.DeviceConnection;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.gallery.LocalAlbumActivity;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.workshop.DownloadActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraAlbumTest {
	StandInCamera camera;

	/**
	 * Polls up to 200 times, 50 ms apart, for about 10 s in all. It idles once more before the
	 * final assert so the last posted work is applied. A condition still false then fails the
	 * test.
	 */
	static void until(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	/** Links to the stand-in camera the way MainActivity.connectToCamera does. */
	@Before
	public void connect() throws Exception {
		// Starts the camera and logs the app's link in, so each test begins connected.
		camera = TestCamera.startAndLogIn();
	}

	@After
	public void close() {
		// Disconnects the app's link before closing the camera. It also resets the default time
		// zone that one player test changes.
		DomorApplication.getInstance().deviceManager.disconnect();
		camera.close();
		TimeZone.setDefault(null);
	}

	static CameraAlbum openAlbum() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraAlbum.class).putExtra("album-online", true);
		// setup() runs the activity through create, start and resume. The helper then waits for
		// the first sync to end, so the grid already holds the listing.
		CameraAlbum album = Robolectric.buildActivity(CameraAlbum.class, intent).setup().get();
		until(() -> !album.isSyncing());
		return album;
	}

	/** Opens the album with the stand-in camera held (its replies wait on it), so the album listens
	 *  (from onResume) before the camera answers its first listing. */
	ActivityController<CameraAlbum> openAlbumHeld() {
		// The camera cannot answer while its monitor is held here. So the album's resume-time
		// listener is registered before any listing reply arrives.
		synchronized (camera) {
			return Robolectric.buildActivity(CameraAlbum.class, new Intent(RuntimeEnvironment.getApplication(), CameraAlbum.class)
					.putExtra("album-online", true)).setup();
		}
	}

	@Test
	public void syncOverALinkWithoutSyncRequestsEndsWhenTheCameraRefusesAListing() throws Exception {
		DomorApplication app = DomorApplication.getInstance();
		// Swaps in a plain DeviceConnection and waits for a positive token, which this test takes
		// as logged in.
		app.deviceManager = new DeviceConnection(app); // a link without sync requests: replies go to the listeners
		app.deviceManager.start();
		until(() -> app.deviceManager.token > 0);
		File dcim = new File(camera.cardFolder(), "DCIM"), away = new File(camera.cardFolder(), "away");
		// With DCIM renamed away, the top listing is refused. Sync must still end, which the
		// following wait checks.
		assertTrue(dcim.renameTo(away)); // a card without DCIM: the camera refuses the top listing
		ActivityController<CameraAlbum> first = openAlbumHeld();
		until(() -> !first.get().isSyncing());
		// The first album is fully torn down before the second one registers.
		first.pause().stop().destroy();
		assertTrue(away.renameTo(dcim));
		// A one-byte file named like a folder. The album treats it as a subfolder whose listing
		// fails, yet it must still show GEYE0001 and stop syncing.
		Files.write(new File(dcim, "101GEYES").toPath(), new byte[1]); // listed as a folder, its listing refused
		CameraAlbum album = openAlbumHeld().get();
		GridView grid = album.findViewById(R.id.grid_album);
		until(() -> !album.isSyncing() && cell(grid, "GEYE0001") >= 0);
	}

	static int cell(GridView grid, String name) {
		// Null items are date headers and are skipped. The result is the first matching position,
		// or -1 if the name is absent.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object o = grid.getAdapter().getItem(i);
			if (o != null && ((com.oblatix.sports.data.FileItem) o).fileName.equals(name)) return i;
		}
		return -1;
	}

	@Test
	public void syncsListingShowsGridWithThumbnailsAndOpensViewer() throws Exception {
		CameraAlbum album = openAlbum();
		GridView grid = album.findViewById(R.id.grid_album);
		until(() -> cell(grid, "GEYE0001") >= 0 && cell(grid, "GEYE0002") >= 0);
		assertNull(grid.getAdapter().getItem(0)); // the date header
		int pos = cell(grid, "GEYE0001");
		// the video's .THM, read over HTTP into the database and the image cache
		until(() -> album.getThumbnail((GridItem) grid.getAdapter().getItem(pos), false) != null);
		grid.performItemClick(null, pos, grid.getAdapter().getItemId(pos));
		ShadowLooper.idleMainLooper();
		assertTrue(album.getSupportFragmentManager().findFragmentById(R.id.empty_frame) instanceof PhotoViewFragment);
		roomOnPhone();
		// With the video deleted, the download started next fails. The wait below checks that its
		// progress dialog closes anyway.
		assertTrue(new File(camera.cardFolder(), "DCIM/100GEYES/GEYE0001.MP4").delete()); // gone: its download fails
		album.findViewById(R.id.btn_bottom_left).performClick();
		ShadowDialog.getLatestDialog().findViewById(0).performClick(); // full copy
		Dialog progress = ShadowDialog.getLatestDialog();
		until(() -> !progress.isShowing());
	}

	static void longPress(GridView grid, int pos) {
		// Calls the grid's long-click listener directly, since the grid has no laid-out child
		// views to press.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, grid.getAdapter().getItemId(pos));
	}

	/** Clicks the button with the given id (0 left, 1 right) of the dialog shown last. */
	static void answer(int buttonId) {
		// Clicks the latest dialog's button, then idles so its handler's posted work runs.
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listingShowsABurstAsOneCellAndDropsALoneThumbnail() throws Exception {
		File dir = new File(camera.cardFolder(), "DCIM/100GEYES");
		for (String n : new String[]{"G0020001.JPG", "G0020002.JPG", "GEYE0009.THM"})
			Files.copy(new File(dir, "GEYE0002." + n.substring(9)).toPath(), new File(dir, n).toPath());
		CameraAlbum album = openAlbum();
		GridView grid = album.findViewById(R.id.grid_album);
		until(() -> cell(grid, "GEYE0001") >= 0);
		// Four rows: the two original files and the two burst photos. The thumbnail with no
		// matching video is stored for neither.
		assertEquals(4, DatabaseUtils.queryNumEntries(MediaDatabase.getInstance().getDatabase(), "files"));
		assertEquals(-1, cell(grid, "GEYE0009"));
		int head = Math.max(cell(grid, "G0020001"), cell(grid, "G0020002"));
		// Only one burst photo has a cell. Math.max gives its position and Math.min must be -1.
		assertEquals(-1, Math.min(cell(grid, "G0020001"), cell(grid, "G0020002")));
		GridItem burst = (GridItem) grid.getAdapter().getItem(head);
		assertEquals(2, burst.groupId);
		assertEquals(2, burst.selectOrder);
		grid.performItemClick(null, head, grid.getAdapter().getItemId(head));
		ShadowLooper.idleMainLooper();
		album.findViewById(R.id.btn_bottom_right).performClick(); // delete in the viewer: one question for the group
		// Deleting a burst in the viewer asks a single confirmation for the whole group.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ConfirmInfoDialog).count());
		answer(0); // cancel
	}

	@Test
	public void longPressSelectsAndDeleteRemovesTheFileOnTheCamera() throws Exception {
		CameraAlbum album = openAlbum();
		GridView grid = album.findViewById(R.id.grid_album);
		until(() -> cell(grid, "GEYE0002") >= 0);
		longPress(grid, cell(grid, "GEYE0002"));
		assertTrue(album.isBottomBarVisible());
		album.findViewById(R.id.btn_bottom_right).performClick();
		answer(1); // ok
		File jpg = new File(camera.cardFolder(), "DCIM/100GEYES/GEYE0002.JPG");
		until(() -> !jpg.exists() && cell(grid, "GEYE0002") < 0);
		assertTrue(new File(camera.cardFolder(), "DCIM/100GEYES/GEYE0001.MP4").exists());
		// The toast text reports the deleted count, here 1.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("1"));
	}

	@Test
	public void downloadsSelectionWithGpsAndOffersToView() throws Exception {
		roomOnPhone();
		CameraAlbum album = openAlbum();
		GridView grid = album.findViewById(R.id.grid_album);
		until(() -> cell(grid, "GEYE0001") >= 0);
		// Enters selection mode, so the next item click selects the video instead of opening the
		// viewer.
		album.onRightClick(); // the select button
		int pos = cell(grid, "GEYE0001");
		grid.performItemClick(null, pos, grid.getAdapter().getItemId(pos));
		album.findViewById(R.id.btn_bottom_left).performClick();
		answer(0); // full copy
		Intent next = shadowOf(album).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
		// The full-copy answer starts DownloadActivity with IS_DOWNLOAD_LARGEFILE set.
		assertTrue(next.getBooleanExtra("IS_DOWNLOAD_LARGEFILE", false));
		DownloadActivity dl = Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
		// The download runs after setup. The test waits until a dialog is showing before it
		// inspects the result.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		File[] got = new File(MediaDatabase.downloadedDir).listFiles();
		assertEquals(1, got.length);
		assertEquals(new File(camera.cardFolder(), "DCIM/100GEYES/GEYE0001.MP4").length(), got[0].length());
		// The first MediaStore insert must point at the downloaded file and carry a non-zero
		// latitude.
		ContentValues v = shadowOf(dl.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(got[0].getPath(), v.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(v.getAsDouble(MediaStore.Video.VideoColumns.LATITUDE) != 0);
		assertEquals(1, ((DownloadActivity.DownloadJob) ((android.widget.ListView) dl.findViewById(R.id.list_media))
				.getAdapter().getItem(0)).fileItem.status);
		answer(1); // view now
		assertEquals(LocalAlbumActivity.class.getName(), shadowOf(dl).getNextStartedActivity().getComponent().getClassName());
	}

	static void roomOnPhone() {
		// Reports storage as mounted, with 1<<20 (1,048,576) blocks total, free and available, so
		// the room check before a download passes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
	}

	@Test
	public void playerPlaysCameraVideoThenDownloadsAndDeletesIt() throws Exception {
		roomOnPhone();
		// the highlight-tag table that ends a camera video: the last 4,108 bytes begin with size, "hlgt", count
		int[] written = {3, 7, 11};
		// 4*1024+12 = 4108 bytes. The header size is 12+4*3 = 24, followed by the tag ids 3, 7 and
		// 11, and the rest stays zero. Appending it makes the table the file's tail.
		ByteBuffer table = ByteBuffer.allocate(4 * 1024 + 12).putInt(12 + 4 * written.length).putInt(0x686c6774).putInt(written.length);
		for (int t : written) table.putInt(t);
		Files.write(new File(camera.cardFolder(), "DCIM/100GEYES/GEYE0001.MP4").toPath(), table.array(), StandardOpenOption.APPEND);
		CameraAlbum album = openAlbum();
		GridView grid = album.findViewById(R.id.grid_album);
		until(() -> cell(grid, "GEYE0001") >= 0);
		int pos = cell(grid, "GEYE0001");
		until(() -> album.getThumbnail((GridItem) grid.getAdapter().getItem(pos), false) != null);
		grid.performItemClick(null, pos, grid.getAdapter().getItemId(pos));
		ShadowLooper.idleMainLooper();
		ViewGroup pager = album.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View count = pager.getChildAt(i).findViewById(R.id.text_count);
			if (((GridItem) count.getTag()).fileName.equals("GEYE0001")) count.performClick();
		}
		Intent next = shadowOf(album).getNextStartedActivity();
		assertEquals(PlayerActivityS5.class.getName(), next.getComponent().getClassName());
		String url = "http://" + TestCamera.host() + "/DCIM/100GEYES/GEYE0001_THM.MP4";
		// The player opens this _THM.MP4 URL. Registering a 4000 ms duration for it lets the
		// shadow MediaPlayer prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // half an hour off whole hours: no shift in the times shown
		PlayerActivityS5 player = Robolectric.buildActivity(PlayerActivityS5.class, next).setup().get();
		SurfaceView surface = player.findViewById(R.id.player_surface);
		// The fake surface never fires its callbacks, so they are called directly to start
		// playback.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(surface.getHolder());
		ShadowLooper.idleMainLooper();
		// 4000 ms is shown as "00:04".
		assertEquals("00:04", ((TextView) player.findViewById(R.id.total_time)).getText().toString());
		assertEquals(View.GONE, player.findViewById(R.id.image_play).getVisibility()); // playing
		// The seek bar's tags field must equal the ids written into the table.
		assertArrayEquals(written, ReflectionHelpers.getField(player.findViewById(R.id.seek_bar), "tags"));

		File mp4 = new File(camera.cardFolder(), "DCIM/100GEYES/GEYE0001.MP4"), away = new File(mp4.getPath() + "~");
		assertTrue(mp4.renameTo(away)); // off the card for a while: that download fails
		player.findViewById(R.id.btn_download).performClick();
		ShadowDialog.getLatestDialog().findViewById(0).performClick(); // full copy
		Dialog progress = ShadowDialog.getLatestDialog();
		// The failed download must close its progress dialog before the file is put back.
		until(() -> !progress.isShowing());
		assertTrue(away.renameTo(mp4));

		player.findViewById(R.id.btn_download).performClick();
		answer(0); // full copy
		// The second download succeeds and ends in a ConfirmInfoDialog, whose "not now" is
		// answered below.
		until(() -> ShadowDialog.getLatestDialog() instanceof ConfirmInfoDialog && ShadowDialog.getLatestDialog().isShowing());
		File[] got = new File(MediaDatabase.downloadedDir).listFiles();
		assertEquals(new File(camera.cardFolder(), "DCIM/100GEYES/GEYE0001.MP4").length(), got[0].length());
		answer(0); // not now

		player.findViewById(R.id.btn_delete).performClick();
		answer(1);
		// Confirming deletion removes the file from the card and finishes the player.
		until(() -> !new File(camera.cardFolder(), "DCIM/100GEYES/GEYE0001.MP4").exists() && player.isFinishing());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "xxhdpi") // a 960-px-wide screen
	public void playerSeekBarOnALongVideoSeeksDrawsTagsInPlaceAndEndsACancelledDrag() throws Exception {
		// One tag at 600 after a 16-byte header. The padding makes the table 4108 bytes, as
		// before.
		ByteBuffer table = ByteBuffer.allocate(4 * 1024 + 12).putInt(16).putInt(0x686c6774).putInt(1).putInt(600);
		Files.write(new File(camera.cardFolder(), "DCIM/100GEYES/GEYE0001.MP4").toPath(), table.array(), StandardOpenOption.APPEND);
		CameraAlbum album = openAlbum();
		GridView grid = album.findViewById(R.id.grid_album);
		until(() -> cell(grid, "GEYE0001") >= 0);
		GridItem item = (GridItem) grid.getAdapter().getItem(cell(grid, "GEYE0001"));
		String url = "http://" + TestCamera.host() + "/DCIM/100GEYES/GEYE0001_THM.MP4";
		// 3600*1000 ms is one hour, so the tag at 600 s sits at 600/3600 = 1/6 of the bar.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600 * 1000, 0));
		PlayerActivityS5 player = Robolectric.buildActivity(PlayerActivityS5.class,
				new Intent(album, PlayerActivityS5.class).putExtra("file_id", item.fileId)).setup().get();
		SurfaceView surface = player.findViewById(R.id.player_surface);
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(surface.getHolder());
		ShadowLooper.idleMainLooper();
		View bar = player.findViewById(R.id.seek_bar);
		int w = bar.getWidth();
		// A press at the bar's last pixel seeks near the end. The position is checked to be past
		// 50 minutes.
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, w - 1, bar.getHeight() / 2f, 0));
		ShadowLooper.idleMainLooper();
		android.media.MediaPlayer mp = ReflectionHelpers.getField(player, "mediaPlayer");
		assertTrue(mp.getCurrentPosition() > 50 * 60 * 1000); // near the end

		java.util.List<Float> lefts = new java.util.ArrayList<>(); // the tag at 10 min, then the handle at the end
		// This Canvas records the left edge of every bitmap the bar draws. The first one is the
		// tag and the last is the handle.
		bar.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(w, bar.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(android.graphics.Bitmap b, float left, float top, android.graphics.Paint p) {
				lefts.add(left);
			}
		});
		// On a 960 px bar the tag should sit near 160 px, within 1 px.
		assertEquals(w / 6, lefts.get(0), 1);

		// A cancelled drag must end the drag, so the player's tick can move the handle back after
		// seekTo(0). The handle's left is then expected left of the tag.
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, w - 1, bar.getHeight() / 2f, 0));
		mp.seekTo(0);
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); // the player's tick moves the handle again
		assertTrue(((android.graphics.Rect) ReflectionHelpers.getField(bar, "thumbRect")).left < w / 6);
	}
}
