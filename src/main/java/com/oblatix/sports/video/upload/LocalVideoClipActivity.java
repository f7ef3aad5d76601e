/*
 * Trims a local video and optionally pairs the clip with music before handing it to
 * PublishVideoActivity. The input path comes from the intent's data URI in resolveInputPath. A
 * background task then decodes the thumbnail strip, prepares the MediaPlayer and shows step 1,
 * where the user moves the segment on ClipVideoThumbnailsView. Next captures the segment and
 * switches to step 2, where the segment plays through DualMediaPlayer with the chosen audio.
 * Complete runs clipAndPublish on a worker thread; its result is posted back through
 * playbackHandler and leads to step 3. Playback starts only when shouldPlay, surfaceReady and
 * playerPrepared all hold; onPrepared, surfaceCreated and onResume each check this.
 */
package com.oblatix.sports.video.upload;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.DualMediaPlayer;
import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.common.WeakHandler;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.widget.ClipVideoThumbnailsView;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.HorizontalListView;
import com.oblatix.sports.widget.ImageViewFitW;
import com.oblatix.sports.widget.LoaderDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.widget.Topbar;
import com.geonaute.geyeconnect.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for player, surface, click, list-selection and segment
 * callbacks, and the step field decides how each reacts.
 */
public class LocalVideoClipActivity extends RootActivity implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnClickListener,
		AdapterView.OnItemSelectedListener, ClipVideoThumbnailsView.SegmentListener {

	private TextView titleText = null;

	private TextView backText = null;

	private TextView bottomRightText = null;

	private ImageView nextIcon = null;

	private ImageView backIcon = null;

	// title view
	private Topbar topbar;
	// bottom
	private View bottomLeftLayout = null;
	private View bottomRightLayout = null;

	private HorizontalListView audioListView;

	/**
	 * Static, so loadThumbnails overwrites it for every video loaded; it holds the thumbnail
	 * spacing in seconds for the most recent video.
	 */
	public static int thumbIntervalSec = 20;

	/**
	 * A limit in seconds, compared with videoDuration when choosing the thumbnail spacing.
	 */
	public static int maxClipSeconds = 5 * 60;
	/**
	 * Used twice: to divide the screen width into thumbnail widths and to divide the duration into
	 * thumbnail intervals.
	 */
	public static int thumbCount = 6;

	private String videoPath = null;

	/**
	 * Whole seconds, as returned by getVideoDuration. loadThumbnails raises a zero to 1, because
	 * it is used as a divisor in the storage estimate.
	 */
	int videoDuration = 0;

	/**
	 * Number of frames decoded for the strip; it also sets the strip's size in setClipParams.
	 */
	int thumbnailCount = 0;

	private ClipVideoThumbnailsView thumbnailsView = null;

	/**
	 * Filled by the thumbnail task off the main thread, read by getThumbnail and recycled in
	 * onDestroy.
	 */
	private ArrayList<Bitmap> thumbnailBitmaps = new ArrayList<Bitmap>();

	private SurfaceView surfaceView;

	private View playButton;

	/**
	 * Milliseconds. It is also the frame that loadCoverFrame decodes into the cover image.
	 */
	private long playPosition = 0;

	// clip end time
	private long editEndTime = 0;

	/**
	 * Milliseconds. User scrolls of the strip set it, and Next sets it again; both resumePlayback
	 * and clipAndPublish start from it.
	 */
	private long editStartTime = 0;

	// edit video time
	private long editTime = 0;

	/**
	 * Drives the once-a-second position poll (message 102), and carries clip results from the
	 * worker thread back to the main thread.
	 */
	protected final Handler playbackHandler = new PlaybackHandler(this);

	private volatile boolean destroyed = false;

	/**
	 * Set when the music picker returns RESULT_OK and consumed by the next onResume, which
	 * restarts playback with the new audio.
	 */
	private volatile boolean audioPicked = false;

	private MediaPlayer mediaPlayer;

	private String outputPath = null;

	private SurfaceHolder surfaceHolder;

	/**
	 * Cleared on pause and on going back to step 1, so that onPrepared and surfaceCreated do not
	 * start playback on their own.
	 */
	private volatile boolean shouldPlay = true;

	/**
	 * get() returns null once the activity is gone; the message is then dropped.
	 */
	protected static class PlaybackHandler extends WeakHandler<LocalVideoClipActivity> {
		public PlaybackHandler(LocalVideoClipActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			LocalVideoClipActivity parent = get();
			if (parent != null) {
				switch (msg.what) {
				case 102:
					// Example: the segment ends at 40000 ms and the player reports 40200 ms.
					// Playback pauses, the position rewinds to editStartTime, and pendingSeek
					// makes the next play restart from there. No new message is queued, so the
					// poll stops.
					parent.playPosition = parent.mediaPlayer.getCurrentPosition();
					if (parent.playPosition >= parent.thumbnailsView.getEditEndTime()) {
						parent.pendingSeek = true;
						parent.pausePlayback();
						parent.playPosition = parent.editStartTime;
						if (parent.step == 1) {
							parent.thumbnailsView.setEnabled(true);
							parent.thumbnailsView.setPlaybackPosition(parent.playPosition,
									parent.mediaPlayer.isPlaying());
						}
					} else {

						if (parent.step == 1) {
							Logger.debug("VideoClipActivity", "mEditStartTime==" + parent.editStartTime);
							parent.thumbnailsView.setPlaybackPosition(parent.playPosition,
									parent.mediaPlayer.isPlaying());
						}

						// The loop ends only when pausePlayback removes pending 102 messages or
						// the segment end is reached.
						sendEmptyMessageDelayed(102, 1000);

					}
					break;
				}
			}
		}
	}

	/**
	 * The only request code in use; onActivityResult does not check it.
	 */
	private static final int REQUEST_MUSICPICK = 1;
	private Bitmap coverBitmap;
	private ImageViewFitW coverImage;
	/**
	 * When true, togglePlayback restarts from editStartTime through resumePlayback instead of
	 * continuing from the current position.
	 */
	private boolean pendingSeek = false;
	private boolean surfaceReady = false;
	private boolean playerPrepared = false;

	/**
	 * 1 is trimming, 2 is choosing music, 3 is publishing. onClick and the poll branch on it.
	 */
	private int step = 1;
	private List<AudioItem> audioItems = new ArrayList<AudioItem>();
	private ClipAudioAdapter audioAdapter;

	private int thumbWidth;

	private String playPath;

	private DualMediaPlayer dualPlayer;

	/**
	 * Index into audioItems that shows the check mark. Index 1 is set only after the picker
	 * returns a result.
	 */
	private int selectedAudio = 0;

	private LayoutInflater inflater;

	/**
	 * Half the screen width. Each item's icons are sized to half of this value.
	 */
	private int audioItemSize;

	private float splitParams = 0.0f;

	private float echoGain = 0.0f;

	private volatile Uri audioUri = null;

	private volatile Uri resultUri = null;

	/**
	 * Passed to LibVideoEditor.clipVideo as the music path; null when no music is chosen.
	 */
	private volatile String audioPath = null;

	private class AudioItem {
		String filePath;
		String thumbPath;
		String title;
		int type; // 0 no music, 1 local music
	}

	/**
	 * The list always starts with "no music" at index 0 and "local music" at index 1. getView and
	 * onItemSelected rely on these positions.
	 */
	private void loadAudioItems() {
		new File(MediaDatabase.musicDir).listFiles();
		addNoMusicItem();
		addLocalMusicItem();
	}

	private void addNoMusicItem() {
		AudioItem audioItem = new AudioItem();
		audioItem.title = getString(R.string.no_music);
		audioItem.type = 0;
		audioItems.add(audioItem);
	}

	private void addLocalMusicItem() {
		AudioItem audioItem = new AudioItem();
		audioItem.title = getString(R.string.local_music);
		audioItem.type = 1;
		audioItems.add(audioItem);
	}

	/**
	 * Reuses coverBitmap as the decode target, so each call overwrites the previous cover frame.
	 * It opens and closes its own input handle.
	 */
	private void loadCoverFrame() {
		int handle = LibVideoEditor.openInputFile(videoPath, 0);
		LibVideoEditor.getBitmapAt(handle, playPosition, coverBitmap);
		LibVideoEditor.closeInputFile(handle);

	}

	private void switchStep(int step, Object data) {
		switch (step) {
		case 1:
			// reset selected music
			audioUri = null;
			audioPath = null;
			coverImage.setImageBitmap(coverBitmap);
			coverImage.setVisibility(View.VISIBLE);
			// Rewinds the preview to the start of the segment the user had set.
			playPosition = thumbnailsView.getEditStartTime();
			thumbnailsView.setPlaybackPosition(playPosition, true);
			thumbnailsView.setEnabled(true);
			playButton.setVisibility(View.VISIBLE);
			thumbnailsView.setVisibility(View.VISIBLE);
			bottomRightText.setText(R.string.next);
			backText.setText(R.string.cancel);
			backIcon.setVisibility(View.GONE);
			nextIcon.setVisibility(View.VISIBLE);
			audioListView.setVisibility(View.GONE);
			topbar.setTitle(getString(R.string.video_clip));
			break;
		// A new adapter is built on every entry, so check marks are drawn from the current
		// selectedAudio.
		case 2:
			thumbnailsView.setEnabled(true);
			loadCoverFrame();
			topbar.setTitle(getString(R.string.select_background_music));
			thumbnailsView.setVisibility(View.GONE);
			bottomRightText.setText(R.string.complete_txt);
			nextIcon.setVisibility(View.GONE);
			backText.setText(R.string.previous_step);
			backIcon.setVisibility(View.VISIBLE);
			audioAdapter = new ClipAudioAdapter(this);
			audioListView.setVisibility(View.VISIBLE);
			audioListView.setAdapter(audioAdapter);
			audioListView.setOnItemSelectedListener(this);
			break;

		// resultUri has already been set by clipAndPublish. finish() removes this screen, so back
		// from the publish screen does not return here.
		case 3:
			Intent intent = new Intent(this, PublishVideoActivity.class);
			intent.setData(resultUri);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}

	}

	private class ClipAudioViewHolder {
		TextView titleView;
		ImageViewFitW coverView;
		ImageViewFitW checkView;
	}

	/**
	 * getItem returns the position itself rather than an AudioItem. The constructor also sets the
	 * activity's shared inflater.
	 */
	private class ClipAudioAdapter extends BaseAdapter {
		private Context context;

		public ClipAudioAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return audioItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row carries its holder in the tag. Icon and layout sizes are set only
			// when the row is first inflated, while the title width is set on every bind.
			ClipAudioViewHolder viewHolder = null;
			if (convertView != null) {
				viewHolder = (ClipAudioViewHolder) convertView.getTag();
			} else {
				viewHolder = new ClipAudioViewHolder();
				convertView = inflater.inflate(R.layout.select_audio_item, null);
				RelativeLayout selectLayout = (RelativeLayout) convertView
						.findViewById(R.id.selet_layout);
				viewHolder.titleView = (TextView) convertView
						.findViewById(R.id.select_audio_item_text);
				viewHolder.coverView = (ImageViewFitW) convertView
						.findViewById(R.id.select_audio_item_img);
				ViewGroup.LayoutParams iconParams = viewHolder.coverView.getLayoutParams();
				iconParams.height = audioItemSize / 2;
				iconParams.width = audioItemSize / 2;
				viewHolder.coverView.setLayoutParams(iconParams);
				viewHolder.checkView = (ImageViewFitW) convertView
						.findViewById(R.id.cd_selected_img);

				iconParams = viewHolder.checkView.getLayoutParams();
				iconParams.height = audioItemSize / 2;
				iconParams.width = audioItemSize / 2;
				viewHolder.checkView.setLayoutParams(iconParams);
				viewHolder.checkView.setImageResource(R.drawable.cd_select);

				ViewGroup.LayoutParams params = selectLayout.getLayoutParams();
				params.width = audioItemSize;
				selectLayout.setLayoutParams(params);
				convertView.setTag(viewHolder);
			}
			TextView titleView = viewHolder.titleView;
			ViewGroup.LayoutParams params = titleView.getLayoutParams();
			params.width = audioItemSize;
			titleView.setLayoutParams(params);
			titleView.setText(audioItems.get(position).title);

			// Positions 0 and 1 use fixed drawables. Later positions decode the cover from the
			// item's thumbPath on every bind.
			if (position == 0) {
				viewHolder.coverView.setImageResource(R.drawable.no_music);
			} else if (position == 1) {
				viewHolder.coverView.setImageResource(R.drawable.cd_local_music);
			} else {
				viewHolder.coverView.setImageBitmap(BitmapFactory
						.decodeFile(audioItems.get(position).thumbPath));
			}
			if (selectedAudio == position) {
				viewHolder.checkView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.checkView.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked. The picker's "path" extra becomes the clip's music path
		// and its data URI the preview audio, and playback restarts later in onResume.
		if (resultCode == RESULT_OK) {
			Logger.debug("VideoClipActivity", "data.getStringExtra==" + data.getStringExtra("path"));
			audioPicked = true;
			audioPath = data.getStringExtra("path");
			audioUri = data.getData();
			selectedAudio = 1;
			audioAdapter.notifyDataSetChanged();

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Always plays from editStartTime, whatever playPosition holds, and restarts the 102 poll.
	 */
	private void resumePlayback() {
		pendingSeek = false;
		dualPlayer.play(editStartTime, audioUri);
		playbackHandler.sendEmptyMessage(102);
		thumbnailsView.setEnabled(true);
		playButton.setVisibility(View.GONE);
		coverImage.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// The listener branches on the clicked view's id: 0 only dismisses the dialog, while 1
		// dismisses it and closes the screen.
		ConfirmInfoDialog.createConfirmDialog(this, getString(R.string.abandon_clip_videop),
				getString(R.string.ok), getString(R.string.cancel), true, true, null,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case 0:
							ConfirmInfoDialog.dismissDialog(LocalVideoClipActivity.this);
							break;
						case 1:
							ConfirmInfoDialog.dismissDialog(LocalVideoClipActivity.this);
							LocalVideoClipActivity.this.finish();
							break;
						}

					}
				});
	}

	/**
	 * Removing message 102 stops the position poll, so a paused player never triggers the
	 * segment-end check.
	 */
	private void pausePlayback() {
		dualPlayer.pause();
		playbackHandler.removeMessages(102);
		thumbnailsView.setEnabled(true);
		playButton.setVisibility(View.VISIBLE);
	}

	/**
	 * A pending seek restarts from the segment start. Otherwise the player resumes where it
	 * paused.
	 */
	private void togglePlayback() {
		if (pendingSeek) {
			pausePlayback();
			pendingSeek = false;
			resumePlayback();
		} else {
			dualPlayer.start();
			playbackHandler.sendEmptyMessage(102);
			thumbnailsView.setEnabled(true);
			playButton.setVisibility(View.GONE);
			coverImage.setVisibility(View.GONE);
		}

	}

	/**
	 * All LibVideoEditor work runs on a plain thread. Every outcome, including exceptions, is
	 * posted back through playbackHandler to dismiss the loader on the main thread.
	 */
	private void clipAndPublish(final String musicPath, final boolean blend) {
		LoaderDialog.showLoader(this,
				DomorApplication.getAppResources().getString(R.string.isloading), false, false, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int inputHandle = LibVideoEditor.openInputFile(videoPath, 0);
					// Both values are truncated to whole seconds. For example, 12500 ms becomes 12
					// and 30999 ms becomes 30.
					int clipSeconds = (int) (editTime / 1000);
					int startSecond = (int) (editStartTime / 1000);
					// The location is read at most once per activity. After a nonzero pair is found,
					// later clips reuse it without rescanning.
					if (latitude == 0 && longitude == 0) {
						readSubtitleLocation(startSecond, clipSeconds, inputHandle);
					}

					// Keeps the part after the last slash; a path without a slash is used whole.
					int slash = videoPath.lastIndexOf("/");
					String fileName;
					if (slash >= 0) {
						fileName = videoPath.substring(slash + 1);
					} else {
						fileName = videoPath;
					}
					int dot = fileName.lastIndexOf(".");
					if (dot >= 0) {
						// Example: "/x/abc.mp4" with a start of 12 s, a length of 30 s and no
						// location gives "<editedDir>/<millis>_abc_12_30_0.0_0.0.mp4". The floats
						// print with ".0".
						outputPath = MediaDatabase.editedDir + "/" + System.currentTimeMillis() + "_"
								+ fileName.substring(0, dot) + "_" + String.valueOf(startSecond) + "_"
								+ String.valueOf(clipSeconds) + "_" + latitude + "_" + longitude
								+ fileName.substring(dot);
					} else {
						// A name without an extension gets ".mp4" appended after the location
						// fields.
						outputPath = MediaDatabase.editedDir + "/" + System.currentTimeMillis() + "_" + fileName
								+ "_" + String.valueOf(startSecond) + "_" + String.valueOf(clipSeconds) + "_"
								+ latitude + "_" + longitude + ".mp4";

					}
					getCacheDir();
					long t0 = System.currentTimeMillis();
					Logger.debug("VideoClipActivity", "(int)(mEditStartTime/1000)===" + startSecond);
					Logger.debug("VideoClipActivity", "(int)(mEditTime/1000)===" + clipSeconds);

					// Blocks this thread until the clip is written. The input handle is closed
					// only after it returns.
					LibVideoEditor.clipVideo(inputHandle, startSecond, clipSeconds, musicPath, outputPath);
					LibVideoEditor.closeInputFile(inputHandle);
					long t1 = System.currentTimeMillis();
					Logger.debug("haha", "t = " + (t1 - t0));
					File file = new File(outputPath);
					// Success is judged only by the output file existing, not by a return value
					// from clipVideo.
					if (file.isFile()) {
						resultUri = Uri.parse(Uri.decode(Uri.fromFile(file).toString()));
					} else {
						resultUri = null;
					}

					if (resultUri != null) {
						playbackHandler.post(new Runnable() {
							@Override
							public void run() {
								LoaderDialog.dismissLoader(LocalVideoClipActivity.this);
								// Registers the new file in the media store with its path, the
								// current time and the clip length in milliseconds.
								ContentResolver cr = getContentResolver();
								ContentValues values = new ContentValues();
								values.put(MediaStore.Video.VideoColumns.DATA, outputPath);
								long dateTaken = System.currentTimeMillis();
								values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dateTaken);
								values.put(MediaStore.Video.VideoColumns.DURATION, editTime);
								cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

								// Runs on the main thread, so switchStep can safely start the
								// publish activity.
								step = 3;
								switchStep(step, resultUri);
							}
						});
					} else {
						playbackHandler.post(new Runnable() {
							@Override
							public void run() {
								LoaderDialog.dismissLoader(LocalVideoClipActivity.this);
								ToastUtil.showToast(LocalVideoClipActivity.this,
										R.string.video_clip_fail);
							}
						});
					}

				} catch (Exception e) {
					// Besides this toast, outputPath and resultUri keep whatever values were set
					// before the exception.
					e.printStackTrace();
					playbackHandler.post(new Runnable() {
						@Override
						public void run() {
							LoaderDialog.dismissLoader(LocalVideoClipActivity.this);
							ToastUtil.showToast(LocalVideoClipActivity.this,
									R.string.video_clip_fail);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Kept for the life of the activity and written into every output file name, as 0.0 until a
	 * nonzero pair is read.
	 */
	private float latitude = 0;
	private float longitude = 0;

	/**
	 * Scans one subtitle per second from startSecond up to startSecond + clipSeconds - 1. It stops
	 * at the first null subtitle, at the first subtitle that is not exactly three
	 * whitespace-separated tokens, or at the first nonzero pair. Token 0 is the longitude and
	 * token 1 the latitude; token 2 is ignored. A non-numeric token throws
	 * NumberFormatException, which clipAndPublish turns into the failure toast.
	 */
	private void readSubtitleLocation(int startSecond, int clipSeconds, int inputHandle) {
		int second = startSecond;
		while (second < startSecond + clipSeconds) {
			// One sample per second, at second * 1000 ms.
			String subtitle = LibVideoEditor.getVideoSubtitle(inputHandle, second * 1000);
			if (subtitle == null)
				break;
			String[] vals = subtitle.split("\\s+");
			if (vals == null || vals.length != 3)
				break;
			this.longitude = Float.parseFloat(vals[0]);
			this.latitude = Float.parseFloat(vals[1]);
			// A 0 0 pair keeps the scan going. The loop also ends when the clip length runs out,
			// leaving the last pair read.
			if (this.latitude != 0 || this.longitude != 0) {
				break;
			}
			second++;
		}
	}

	private void initTitle() {
		titleText = (TextView) findViewById(R.id.text_title);
		titleText.setText(getString(R.string.video_clip));
		topbar = (Topbar) findViewById(R.id.topbar);
		// The title text is set here, and switchStep later sets the topbar title for each step.
		topbar.setup();
	}

	/**
	 * Both bottom layouts route their clicks to onClick, where step decides whether they mean
	 * back, cancel, next or complete.
	 */
	private void initBottomBar() {
		backText = (TextView) findViewById(R.id.text_back_bottom);
		bottomRightText = (TextView) findViewById(R.id.text_select_bottom);
		bottomRightText.setText(getString(R.string.next));
		nextIcon = (ImageView) findViewById(R.id.image_next_bottom);
		backIcon = (ImageView) findViewById(R.id.image_back_bottom);
		backText.setText(getString(R.string.cancel));
		bottomLeftLayout = findViewById(R.id.bottom_left_layout);
		bottomRightLayout = findViewById(R.id.bottom_right_layout);
		bottomLeftLayout.setOnClickListener(LocalVideoClipActivity.this);
		bottomRightLayout.setOnClickListener(LocalVideoClipActivity.this);
		backText.setVisibility(View.VISIBLE);
		bottomRightText.setVisibility(View.VISIBLE);
	}

	/**
	 * Preparation finishes later in onPrepared. If setDataSource throws, the error is only printed
	 * and playerPrepared stays false, so playback never auto-starts.
	 */
	private void prepareMediaPlayer() {
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(playPath);
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onClick(View v) {
		// The surface view doubles as a pause control and the play button as a play control.
		if (this.playButton == v) {
			togglePlayback();
		} else if (this.surfaceView == v) {
			pausePlayback();
		} else if (this.bottomLeftLayout == v) {
			if (this.step == 1) {
				onBackPressed();
			} else if (this.step == 2) {
				// Going back from music to trimming stops autoplay and arms a restart from the
				// segment start.
				shouldPlay = false;
				pendingSeek = true;
				pausePlayback();
				this.step = 1;
				switchStep(this.step, null);
			}
		} else if (this.bottomRightLayout == v) {
			if (this.step == 1) {
				// Next freezes the strip's current segment into the edit fields before playback,
				// since resumePlayback and clipAndPublish read those fields.
				shouldPlay = true;
				pendingSeek = true;
				editEndTime = thumbnailsView.getEditEndTime();
				editStartTime = thumbnailsView.getEditStartTime();
				editTime = thumbnailsView.getEditTime();
				togglePlayback();
				this.step = 2;
				switchStep(this.step, null);
				// Reset after switchStep; the new adapter reads selectedAudio when it draws, so
				// index 0 is shown as checked.
				selectedAudio = 0;

			} else if (this.step == 2) {
				pausePlayback();
				File file = new File(videoPath);
				if (file.isFile()) {
					// Estimates the clip's share of the file plus a fixed margin. Example:
					// 100,000,000 bytes, editTime 30000 ms, duration 120 s gives 100e6 × 30000 /
					// 120 / 1000 = 25,000,000, plus 200,000,000 = 225,000,000, which is compared
					// with getAvailableStorage().
					float length = file.length();
					length = length * 1.0f * this.editTime / this.videoDuration;
					long sl = (long) (length / 1000f);
					sl += 200 * 1000 * 1000;
					if (MediaDatabase.getAvailableStorage() < sl) {
						ToastUtil.showToast(this, R.string.no_external_card);
					} else {
						pausePlayback();
						clipAndPublish(audioPath, true);
					}
				}
			}
		} else if (backButton == v) {
			finish();
		}

	}

	private TextView backButton;

	@Override
	public void onCompletion(MediaPlayer mp) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_clip);

		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);
		// Example: a 1080 px wide screen gives (1080 − 138) / 6 = 157 px per thumbnail.
		thumbWidth = (display.widthPixels - 138) / thumbCount;
		audioItemSize = display.widthPixels / 2;
		thumbnailsView = (ClipVideoThumbnailsView) findViewById(R.id.image_video_thumbnails_list);

		audioListView = (HorizontalListView) findViewById(R.id.select_audio_gridview);
		thumbnailsView.setEnabled(true);

		playButton = findViewById(R.id.btn_play);
		playButton.setOnClickListener(this);

		// A single fixed 640×360 buffer that the video editor decodes frames into. It is recycled
		// in onDestroy.
		coverBitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.RGB_565);
		coverImage = (ImageViewFitW) findViewById(R.id.image_cover);

		surfaceView = (SurfaceView) findViewById(R.id.surface);
		surfaceView.setOnClickListener(this);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);

		adjustSurfaceSize();

		mediaPlayer = new MediaPlayer();
		// DualMediaPlayer wraps the same MediaPlayer, so pausing, seeking and playing through
		// either one act on one player.
		dualPlayer = new DualMediaPlayer(mediaPlayer, this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		// The listeners are set before resolveInputPath because the thumbnail task it starts ends
		// by preparing this player.
		this.step = 1;

		resolveInputPath();
		initTitle();
		initBottomBar();
	}

	@Override
	protected void onDestroy() {
		Logger.debug("VideoClipActivity", "onDestroy");
		// The player is released before the bitmaps are recycled, and the cover is nulled so later
		// code sees it as gone.
		destroyed = true;
		mediaPlayer.release();
		for (Bitmap b : thumbnailBitmaps) {
			if (b != null)
				b.recycle();
		}
		thumbnailBitmaps.clear();
		if (coverBitmap != null) {
			coverBitmap.recycle();
			coverBitmap = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		return false;
	}

	/**
	 * Position 1 is never stored as selectedAudio here; it becomes selected only when the picker
	 * returns RESULT_OK. Re-selecting the current item replays from editStartTime.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		pausePlayback();
		shouldPlay = true;
		if (position != 1 && selectedAudio == position) {
			// Resetting to 0 is overridden at once: togglePlayback sees pendingSeek and replays
			// from editStartTime.
			playPosition = 0;
			dualPlayer.seekTo(playPosition);
			pendingSeek = true;
			togglePlayback();
			return;
		}

		if (position != 1) {
			selectedAudio = position;
			audioAdapter.notifyDataSetChanged();
		}

		// In case 0, clearing audioUri and audioPath means both the preview and the clip go
		// without added music.
		switch (position) {
		case 0:
			audioUri = null;
			audioPath = null;
			pendingSeek = true;
			playButton.setVisibility(View.GONE);
			coverImage.setVisibility(View.GONE);
			shouldPlay = true;
			audioPicked = false;
			playPosition = editStartTime;
			togglePlayback();
			break;
		case 1:// local music
			// The current audio URI is passed along as the picker's data.
			Intent intent = new Intent();
			intent.setClass(this, MusicPickActivity.class);
			intent.setData(audioUri);
			startActivityForResult(intent, REQUEST_MUSICPICK);
			break;
		default: // other
			// Positions past 1 play the item's own file as the music track.
			pendingSeek = true;
			audioUri = Uri.fromFile(new File(audioItems.get(position).filePath));
			audioPath = audioItems.get(position).filePath;
			playButton.setVisibility(View.GONE);
			coverImage.setVisibility(View.GONE);
			shouldPlay = true;
			audioPicked = false;
			playPosition = editStartTime;
			togglePlayback();
			break;
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * The position is saved before loadCoverFrame, so the cover shows the frame where playback
	 * stopped. shouldPlay false keeps the surface callbacks from restarting playback.
	 */
	@Override
	protected void onPause() {
		pausePlayback();
		playPosition = mediaPlayer.getCurrentPosition();
		super.onPause();
		shouldPlay = false;
		loadCoverFrame();
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Playback starts here only if the surface already exists; otherwise surfaceCreated starts
		// it.
		playerPrepared = true;
		if (shouldPlay && surfaceReady) {
			resumePlayback();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// playerPrepared is forced true so that, if the surface is not ready yet, surfaceCreated
		// will start playback with the picked audio.
		if (audioPicked) {
			audioPicked = false;
			if (audioUri != null) {
				shouldPlay = true;
				pendingSeek = true;
				playerPrepared = true;
				if (surfaceReady) {
					togglePlayback();
				}
			}
		}
		// While playback is held off, the saved cover frame and the play button stand in for the
		// video.
		if (!shouldPlay) {
			playButton.setVisibility(View.VISIBLE);
			coverImage.setVisibility(View.VISIBLE);
			coverImage.setImageBitmap(coverBitmap);
		}
	}

	@Override
	public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
		Logger.debug("haha", "duration = " + videoDuration);
		// Resizes the surface to the video's reported size whenever the player announces a size
		// change.
		Util.fitSurfaceView(this, surfaceView, mp.getVideoWidth(), mp.getVideoHeight());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (mediaPlayer != null) {
			// The display must be attached before playback, or video would play without a picture.
			mediaPlayer.setDisplay(holder);
		}
		// Third of the three start points, covering the case where preparation finished before the
		// surface existed.
		if (playerPrepared && shouldPlay) {
			togglePlayback();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	private void loadThumbnails() {
		// Opens its own handle, which the background task closes after the last frame.
		final int inputHandle = LibVideoEditor.openInputFile(videoPath, 0);
		// A zero handle means the file could not be opened: the screen closes, since the
		// thumbnail strip cannot be laid out without a duration.
		if (inputHandle == 0) {
			ToastUtil.showToast(this, R.string.video_clip_fail);
			finish();
			return;
		}
		videoDuration = LibVideoEditor.getVideoDuration(inputHandle);

		// Example: a 600 s video uses ceil(300 / 6) = 50 s spacing and ceil(600 / 50) = 12
		// thumbnails.
		if (videoDuration >= maxClipSeconds) {
			thumbIntervalSec = (int) (Math.ceil((maxClipSeconds * 1.0f) / thumbCount));
			thumbnailCount = (int) Math.ceil((videoDuration * 1.0f) / thumbIntervalSec);
		} else if (videoDuration < maxClipSeconds && videoDuration >= thumbCount) {
			thumbIntervalSec = (int) (Math.ceil((videoDuration * 1.0f) / thumbCount));
			thumbnailCount = (int) Math.ceil((videoDuration * 1.0f) / thumbIntervalSec);
		} else {
			// Videos shorter than thumbCount seconds get one thumbnail per second; for example, 4
			// s gives 4.
			thumbIntervalSec = 1;
			thumbnailCount = videoDuration;
		}

		// A zero-length video gets no thumbnails but still passes a duration of 1 to the strip.
		if (videoDuration == 0) {
			videoDuration++;
		}
		thumbnailsView.setClipParams(thumbnailCount, videoDuration, this);

		// The loader dialog shows on the main thread, frames decode in the background, and
		// onPostExecute prepares the player and shows step 1 only after every thumbnail exists.
		AsyncTask<Void, Void, Void> loadThumbsTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				LoaderDialog.showLoader(LocalVideoClipActivity.this, DomorApplication
						.getAppResources().getString(R.string.isloading), false, false, null);
			}

			protected Void doInBackground(Void[] paramArrayOfParams) {
				// Frame 0 becomes the first cover image before any thumbnail is made.
				LibVideoEditor.getBitmapAt(inputHandle, 0L, coverBitmap);
				for (int i = 0; i < thumbnailCount; i++) {
					int timeMs = i * thumbIntervalSec * 1000;
					Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.RGB_565);
					LibVideoEditor.getBitmapAt(inputHandle, timeMs, frame);
					// Crops the left thumbWidth pixels of each 320 px frame. createBitmap requires
					// the crop to fit the source, so thumbWidth must be at most 320.
					Bitmap thumbnail = Bitmap.createBitmap(frame, 0, 0, thumbWidth, 180);
					thumbnailBitmaps.add(thumbnail);
				}
				LibVideoEditor.closeInputFile(inputHandle);
				return null;
			}

			public void onTaskFinished(Void result) {
				prepareMediaPlayer();
				LoaderDialog.dismissLoader(LocalVideoClipActivity.this);
				thumbnailsView.invalidate();
				switchStep(step, null);
			}

			@Override
			protected void onPostExecute(Void result) {
				onTaskFinished(result);
			}

		};
		// The thread-pool executor lets this task run alongside other AsyncTasks instead of
		// queueing behind them.
		loadThumbsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void resolveInputPath() {
		Uri result = getIntent().getData();
		String uriString = result.toString();

		Logger.debug("VideoClipActivity", "uriString===" + uriString);
		// Media-store URIs are resolved to a file path through the DATA column. If the row is
		// missing, videoPath stays null.
		if (uriString.startsWith("content://media/")) {
			Cursor cursor = getContentResolver().query(result,
					new String[] { MediaStore.Video.Media.DATA }, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					videoPath = cursor.getString(0);

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		} else if (uriString.startsWith("file:///")) {
			videoPath = Uri.decode(uriString.replace("file://", ""));

		}
		if (videoPath == null) {
			finish();
			return;
		}
		playPath = videoPath;
		// Both loaders need videoPath, so they run only after a path has been found.
		loadAudioItems();
		loadThumbnails();

	}

	private void adjustSurfaceSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
		params.width = dm.widthPixels;
		// A 16:9 box at full width; a 1080 px screen gives a height of 607 px.
		params.height = (int) (dm.widthPixels * 9.0f / 16.0f);
		surfaceView.setLayoutParams(params);
		surfaceView.invalidate();
		surfaceView.requestLayout();
	}

	@Override
	public Bitmap getThumbnail(int index) {
		// The strip may ask for an index before the background task has decoded it, and gets null
		// until then.
		return index < thumbnailBitmaps.size() ? thumbnailBitmaps.get(index) : null;
	}

	/**
	 * Example: a 120 s video scrolled 300 of 600 px gives 60000 ms. Only user changes seek and
	 * move editStartTime.
	 */
	@Override
	public void onSegmentChanged(int scroll, boolean fromUser, int totalPixels) {
		// totalPixels must be nonzero, since this is integer division. Changes that are not from
		// the user only compute the time and are otherwise ignored.
		final long time = videoDuration * scroll * 1000L / totalPixels;
		Logger.debug("haha", "time = " + time);
		if (fromUser) {
			if (coverImage.getVisibility() == View.VISIBLE) {
				coverImage.setVisibility(View.GONE);
			}
			pausePlayback();
			playPosition = time;
			// Seeks the underlying MediaPlayer directly, so the paused preview shows the new
			// segment start.
			mediaPlayer.seekTo((int) time);
			editStartTime = time;
		}
	}

}
