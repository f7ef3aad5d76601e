/*
 * Checks that the crash handler installed as the default handler writes an exception left uncaught
 * on any thread to a log file under MediaDatabase.logDir.
 */
package com.oblatix.sports.common;

import static org.junit.Assert.*;

import android.os.Environment;

import com.oblatix.sports.data.MediaDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void crashOnAThreadIsWrittenToTheLogFolder() throws Exception {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
		t.start();
		// Uncaught handling runs on the dying thread before it ends, so the log is written by the
		// time join returns.
		t.join();
		File[] logs = new File(MediaDatabase.logDir).listFiles((d, n) -> n.startsWith("decathlon_crash_"));
		assertTrue(logs.length > 0);
		// The first matching file must hold the exception type and its message.
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IllegalStateException: boom"));
	}
}
