/*
 * Drives the local album screen under Robolectric against a fake media store. The downloaded
 * folder holds a photo and a video three days apart, and an edited video sits in its own folder.
 * Each test opens the activity, waits for background loading, and inspects the two grid pages.
 * Together they cover day headers with thumbnails, selecting by header, confirmed deletion, and
 * publishing through the clip editor or the publisher. They also cover reloading on a change
 * event, a deletion cancelled while queued, and ending selection on an emptied page.
 */
package com.oblatix.sports.gallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;
import com.oblatix.sports.TestCamera;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.social.eventbus.base.LocalFileNotifyChangeEvent;
import com.oblatix.sports.video.upload.LocalVideoClipActivity;
import com.oblatix.sports.video.upload.PublishVideoActivity;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalAlbumActivityTest {
	/**
	 * One day in milliseconds; it puts the video on another day than the photo, so the downloaded
	 * page gets two headers.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	/**
	 * The row ids from the fake store are filled by setUp, and the tests find grid cells and
	 * database rows by them.
	 */
	long now = System.currentTimeMillis(), photo, video, edited;

	@Before
	public void setUp() throws Exception {
		// install must run first, because it sets the storage root and registers the provider that
		// add inserts into.
		TestMediaStore.install();
		photo = TestMediaStore.add(MediaDatabase.downloadedDir, "GEYE0002.JPG", "GEYE0002.JPG", now);
		video = TestMediaStore.add(MediaDatabase.downloadedDir, "GEYE0001.MP4", "GEYE0001.MP4", now - 3 * DAY);
		// The edited copy reuses the video sample but sits in the edited folder, so the second
		// page holds exactly this one item.
		edited = TestMediaStore.add(MediaDatabase.editedDir, "GEYE0001.MP4", "EDIT0001.MP4", now);
	}

	/**
	 * Loading runs on worker threads, so each round sleeps 50 ms for them and then runs 100 ms of
	 * main-looper work. Twenty rounds give about one second of real time; tests call this after
	 * every step that starts a reload or a deletion.
	 */
	public static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Runs the full lifecycle with an explicit intent, then settles, so the grids are populated
	 * when this returns.
	 */
	public static LocalAlbumActivity open() throws Exception {
		LocalAlbumActivity a = Robolectric.buildActivity(LocalAlbumActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LocalAlbumActivity.class)).setup().get();
		settle();
		return a;
	}

	/** The grid of page i: its cells as laid out (headers, items). */
	static ViewGroup grid(LocalAlbumActivity a, int page) {
		// Relies on the fragment manager listing page fragments in page order: 0 is downloaded and
		// 1 is edited.
		LocalGridFragment f = (LocalGridFragment) a.getSupportFragmentManager().getFragments().get(page);
		return (ViewGroup) f.getView().findViewById(R.id.grid_album);
	}

	@Test
	public void albumShowsTwoTabsOfDayGroupedThumbnails() throws Exception {
		LocalAlbumActivity a = open();
		// The tab strip's first child holds one view per tab, so its child count is the page
		// count.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals(2, tabs.getChildCount());
		ViewGroup g = grid(a, 0);
		// downloaded: two days, so two headers, each followed by its item
		int headers = 0, thumbs = 0;
		// A cell counts as a thumbnail only once its image is a BitmapDrawable, so this also
		// proves decoding finished.
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (c.findViewById(R.id.text_header_title) != null) headers++;
			ImageView img = c.findViewById(R.id.image_item);
			if (img != null && img.getDrawable() instanceof BitmapDrawable) thumbs++;
		}
		assertEquals(2, headers);
		assertEquals(2, thumbs);
		assertEquals(1, ((LocalGridFragment) a.getSupportFragmentManager().getFragments().get(1)).getItemCount());
	}

	static LocalGridFragment page(LocalAlbumActivity a, int i) {
		return (LocalGridFragment) a.getSupportFragmentManager().getFragments().get(i);
	}

	/** Long-presses the cell of the item with the given row id, as the grid reports it. */
	static void longPress(LocalAlbumActivity a, int p, long id) {
		android.widget.GridView g = (android.widget.GridView) grid(a, p);
		for (int i = 0; i < g.getChildCount(); i++) {
			// Child i sits at adapter position firstVisible + i. The item there is compared by
			// fileId, and the listener is called for every matching cell.
			Object o = g.getItemAtPosition(g.getFirstVisiblePosition() + i);
			if (o instanceof StickyGridAdapter.GridItem && ((StickyGridAdapter.GridItem) o).fileId == id)
				g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(i), g.getFirstVisiblePosition() + i, 0);
		}
	}

	@Test
	public void selectDeletePublishAndRefresh() throws Exception {
		LocalAlbumActivity a = open();
		// select button, then the first day's header selects that day (the photo)
		a.findViewById(R.id.icn_select).performClick();
		ShadowLooper.idleMainLooper();
		ViewGroup g = grid(a, 0);
		for (int i = 0; i < g.getChildCount(); i++) {
			View t = g.getChildAt(i).findViewById(R.id.text_select);
			// Only the first header's select text is clicked, so just that day, the photo's, is
			// selected.
			if (t != null) { t.performClick(); break; }
		}
		assertEquals(String.format(a.getString(R.string.selcet_count), 1),
				((TextView) a.findViewById(R.id.text_select_count)).getText().toString());
		a.findViewById(R.id.btn_bottom_right).performClick();
		// View id 1 of the latest dialog confirms. settle then lets the deletion finish before the
		// row is queried.
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		settle();
		android.database.Cursor c = a.getContentResolver().query(MediaStore.Files.getContentUri("external"),
				null, "_id=" + photo, null, null);
		// After the deletion, the photo's row is gone, the downloaded page keeps only the video,
		// and multi-select has ended.
		assertEquals(0, c.getCount());
		c.close();
		assertEquals(1, page(a, 0).getItemCount());
		assertFalse(page(a, 0).isMultiSelect());
		// long press the downloaded video, publish: clip editor
		longPress(a, 0, video);
		a.findViewById(R.id.btn_bottom_left).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LocalVideoClipActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getData().getPath().endsWith("GEYE0001.MP4"));
		// edited video on the camera Wi-Fi: warning first, "continue" opens the publisher
		((android.support.v4.view.ViewPager) a.findViewById(R.id.local_album_viewpager)).setCurrentItem(1);
		settle();
		// The test switches to the edited page and joins the camera network, so publishing asks
		// first. View id 0 of that dialog goes on to the publisher.
		TestCamera.joinCameraWifi();
		longPress(a, 1, edited);
		a.findViewById(R.id.btn_bottom_left).performClick();
		ShadowDialog.getLatestDialog().findViewById(0).performClick();
		assertEquals(PublishVideoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// a new file announced by the app reloads the album
		TestMediaStore.add(MediaDatabase.downloadedDir, "GEYE0002.JPG", "GEYE0003.JPG", now);
		EventBus.getDefault().post(new LocalFileNotifyChangeEvent());
		settle();
		assertEquals(2, page(a, 0).getItemCount());
	}

	/**
	 * Counts store rows with this id, which is 0 or 1 because _id is the primary key.
	 */
	static int rows(LocalAlbumActivity a, long id) {
		android.database.Cursor c = a.getContentResolver().query(MediaStore.Files.getContentUri("external"),
				null, "_id=" + id, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void deleteCancelledBeforeItStartsDeletesNothing() throws Exception {
		LocalAlbumActivity a = open();
		longPress(a, 0, photo);
		// both decoder threads busy, so the deletion waits in their queue
		java.lang.reflect.Field pool = LocalAlbumActivity.class.getDeclaredField("decoderExecutor");
		pool.setAccessible(true);
		java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
		for (int i = 0; i < 2; i++)
			((java.util.concurrent.Executor) pool.get(a)).execute(() -> {
				try { busy.await(); } catch (InterruptedException e) { }
			});
		a.findViewById(R.id.btn_bottom_right).performClick();
		// The first click confirms the delete. View id 2 of the next dialog is then pressed while
		// the deletion still waits in the queue. Releasing the latch lets the queued work run, yet
		// the photo's row must remain.
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		ShadowDialog.getLatestDialog().findViewById(2).performClick();
		busy.countDown();
		settle();
		assertEquals(1, rows(a, photo));
	}

	@Test
	public void selectionEndedOnAnEmptiedPageLeavesNoSelectControls() throws Exception {
		LocalAlbumActivity a = open();
		longPress(a, 0, photo);
		// the files go and the album reloads to empty; back then ends the selection
		a.getContentResolver().delete(MediaStore.Files.getContentUri("external"), null, null);
		EventBus.getDefault().post(new LocalFileNotifyChangeEvent());
		settle();
		// Back is pressed while the page is empty and in selection mode. After a file is added and
		// the album reloads, no cell may show its select text.
		a.onBackPressed();
		TestMediaStore.add(MediaDatabase.downloadedDir, "GEYE0002.JPG", "GEYE0003.JPG", now);
		EventBus.getDefault().post(new LocalFileNotifyChangeEvent());
		settle();
		ViewGroup g = grid(a, 0);
		for (int i = 0; i < g.getChildCount(); i++) {
			View t = g.getChildAt(i).findViewById(R.id.text_select);
			if (t != null) assertEquals(View.GONE, t.getVisibility());
		}
	}
}
