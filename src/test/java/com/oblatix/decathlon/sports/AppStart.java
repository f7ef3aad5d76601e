/*
 * Walks the launch path under Robolectric: the launcher activity is resolved from the manifest,
 * the splash is started and its delay is run down, and the intent it fires is followed into
 * MainActivity. A second test leaves the splash with Back and expects no next screen. Each visited
 * screen is saved as a PNG under target/screens.
 */
package com.oblatix.decathlon.sports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.oblatix.sports.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as the launcher would: the manifest's MAIN/LAUNCHER activity, then what it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	static void shot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		// A view that has not been laid out reports 0 by 0, and createBitmap refuses zero sizes,
		// so each side is at least one pixel.
		Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		new File("target/screens").mkdirs();
		try (FileOutputStream o = new FileOutputStream("target/screens/" + name + ".png")) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	@Test
	public void splashOpensMainScreen() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) needs at least one launcher activity in this package; an empty list throws.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		shot(splash, "welcome");
		Thread.sleep(200); // the splash's background thread
		// Moves the main looper's clock on by 2.4 s so delayed posts from the splash fall due; the
		// sleep before it gives the splash's thread time to post them.
		ShadowLooper.idleMainLooper(2400, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shot(main, "main");
		assertNotNull(main.findViewById(com.geonaute.geyeconnect.R.id.image_connect_camera));
	}

	@Test
	public void splashLeftWithBackOpensNothing() throws Exception {
		org.robolectric.android.controller.ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
		c.get().onBackPressed();
		// Back and teardown both happen before the clock moves, so the test expects the pending
		// switch to be dropped.
		c.pause().stop().destroy();
		Thread.sleep(200); // the splash's background thread
		ShadowLooper.idleMainLooper(2400, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}
}
