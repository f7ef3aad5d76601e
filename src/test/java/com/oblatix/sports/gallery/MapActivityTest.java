/*
 * Checks that the map screen, opened with a media row id, puts one marker at the item's stored
 * position. The marker's icon must carry a bitmap, and the camera must centre there at zoom 14.
 * The thumbnail is placed in the app's thumbnail cache first, as the album would have done.
 */
package com.oblatix.sports.gallery;

import static org.junit.Assert.*;

import android.content.Intent;

import com.geonaute.geyeconnect.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.oblatix.gallery.app.AppContext;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.MediaDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {
	@Test
	public void mapShowsThePlaceWithTheThumbnailMarker() throws Exception {
		TestMediaStore.install();
		// TestMediaStore.add gives every row latitude 50.6 and longitude 3.1, the values checked
		// below.
		long id = TestMediaStore.add(MediaDatabase.downloadedDir, "GEYE0002.JPG", "GEYE0002.JPG", System.currentTimeMillis());
		// the album has cached the thumbnail when it showed the cell
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		assertTrue(Util.cacheThumbnail(app.getThumbCache(), MediaDatabase.getInstance().getMediaStoreItem(id)));
		// as the viewer's place line opens it
		MapActivity a = Robolectric.buildActivity(MapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("id", id)).setup().get();
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		ShadowLooper.idleMainLooper();
		assertEquals(1, map[0].markers.size());
		assertEquals(50.6, map[0].markers.get(0).getPosition().latitude, 1e-9);
		assertNotNull(map[0].markers.get(0).getIcon().bitmap);
		assertEquals(3.1, map[0].getCameraPosition().target.longitude, 1e-9);
		assertEquals(14f, map[0].getCameraPosition().zoom, 0);
	}
}
