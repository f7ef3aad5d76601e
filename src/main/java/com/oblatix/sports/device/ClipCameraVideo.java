/*
 * Plays a camera video on a SurfaceView so the user can pick a segment with the two handles of a
 * ClipVideoControl, then cuts that segment into a new MP4 through LibVideoEditor and registers it
 * in the MediaStore. onCreate resolves the video from the intent, either as an online item from
 * MediaDatabase or as a local MediaStore item. The MediaPlayer is created only once both the item
 * is loaded and the surface exists, whichever happens last. After preparation, a message-2 loop on
 * uiHandler polls the position every 30 ms and pauses past the right handle. Clipping runs on a
 * worker thread, and its task id lets the progress dialog's cancel button stop it.
 */
package com.oblatix.sports.device;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.common.WeakHandler;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.stat.HiKActionEvent;
import com.oblatix.sports.widget.ClipVideoControl;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.DownloadProgressDialog;
import com.oblatix.sports.widget.LoadingDialog;
import com.oblatix.sports.widget.Topbar;
import com.geonaute.geyeconnect.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

/**
 * Acts as listener for the player, the surface, the play button, the clip control, the top bar and
 * the native clip task, so all callbacks share the fields below.
 */
public class ClipCameraVideo extends RootActivity implements
		OnCompletionListener, OnErrorListener, OnPreparedListener,
		OnVideoSizeChangedListener, SurfaceHolder.Callback, OnClickListener,
		LibVideoEditor.OnClipProgressListener,
		ClipVideoControl.ClipVideoControlListener, Topbar.OnTopbarClickListener {
	private MediaPlayer mediaPlayer = null;
	/**
	 * Set first in onDestroy, so a prepare callback that arrives late does not touch a player that
	 * is being released.
	 */
	private volatile boolean released = false;
	private ImageView playButton = null;
	/**
	 * Every message is routed to handleTick through VideoHandler; only what 2 is acted on.
	 */
	protected final Handler uiHandler = new VideoHandler(this);
	protected SurfaceView playerSurface;
	/**
	 * surfaceReady and dataLoaded together gate initMediaPlayer: whichever of surfaceCreated or
	 * loadVideoItem runs second creates the player.
	 */
	private boolean surfaceReady = false;
	private boolean dataLoaded = false;
	private FileItem videoItem = null;
	private String videoUrl = null;
	private RelativeLayout videoFrame;
	private SurfaceHolder playerHolder;
	private boolean prepared = false;
	private int videoWidth;
	private int videoHeight;
	private ClipVideoControl clipControl = null;
	private DownloadProgressDialog saveDialog;
	private SurfaceHolder createdSurfaceHolder;
	private LoadingDialog loadingDialog;
	/**
	 * Zero means no native clip task is known yet. onStart sets it from the worker's callback, and
	 * cancel clears it after cancelling.
	 */
	private volatile int clipTaskId = 0;
	/**
	 * When true, the next tap on play seeks back to the left handle before starting, so playback
	 * restarts at the selection's start.
	 */
	private boolean wasPaused = false;
	/**
	 * Lets a cancel tap that lands before clipVideoEx is called stop the worker from starting the
	 * clip at all.
	 */
	private volatile boolean cancelRequested = false;
	private Topbar topbar;

	/**
	 * Online items that have a hasThmVideo copy play that file URL; all others play the full media
	 * URL.
	 */
	private String buildPlayUri(FileItem fi) {
		String uri = null;
		if (fi.hasThmVideo) {
			uri = MediaDatabase.getRemoteFileUrl(fi.folderId, fi.fileName, fi.type);
		} else {
			uri = MediaDatabase.getRemoteMediaUrl(fi.folderId, fi.fileName, fi.type);
		}
		return Uri.parse(uri).toString();
	}

	/**
	 * offset and duration are in seconds, like the handle positions. For example, left 12 and
	 * right 30 give offset 12 and duration 18, stored later as a DURATION of 18000 ms.
	 */
	private void startClip(final int offset, final int duration,
			final String inputUri) {
		cancelRequested = false;
		saveDialog = new DownloadProgressDialog(this,
				getResources().getString(R.string.save_vidoe),
				getResources().getString(R.string.cancel), 100, false, false,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The loading dialog stays up until the worker's UI runnable dismisses it.
						// If no task id has arrived yet, only the flag is set and the worker
						// checks it before clipping.
						loadingDialog.show();
						cancelRequested = true;
						if (clipTaskId != 0) {
							LibVideoEditor.cancelClipVideoEx(clipTaskId);
							clipTaskId = 0;
						}
					}
				});
		saveDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				int ret = 0;
				// The path is built on the worker thread from videoItem, which must already be
				// loaded.
				String outPath = buildClipPath(videoItem.fileId, videoItem.fileName);
				int inputHandle = LibVideoEditor.openInputFile(inputUri, 0);
				// If cancel was tapped before clipping began, ret becomes 100, a non-zero value.
				// That skips the MediaStore insert and the finish notice, and the flag is reset
				// for the next clip.
				if (!cancelRequested) {
					ret = LibVideoEditor.clipVideoEx(inputHandle, offset, duration,
							null, outPath, ClipCameraVideo.this);
				} else {
					cancelRequested = false;
					ret = 100;
				}
				// The input handle is closed on both the clipped and the cancelled path.
				LibVideoEditor.closeInputFile(inputHandle);
				Logger.debug("haha", "clipVideoEx ret = " + ret);
				File outFile = new File(outPath);
				// The output is registered only when the native call returned 0 and the file
				// really exists.
				if (ret == 0 && outFile.isFile()) {
					ContentResolver cr = getContentResolver();
					ContentValues values = new ContentValues();
					long dateTaken = videoItem.dateTaken;
					// DATE_TAKEN is kept in milliseconds, while DATE_MODIFIED and DATE_ADDED take
					// seconds, so dateTaken 1500000 gives 1500.
					long dateSec = videoItem.dateTaken / 1000;
					values.put(Video.Media.DATE_TAKEN, dateTaken);
					values.put(Video.Media.DATE_MODIFIED, dateSec);
					values.put(Video.Media.DATE_ADDED, dateSec);
					values.put(Video.Media.DATA, outPath);
					values.put(Video.Media.DURATION, duration * 1000L);
					values.put(Video.Media.SIZE, outFile.length());
					cr.insert(Video.Media.EXTERNAL_CONTENT_URI, values);
				}
				final int resultCode = ret;
				// Dialog changes must run on the main thread. The progress is reset before
				// dismissing, and saveDialog is cleared so a new clip builds a fresh dialog.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						saveDialog.updateProgressPercent(0, true);
						if (loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						saveDialog.dismiss();
						saveDialog = null;
						if (resultCode == 0) {
							String notice = getString(R.string.download_finish);
							DownloadManager.createViewDialog(
									ClipCameraVideo.this, notice);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The current time in milliseconds is appended after the full name so repeated clips of one
	 * file never collide. For example, id 42 and name clip.mp4 give downloadedDir/42_clip.mp4
	 * followed by the millis and .MP4.
	 */
	private static String buildClipPath(long id, String name) {
		StringBuilder sb = new StringBuilder(MediaDatabase.downloadedDir);
		sb.append("/").append(id).append("_").append(name);
		long now = System.currentTimeMillis();
		sb.append(now).append(".MP4");
		return sb.toString();
	}

	/**
	 * Unlike buildPlayUri, this always uses the full media URL, whether or not hasThmVideo is set.
	 */
	private String buildRemoteUri(FileItem fi) {
		String url = MediaDatabase.getRemoteMediaUrl(fi.folderId, fi.fileName, fi.type);
		return Uri.parse(url).toString();
	}

	/**
	 * Returns null when fi is null or its path is not a regular file, and loadVideoItem then
	 * finishes the activity. The returned string is URI-decoded.
	 */
	private String buildLocalUri(FileItem fi) {
		String result = null;
		if (fi != null) {
			File mediaFile = new File(fi.path);
			Uri uri = null;
			if (mediaFile.isFile()) {
				uri = Uri.fromFile(mediaFile);
				uri = Uri.parse(uri.toString());
			}
			if (uri != null) {
				result = Uri.decode(uri.toString());
			}
		}
		return result;
	}

	/**
	 * Forwards messages only while get() still yields the activity, so ticks posted after it is
	 * gone are dropped.
	 */
	static private class VideoHandler extends WeakHandler<ClipCameraVideo> {
		public VideoHandler(ClipCameraVideo ref) {
			super(ref);
		}

		@Override
		public void handleMessage(Message msg) {
			ClipCameraVideo self = get();
			if (self != null) {
				self.handleTick(msg);
			}
		}
	}

	/**
	 * Handle positions are seconds, and MediaPlayer.seekTo takes milliseconds.
	 */
	@Override
	public void onHandleSeek(int leftPos, int rightPos) {
		mediaPlayer.seekTo(leftPos * 1000);
	}

	// message 2 polls the playback position and stops at the right handle
	void handleTick(Message msg) {
		switch (msg.what) {
		case 2: {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				int pos = mediaPlayer.getCurrentPosition();
				clipControl.setPlaying(true);
				clipControl.setPlayTime(pos);
				// Handle positions are in seconds and pos is in milliseconds, so a right handle at
				// 30 pauses playback once pos exceeds 30000.
				if (pos > clipControl.getCurrentRightHandlePos() * 1000) {
					mediaPlayer.pause();
					updatePlayIcon();
					wasPaused = true;
					clipControl.setPlaying(false);
				}
			}
			// Removing before re-posting keeps a single pending tick, even when onResume and
			// onPrepared both start the loop.
			uiHandler.removeMessages(2);
			uiHandler.sendEmptyMessageDelayed(2, 30);
		}
			break;
		}
	}

	@Override
	public void onLeftHandleSeek(int leftPos, int rightPos) {
		mediaPlayer.seekTo(leftPos * 1000);
	}

	@Override
	public void onRightHandleSeek(int leftPos, int rightPos) {
		mediaPlayer.seekTo((leftPos) * 1000);
	}

	/**
	 * Any drag pauses playback and marks wasPaused, so the next play starts from the new left
	 * handle.
	 */
	@Override
	public void onHandleDragStart() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			updatePlayIcon();
		}
		wasPaused = true;
		clipControl.setPlaying(false);
	}

	@Override
	public void onHandleDragging() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			updatePlayIcon();
		}
		wasPaused = true;
	}

	@Override
	public void onHandleDragEnd() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			updatePlayIcon();
		}
		wasPaused = true;
		clipControl.setPlaying(false);
	}

	/**
	 * The album-online extra chooses the source. Online ids are looked up among MediaDatabase file
	 * items and get tags on the control; offline ids come from the MediaStore. A missing item or
	 * URL finishes the activity and leaves dataLoaded false.
	 */
	protected void loadVideoItem() {
		boolean onlineMode = getIntent().getBooleanExtra("album-online", false);
		if (onlineMode) {
			MediaDatabase db = MediaDatabase.getInstance();
			long id = getIntent().getLongExtra("file_id", 0l);
			videoItem = db.getFileItem(id);
			if (videoItem == null) {
				this.finish();
				return;
			}
			videoUrl = buildPlayUri(videoItem);
			clipControl.setTags(MediaDatabase.getInstance().getFileTags(videoItem.fileId));
		} else {
			long id = getIntent().getLongExtra("file_id", 0);
			videoItem = MediaDatabase.getInstance().getMediaStoreItem(id);
			if (videoItem == null) {
				this.finish();
				return;
			}
			videoUrl = buildLocalUri(videoItem);
		}
		if (videoUrl == null) {
			this.finish();
			return;
		}
		topbar.setTitle(R.string.clip_video);
		dataLoaded = true;
		// Starts the player here if surfaceCreated already ran.
		if (dataLoaded && surfaceReady) {
			initMediaPlayer();
		}
	}

	/**
	 * Requires a non-null mediaPlayer; the play overlay is shown exactly when the player is not
	 * playing.
	 */
	private void updatePlayIcon() {
		if (mediaPlayer.isPlaying()) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}

	private void exitWithoutCallback() {
		super.onBackPressed();
	}

	/**
	 * Reset returns the player to idle so the data source can be set. Any setup exception finishes
	 * the activity, and success continues asynchronously in onPrepared or onError.
	 */
	private void startPreparing() {
		boolean finish = false;
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(videoUrl);
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			finish = true;
		} catch (SecurityException e) {
			e.printStackTrace();
			finish = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			finish = true;
		} catch (IOException e) {
			e.printStackTrace();
			finish = true;
		}
		if (finish) {
			finish();
		}
	}

	/**
	 * Creates the player once. Listeners are registered before prepareAsync so the prepared and
	 * size callbacks cannot be missed.
	 */
	private void initMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setScreenOnWhilePlaying(true);
			if (videoUrl != null) {
				startPreparing();
			}
		}
	}

	/**
	 * Provisional 16:9 size from the screen width, e.g. 1080 px wide gives 607 high.
	 * onVideoSizeChanged later replaces it with the real dimensions.
	 */
	private void computeVideoSize() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		videoWidth = metrics.widthPixels;
		videoHeight = (int) (metrics.widthPixels * 9.0f / 16);
	}

	@Override
	public void onLeftClick() {
		exitWithoutCallback();
	}

	/**
	 * Playback is paused before the save dialog opens.
	 */
	@Override
	public void onRightClick() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		showSaveOptions();
	}

	/**
	 * An extra subtitle line is added when the video is taller than 1080 or above 60 fps. The
	 * smaller-file choice gets a null label when there is no hasThmVideo copy.
	 */
	public void showSaveOptions() {
		MobclickAgent.onEvent(this, HiKActionEvent.caCutDown);
		String localFree = String.format(getString(R.string.phone_free_space),
				MediaDatabase.getInstance().formatFileSize(this,
						MediaDatabase.getAvailableStorage()));

		CharSequence message = null;
		boolean compressSupported = videoItem.height <= 1080
				&& videoItem.frameRate <= 60;
		if (compressSupported) {
			message = Util.buildTitleWithSubtitle(this,
					R.string.download_File_type, localFree);
		} else {
			message = Util.buildTitleWithTwoSubtitles(this,
					R.string.download_File_type,
					getString(R.string.can_not_process_video), localFree);
		}
		String smallStr = videoItem.hasThmVideo ? getString(R.string.download_smallFile)
				: null;
		String bigStr = getString(R.string.download_largeFile);
		boolean smallVisible = true;
		boolean bigVisible = true;
		ConfirmInfoDialog.createConfirmDialog(this, message, smallStr, bigStr,
				smallVisible, bigVisible, null, new OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						// Button 0 clips from the full media URL, and button 1 from the URI that
						// buildPlayUri chooses. Both pass right minus left as the duration.
						case 0:
						{
							ConfirmInfoDialog.dismissDialog(ClipCameraVideo.this);
							String fullUri = buildRemoteUri(videoItem);
							startClip(clipControl.getCurrentLeftHandlePos(),
									clipControl.getCurrentRightHandlePos()
											- clipControl
													.getCurrentLeftHandlePos(),
									fullUri);
						}
							break;
						case 1: {
							ConfirmInfoDialog.dismissDialog(ClipCameraVideo.this);
							String smallUri = buildPlayUri(videoItem);
							startClip(clipControl.getCurrentLeftHandlePos(),
									clipControl.getCurrentRightHandlePos()
											- clipControl
													.getCurrentLeftHandlePos(),
									smallUri);
						}
							break;
						default:
							break;
						}
					}
				});
	}

	@Override
	public void onBackPressed() {
		exitWithoutCallback();
	}

	/**
	 * Starting after a pause by drag, completion or the right-handle limit rewinds to the left
	 * handle first. A plain pause via this button resumes in place, because wasPaused is not set
	 * there.
	 */
	@Override
	public void onClick(View v) {
		if (playButton == v) {
			if (!mediaPlayer.isPlaying()) {
				if (wasPaused) {
					mediaPlayer.seekTo(clipControl.getCurrentLeftHandlePos()
							* 1000);
					wasPaused = false;
				}
				mediaPlayer.start();
				playButton.setVisibility(View.GONE);
			} else {
				mediaPlayer.pause();
				updatePlayIcon();
			}
		}
	}

	/**
	 * Marks wasPaused so replay after the end starts from the left handle.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		updatePlayIcon();
		wasPaused = true;
		clipControl.setPlaying(false);
	}

	/**
	 * Views and the surface callback are wired before loadVideoItem. If loading finished the
	 * activity, setup stops before videoItem or videoUrl are used. The loading dialog is dismissed
	 * in onPrepared.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_camera_video);
		computeVideoSize();
		clipControl = (ClipVideoControl) findViewById(R.id.clip_control);
		clipControl.setClipVideoControlListener(this);
		playButton = (ImageView) findViewById(R.id.image_play);
		playButton.setOnClickListener(this);
		videoFrame = (RelativeLayout) findViewById(R.id.video_frame);
		playerSurface = (SurfaceView) findViewById(R.id.player_surface);
		playerSurface.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					updatePlayIcon();
				}
			}
		});
		playerHolder = playerSurface.getHolder();
		playerHolder.setFormat(PixelFormat.RGBX_8888);
		playerHolder.addCallback(this);
		topbar = (Topbar) findViewById(R.id.topbar);
		topbar.setOnTopbarClickListener(this);
		topbar.setRightText(R.string.complete_txt);
		loadVideoItem();
		if (isFinishing()) {
			return;
		}
		clipControl.setVideoFile(videoUrl);
		clipControl.setDuration(videoItem.durationSeconds);
		loadingDialog = new LoadingDialog(this, true, true);
		loadingDialog.show();
	}

	@Override
	protected void onDestroy() {
		// released is set and ticks are cancelled before the player is stopped and released, so no
		// callback or tick reaches a released player.
		released = true;
		uiHandler.removeMessages(2);
		if (clipControl != null) {
			clipControl.release();
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onEnd() {
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion;
	 * the activity just finishes.
	 */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		finish();
		return true;
	}

	/**
	 * Stops the tick loop while in the background; onResume posts it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (playerSurface != null) {
			playerSurface.setKeepScreenOn(false);
		}
		if (this.mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			updatePlayIcon();
		}
		uiHandler.removeMessages(2);
	}

	/**
	 * Starting and immediately pausing leaves the player paused at the beginning. The tick loop
	 * then begins and the control becomes visible.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (!released) {
			if (!prepared) {
				prepared = true;
			}

			mp.start();
			mp.pause();
			updatePlayIcon();
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			clipControl.setVisibility(View.VISIBLE);
			uiHandler.sendEmptyMessageDelayed(2, 30);
			updatePlayIcon();

		}
	}

	/**
	 * Called from the clip worker, so the percent update is posted to the UI thread.
	 */
	@Override
	public void onProgress(final int progress) {
		Logger.debug("haha", "clip progress = " + progress);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				saveDialog.updateProgressPercent(progress, true);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		playerSurface.setKeepScreenOn(true);
		uiHandler.sendEmptyMessage(2);
	}

	/**
	 * Records the native task id that the cancel button needs.
	 */
	@Override
	public void onStart(int taskId) {
		this.clipTaskId = taskId;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The surface is resized to the real video dimensions once they are known.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		videoWidth = mp.getVideoWidth();
		videoHeight = mp.getVideoHeight();
		Util.fitSurfaceView(this, playerSurface, videoWidth, videoHeight);
	}

	/**
	 * Reattaches the display on every surface change, once a player exists.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	/**
	 * Starts the player here if loadVideoItem already succeeded.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		createdSurfaceHolder = holder;
		surfaceReady = true;
		if (dataLoaded && surfaceReady) {
			initMediaPlayer();
		}
	}

	/**
	 * Only the flags are cleared; the player keeps its state until onDestroy.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		createdSurfaceHolder = null;
		surfaceReady = false;
	}
}
