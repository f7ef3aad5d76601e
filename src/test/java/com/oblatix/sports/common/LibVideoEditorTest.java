/*
 * Exercises LibVideoEditor's handle-based API on a small MP4 sample. openInputFile returns a
 * non-zero handle, or 0 on failure. That handle is passed to every query, frame grab and clip
 * call, and closeInputFile ends its use. The clip test reopens its own output to confirm the
 * length it asked for.
 */
package com.oblatix.sports.common;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibVideoEditorTest {
	/**
	 * The path is relative to the working directory, so the tests must run from the project root.
	 */
	static final String SAMPLE = new File("stubs/camera/DCIM/100GEYES/GEYE0001.MP4").getAbsolutePath();

	@Test
	public void readsInfoFrameAndSubtitle() {
		int h = LibVideoEditor.openInputFile(SAMPLE, 0);
		assertTrue(h != 0);
		assertEquals(320, LibVideoEditor.getVideoWidth(h));
		assertEquals(180, LibVideoEditor.getVideoHeight(h));
		assertEquals(4, LibVideoEditor.getVideoDuration(h));
		Bitmap b = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
		// A return of 0 means a frame was written into the 64x36 bitmap. An opaque centre pixel
		// then shows it was actually drawn.
		assertEquals(0, LibVideoEditor.getBitmapAt(h, 1000, b));
		assertEquals(255, Color.alpha(b.getPixel(32, 18)));
		// The subtitle at 1000 has three whitespace-separated fields. At 9000 the call returns
		// null.
		assertEquals(3, LibVideoEditor.getVideoSubtitle(h, 1000).split("\\s+").length);
		assertNull(LibVideoEditor.getVideoSubtitle(h, 9000));
		LibVideoEditor.closeInputFile(h);
		assertEquals(0, LibVideoEditor.openInputFile("/nonexistent.mp4", 0));
	}

	@Test
	public void clipHasAskedLength() throws Exception {
		int h = LibVideoEditor.openInputFile(SAMPLE, 0);
		File out = File.createTempFile("clip", ".mp4");
		// Clips from second 1 with a length of 2 and returns 0 on success. The duration read back
		// from the output must be 2.
		assertEquals(0, LibVideoEditor.clipVideo(h, 1, 2, null, out.getPath()));
		LibVideoEditor.closeInputFile(h);
		int c = LibVideoEditor.openInputFile(out.getPath(), 0);
		assertEquals(2, LibVideoEditor.getVideoDuration(c));
		LibVideoEditor.closeInputFile(c);
	}
}
