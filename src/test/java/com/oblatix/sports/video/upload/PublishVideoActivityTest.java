package com.oblatix.sports.video.upload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.geonaute.geyeconnect.R;
import com.oblatix.sports.video.youtube.UploadProgressDialogFragment;
import com.oblatix.sports.video.youtube.YoutubeApiUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import stubs.cloud.CloudReplacement;

@RunWith(RobolectricTestRunner.class)
public class PublishVideoActivityTest {
	static CloudReplacement cloud; // one for the class: the YouTube client is kept between screens

	@BeforeClass
	public static void startCloud() throws Exception {
		cloud = CloudReplacement.start(0, new File("stubs/cloud"));
	}

	@AfterClass
	public static void stopCloud() {
		cloud.close();
	}

	File video;
	org.robolectric.android.controller.ActivityController<PublishVideoActivity> screen;
	PublishVideoActivity a;
	ShadowPackageManager pm;

	@Before
	public void start() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("youtube_root_url", cloud.baseUrl()).commit();
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		dir.mkdirs();
		video = new File(dir, "clip.mp4");
		Files.copy(new File("stubs/camera/DCIM/100GEYES/GEYE0001.MP4").toPath(), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
		pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishVideoActivity.class).setData(Uri.fromFile(video));
		screen = Robolectric.buildActivity(PublishVideoActivity.class, intent).setup();
		a = screen.get();
	}

	@After
	public void stop() {
		com.oblatix.sports.widget.ConfirmInfoDialog.dismissDialog(a);
		screen.pause().stop().destroy(); // leaves the event bus
	}

	static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		LocalVideoClipActivityTest.waitFor(done);
	}

	void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		pm.installPackage(info);
	}

	public static class Progress {
		final java.util.List<Integer> seen = new java.util.ArrayList<>();

		public void onEvent(PublishVideoActivity.UploadProgressEvent e) {
			seen.add(e.progress);
		}
	}

	void uploadToYoutube() throws Exception {
		Fragment form = openForm();
		Progress progress = new Progress();
		EventBus.getDefault().register(progress);
		form.getView().findViewById(R.id.text_select).performClick(); // Publish
		waitFor(() -> a.getString(R.string.publish_sucess).equals(ShadowToast.getTextOfLatestToast()));
		EventBus.getDefault().unregister(progress);
		assertEquals(100, (int) progress.seen.get(progress.seen.size() - 1));
	}

	/** Chooses the account and fills the YouTube form. */
	Fragment openForm() throws Exception {
		shadowOf(AccountManager.get(a)).addAccount(new Account("rider@example.com", "com.google"));
		a.findViewById(R.id.youtubeBtn).performClick();
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			ShadowDialog.getLatestDialog().findViewById(1).performClick(); // not on Wi-Fi: continue
		}
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null, null, null)
				.getComponent(), chooser.getComponent());
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("authAccount", "rider@example.com"));
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("YOUTUBE_FRAGMENT_TAG") != null);
		Fragment form = a.getSupportFragmentManager().findFragmentByTag("YOUTUBE_FRAGMENT_TAG");
		((EditText) form.getView().findViewById(R.id.videoTitle)).setText(" Ride ");
		((EditText) form.getView().findViewById(R.id.videoDesc)).setText("Downhill");
		return form;
	}

	/** Holds the upload thread at its first progress until the test has answered the close dialog. */
	public static class Pause {
		final CountDownLatch reading = new CountDownLatch(1), closed = new CountDownLatch(1);

		public void onEvent(PublishVideoActivity.UploadProgressEvent e) throws InterruptedException {
			reading.countDown();
			closed.await(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void closeWhileUploadingInterruptsAndRetryAfterFailureReposts() throws Exception {
		Files.write(video.toPath(), new byte[1 << 20], StandardOpenOption.APPEND); // four 256 KiB chunks
		Fragment form = openForm();
		Pause pause = new Pause();
		EventBus.getDefault().register(pause);
		form.getView().findViewById(R.id.text_select).performClick();
		assertTrue(pause.reading.await(10, TimeUnit.SECONDS));
		ShadowLooper.idleMainLooper();
		UploadProgressDialogFragment d = (UploadProgressDialogFragment) a.getSupportFragmentManager().findFragmentByTag("UPLOAD_PROGRESS_TAG");
		d.getView().findViewById(R.id.closeBtn).performClick();
		assertEquals(a.getString(R.string.query_cancel_upload),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		assertTrue(YoutubeApiUtils.getInstance(a).isInterrupted());
		pause.closed.countDown();
		EventBus.getDefault().unregister(pause);
		waitFor(() -> a.getString(R.string.publish_canceled).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(d.isDialogShowing());

		int port = cloud.port();
		cloud.close();
		try {
			form.getView().findViewById(R.id.text_select).performClick(); // the cloud is down
			ShadowLooper.idleMainLooper();
			UploadProgressDialogFragment d2 = (UploadProgressDialogFragment) a.getSupportFragmentManager().findFragmentByTag("UPLOAD_PROGRESS_TAG");
			waitFor(() -> d2.retryButton.getVisibility() == View.VISIBLE);
			assertEquals(a.getString(R.string.publish_fail), d2.progressState.getText().toString());
			cloud = CloudReplacement.start(port, new File("stubs/cloud"));
			d2.retryButton.performClick();
			waitFor(() -> a.getString(R.string.publish_sucess).equals(ShadowToast.getTextOfLatestToast()));
			File[] stored = cloud.uploadFolder().listFiles((x, n) -> n.endsWith(".mp4"));
			assertEquals(video.length(), stored[0].length());
			String json = new String(Files.readAllBytes(new File(stored[0].getPath().replace(".mp4", ".json")).toPath()));
			assertTrue(json, json.contains("\"title\":\"Ride\"") && json.contains("\"description\":\"Downhill\""));
		} finally {
			cloud.close();
			cloud = CloudReplacement.start(port, new File("stubs/cloud")); // same port, fresh upload folder
		}
	}

	@Test
	public void youtubeUploadKeepsVideoId() throws Exception {
		uploadToYoutube();
		File[] stored = cloud.uploadFolder().listFiles((d, n) -> n.endsWith(".mp4"));
		assertEquals(1, stored.length);
		assertEquals(video.length(), stored[0].length());
		String json = new String(Files.readAllBytes(new File(stored[0].getPath().replace(".mp4", ".json")).toPath()));
		assertTrue(json, json.contains("\"title\":\"Ride\""));
		assertNull(a.getSupportFragmentManager().findFragmentByTag("YOUTUBE_FRAGMENT_TAG"));
		String id = stored[0].getName().replace(".mp4", "");
		// the kept id: Facebook and Twitter now share its link at once
		install("com.facebook.katana");
		install("com.twitter.android");
		a.findViewById(R.id.facebookBtn).performClick();
		assertEquals("https://youtu.be/" + id, ShareDialog.lastShown.getContentUrl().toString());
		a.findViewById(R.id.twitterBtn).performClick();
		Uri tweet = shadowOf(a).getNextStartedActivity().getData();
		assertEquals("https://youtu.be/" + id, tweet.getQueryParameter("url"));
		assertEquals("Ride\nDownhill", tweet.getQueryParameter("text"));
	}

	@Test
	public void sharesAskForUploadOrApp() throws Exception {
		install("com.facebook.katana");
		ShareDialog.lastShown = null;
		a.findViewById(R.id.facebookBtn).performClick();
		assertEquals(a.getString(R.string.upload_youtube_first),
				((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		assertNull(ShareDialog.lastShown);
		a.findViewById(R.id.twitterBtn).performClick(); // app missing
		assertEquals(a.getString(R.string.twitter_isnot_installed), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.instagramBtn).performClick();
		assertEquals(a.getString(R.string.instagram_not_install), ShadowToast.getTextOfLatestToast());
		ComponentName insta = new ComponentName("com.instagram.android", "com.instagram.share.ShareHandlerActivity");
		pm.addActivityIfNotPresent(insta);
		pm.addIntentFilterForActivity(insta, new IntentFilter(Intent.ACTION_SEND, "video/*"));
		a.findViewById(R.id.instagramBtn).performClick();
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals("com.instagram.android", sent.getPackage());
		assertEquals(Uri.fromFile(video), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
