/*
 * Holds a video's duration, the left and right positions in whole seconds, and a play time in
 * milliseconds, and maps them onto a horizontal track between two handle margins through msToX. An
 * AsyncTask decodes six evenly spaced frames and hands each one to the UI thread as it is ready.
 * onDraw paints those frames, then the dimmed parts outside the range, the handles, the tag marks
 * and the playhead. Touch picks a drag mode on ACTION_DOWN, converts the finger movement into
 * seconds, clamps it, and reports through the listener. release stops the loader and recycles the
 * frames.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.Util;

import java.util.ArrayList;

/**
 * Clip range selector over a strip of video frames: a left and a right handle (positions in
 * seconds), the range between them can be dragged as a whole, tag markers and a playhead.
 */
public class ClipVideoControl extends View {

	/**
	 * Position arguments are seconds. Seek callbacks fire only when a position actually changed,
	 * while onHandleDragging fires on every move of a drag.
	 */
	public interface ClipVideoControlListener {
		void onHandleSeek(int leftPos, int rightPos);
		void onLeftHandleSeek(int leftPos, int rightPos);
		void onRightHandleSeek(int leftPos, int rightPos);
		void onHandleDragStart();
		void onHandleDragging();
		void onHandleDragEnd();
	}

	/**
	 * Number of thumbnail frames, each one track width divided by 6 wide.
	 */
	private static final int SEGMENTS = 6;
	private ClipVideoControlListener listener;
	private String videoFile;
	/**
	 * In whole seconds. leftPos and rightPos stay within 0 to duration, and a drag keeps left
	 * below right.
	 */
	private int duration;
	private int[] tags;
	private int leftPos, rightPos;
	/**
	 * In milliseconds, unlike the other positions.
	 */
	private int playTime;
	private boolean playing;
	private final Paint paint = new Paint();
	private final ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
	/**
	 * Assigned once; while it is non-null, loadThumbnails starts nothing.
	 */
	private AsyncTask<Void, Bitmap, Void> loader;
	/**
	 * Volatile because the background task and the UI thread both read it.
	 */
	private volatile boolean released;
	/** 0 none, 1 left handle, 2 right handle, 3 the whole range */
	private int dragging;
	private float dragStartX;
	private int dragLeft, dragRight;
	private final int handleWidth;

