package com.oblatix.gallery.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.device.PlayerActivity;
import com.oblatix.sports.gallery.LocalAlbumActivity;
import com.oblatix.sports.gallery.LocalAlbumActivityTest;
import com.oblatix.sports.gallery.MapActivity;
import com.oblatix.sports.gallery.StickyGridAdapter;
import com.oblatix.sports.gallery.TestMediaStore;
import com.oblatix.sports.video.upload.LocalVideoClipActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.cloud.CloudReplacement;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
	CloudReplacement cloud;

	@After
	public void tearDown() {
		// Runs after every test, also when an assertion failed midway; the null check covers a
		// start that threw.
		if (cloud != null) cloud.close();
	}

	/**
	 * Sends a down and an up 50 ms apart at the same point, which views read as a tap rather than
	 * a drag or a long press.
	 */
	static void tap(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void viewerSwipesTogglesPlaysShowsInfoAndPlace() throws Exception {
		cloud = CloudReplacement.start(0, new File("stubs/cloud"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("geocode_url", cloud.baseUrl() + "maps/api/geocode/json").commit();
		TestMediaStore.install();
		long now = System.currentTimeMillis();
		long photo = TestMediaStore.add(MediaDatabase.downloadedDir, "GEYE0002.JPG", "GEYE0002.JPG", now);
		// The video is dated 3 × 86,400,000 ms, which is three days, before the photo, so the
		// photo comes first in the grid.
		long video = TestMediaStore.add(MediaDatabase.downloadedDir, "GEYE0001.MP4", "GEYE0001.MP4", now - 3 * 86400000L);
		// the album's first cell opens the viewer
		LocalAlbumActivity album = LocalAlbumActivityTest.open();
		GridView grid = (GridView) ((android.support.v4.app.Fragment) album.getSupportFragmentManager().getFragments().get(0))
				.getView().findViewById(R.id.grid_album);
		int pos = 0;
		while (!(grid.getItemAtPosition(pos) instanceof StickyGridAdapter.GridItem)) pos++;
		grid.performItemClick(grid.getChildAt(pos), pos, 0);
		Intent open = shadowOf(album).getNextStartedActivity();
		Gallery g = Robolectric.buildActivity(Gallery.class, open).setup().get();
		LocalAlbumActivityTest.settle();
		TextView place = g.findViewById(R.id.text_location);
		assertEquals("Grand Place, 59000 Lille, France", place.getText().toString());
		// tap off centre hides the bars, again shows them
		ViewPager vp = find(g.getWindow().getDecorView());
		// x = 10 keeps the tap off centre, where a tap on a video starts the player.
		tap(vp, 10, vp.getHeight() / 2);
		assertEquals(View.GONE, g.findViewById(R.id.topbar).getVisibility());
		tap(vp, 10, vp.getHeight() / 2);
		assertEquals(View.VISIBLE, g.findViewById(R.id.topbar).getVisibility());
		// info
		g.findViewById(R.id.media_info_btn).performClick();
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.resolution_text)).getText().toString().endsWith(" 640x360"));
		ShadowDialog.getLatestDialog().dismiss();
		// place line opens the map
		place.performClick();
		Intent map = shadowOf(g).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The map is asked for the photo, the page that is on show.
		assertEquals(photo, map.getLongExtra("id", -1));
		// swipe to the video (grid order), tap its centre: player
		vp.setCurrentItem(1);
		LocalAlbumActivityTest.settle();
		assertTrue(g.findViewById(R.id.btn_bottom_left).isEnabled());
		tap(vp, vp.getWidth() / 2, vp.getHeight() / 2);
		Intent play = shadowOf(g).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(video, play.getLongExtra("file_id", -1));
		// bottom bar: publish the downloaded video (clip editor), then delete it
		g.findViewById(R.id.btn_bottom_left).performClick();
		assertEquals(LocalVideoClipActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
		g.findViewById(R.id.btn_bottom_right).performClick();
		// View id 1 in the confirm dialog is the accepting button; clicking it deletes the item on
		// show.
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		LocalAlbumActivityTest.settle();
		assertFalse(new File(MediaDatabase.downloadedDir, "GEYE0001.MP4").exists());
		// Deletion must clear the media store row as well as the file, checked by querying the
		// external files table for the video's id.
		android.database.Cursor c = g.getContentResolver().query(android.provider.MediaStore.Files.getContentUri("external"),
				null, "_id=" + video, null, null);
		assertEquals(0, c.getCount());
		c.close();
		// the last item too: the viewer closes
		g.findViewById(R.id.btn_bottom_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		LocalAlbumActivityTest.settle();
		assertTrue(g.isFinishing());
	}

	/**
	 * Depth-first search of the view tree that returns the first ViewPager found, or null when
	 * there is none.
	 */
	static ViewPager find(View v) {
		if (v instanceof ViewPager) return (ViewPager) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ViewPager p = find(((android.view.ViewGroup) v).getChildAt(i));
				if (p != null) return p;
			}
		return null;
	}
}