	public ClipVideoControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The handles sit in a margin of this width on each side of the track.
		handleWidth = Util.dpToPx(context, 12.0F);
	}

	public void setClipVideoControlListener(ClipVideoControlListener l) {
		listener = l;
	}

	public void setVideoFile(String videoFile) {
		this.videoFile = videoFile;
		loadThumbnails();
	}

	public void setDuration(int seconds) {
		// A new duration resets the range to cover the whole video.
		duration = Math.max(0, seconds);
		leftPos = 0;
		rightPos = duration;
		invalidate();
	}

	public void setTags(int[] tags) {
		this.tags = tags;
		invalidate();
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
		invalidate();
	}

	public void setPlayTime(int ms) {
		playTime = ms;
		invalidate();
	}

	public int getCurrentLeftHandlePos() {
		return leftPos;
	}

	public int getCurrentRightHandlePos() {
		return rightPos;
	}

	public void release() {
		released = true;
		if (loader != null) {
			// Without interruption, the background loop stops at its next isCancelled check; a
			// frame published after this point is recycled in onProgressUpdate.
			loader.cancel(false);
		}
		for (Bitmap b : thumbnails) {
			b.recycle();
		}
		thumbnails.clear();
	}

	private int trackWidth() {
		// At least 1 so the pixel-to-second conversion in onTouchEvent never divides by 0.
		return Math.max(1, getWidth() - 2 * handleWidth);
	}

	private int msToX(long ms) {
		// For example, a 372 px view with 12 px handles has a 348 px track; at 30 s, 15000 ms maps
		// to 12 + 15000 × 348 / 30000 = 186. The long arithmetic keeps the product from
		// overflowing.
		return handleWidth + (duration == 0 ? 0 : (int) (ms * trackWidth() / (duration * 1000L)));
	}

	private void loadThumbnails() {
		// Thumbnail size depends on the view size, so nothing starts before layout; onSizeChanged
		// calls this again once there is a width.
		if (loader != null || released || videoFile == null || getWidth() == 0) {
			return;
		}
		final String file = videoFile;
		// Size and file are captured on the UI thread for the background work to use.
		final int w = trackWidth() / SEGMENTS, h = getHeight();
		loader = new AsyncTask<Void, Bitmap, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				int id = LibVideoEditor.openInputFile(file, 0);
				// A return value of 0 means the file could not be opened.
				if (id == 0) {
					return null;
				}
				// Frames are taken at 0, 1/6, …, 5/6 of the video's length, reported in seconds
				// and converted to ms here.
				long ms = LibVideoEditor.getVideoDuration(id) * 1000L;
				for (int i = 0; i < SEGMENTS && !isCancelled(); i++) {
					// RGB_565 uses half the memory of ARGB_8888, and thumbnails need no alpha.
					Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
					LibVideoEditor.getBitmapAt(id, ms * i / SEGMENTS, bmp);
					publishProgress(bmp);
				}
				LibVideoEditor.closeInputFile(id);
				return null;
			}

			@Override
			protected void onProgressUpdate(Bitmap... values) {
				// Runs on the UI thread; once released, arriving frames are recycled instead of
				// being kept.
				if (released) {
					values[0].recycle();
				} else {
					thumbnails.add(values[0]);
					invalidate();
				}
			}
		};
		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height defaults to 56 dp; resolveSize lets an exact or at-most spec from the layout
		// override it.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(Util.dpToPx(getContext(), 56.0F), heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		loadThumbnails();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = getHeight();
		int segment = trackWidth() / SEGMENTS;
		paint.setColor(0xFF696969);
		// Background of the whole track, visible wherever no frame has arrived yet.
		canvas.drawRect(handleWidth, 0, handleWidth + trackWidth(), h, paint);
		Rect dst = new Rect();
		for (int i = 0; i < thumbnails.size(); i++) {
			// Frames are published in order, so index i is the i-th sixth of the video.
			dst.set(handleWidth + i * segment, 0, handleWidth + (i + 1) * segment, h);
			canvas.drawBitmap(thumbnails.get(i), null, dst, paint);
		}
		int left = msToX(leftPos * 1000L), right = msToX(rightPos * 1000L);
		paint.setColor(0x99000000);
		// Dims the parts of the track outside the selected range.
		canvas.drawRect(handleWidth, 0, left, h, paint);
		canvas.drawRect(right, 0, handleWidth + trackWidth(), h, paint);
		paint.setColor(0xFFFFC000);
		// The left handle is drawn just left of the range start and the right handle just right of
		// its end, so they fill the margins when the range is the whole video.
		canvas.drawRect(left - handleWidth, 0, left, h, paint);
		canvas.drawRect(right, 0, right + handleWidth, h, paint);
		canvas.drawRect(left, 0, right, h / 20 + 1, paint);
		canvas.drawRect(left, h - h / 20 - 1, right, h, paint);
		if (tags != null) {
			paint.setColor(0xFFFF4040);
			for (int tag : tags) {
				// Tags are seconds; 0, negative values and values past the duration are skipped.
				if (tag > 0 && tag <= duration) {
					int x = msToX(tag * 1000L);
					canvas.drawRect(x - 2, h / 3, x + 2, h - h / 3, paint);
				}
			}
		}
		if (playing) {
			paint.setColor(0xFFFFFFFF);
			// playTime is already in ms, so it is passed without conversion.
			int x = msToX(playTime);
			canvas.drawRect(x - 1, 0, x + 2, h, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (duration == 0) {
			return false;
		}
		float x = e.getX();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			int left = msToX(leftPos * 1000L), right = msToX(rightPos * 1000L);
			// The left grab zone runs 2 handle widths to the left and half a handle width into the
			// range. For example, with 12 px handles and the left edge at x 100, it covers 76 to
			// 106. It is checked first, so it wins where the zones overlap on a short range.
			if (x >= left - 2 * handleWidth && x <= left + handleWidth / 2) {
				dragging = 1;
			} else if (x >= right - handleWidth / 2 && x <= right + 2 * handleWidth) {
				dragging = 2;
			} else if (x > left && x < right) {
				dragging = 3;
			} else {
				return false;
			}
			// Moves are measured from these start values rather than step by step, so rounding
			// does not build up during a drag.
			dragStartX = x;
			dragLeft = leftPos;
			dragRight = rightPos;
			if (listener != null) listener.onHandleDragStart();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging == 0) return false;
			// Pixels become seconds in proportion to the track. For example, with a 348 px track
			// and 30 s, a 58 px drag gives round(5.0) = 5 s.
			int delta = Math.round((x - dragStartX) * duration / trackWidth());
			int oldLeft = leftPos, oldRight = rightPos;
			if (dragging == 1) {
				// Keeps the range at least one second long and the left edge at 0 or more.
				leftPos = Math.max(0, Math.min(rightPos - 1, dragLeft + delta));
			} else if (dragging == 2) {
				rightPos = Math.max(leftPos + 1, Math.min(duration, dragRight + delta));
			} else {
				// The shift is clamped so the whole range stays within 0 to duration and keeps its
				// length.
				delta = Math.max(-dragLeft, Math.min(duration - dragRight, delta));
				leftPos = dragLeft + delta;
				rightPos = dragRight + delta;
			}
			if (listener != null) {
				listener.onHandleDragging();
				if (oldLeft != leftPos || oldRight != rightPos) {
					if (dragging == 1) listener.onLeftHandleSeek(leftPos, rightPos);
					else if (dragging == 2) listener.onRightHandleSeek(leftPos, rightPos);
					else listener.onHandleSeek(leftPos, rightPos);
				}
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging == 0) return false;
			dragging = 0;
			if (listener != null) listener.onHandleDragEnd();
			return true;
		}
		return false;
	}
}
