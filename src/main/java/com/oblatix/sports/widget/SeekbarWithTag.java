/*
 * Draws a video seek bar: a gray track tiled with frames sampled from a video file, tag markers at
 * given seconds, and a handle bitmap that the user can tap or drag. Positions are reported to a
 * listener in milliseconds. onMeasure sizes the track and the frame width, onLayout then starts a
 * background task that decodes segmentCount frames and appends them on the UI thread, and onDraw
 * paints whatever frames have arrived, then the tags, then the handle. Touches go through a
 * GestureDetector that seeks and starts a drag on down and moves the handle on scroll, while
 * onTouchEvent ends the drag. The handle rectangle, track rectangle and dragging flag are shared
 * by these paths, and setProgress is ignored while a drag is in progress.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.Util;
import com.geonaute.geyeconnect.R;

import java.util.ArrayList;

public class SeekbarWithTag extends View {

	/**
	 * fromUser is true when a touch moved the handle and false when setProgress did.
	 */
	public static interface OnSeekBarWithTagChangeListener {
		void onProgressChanged(SeekbarWithTag seekbar, int progress, boolean fromUser);
		/**
		 * Called when a drag begins (a down on the handle) and again when it ends (up or cancel).
		 */
		void onDragStateChanged(SeekbarWithTag seekbar);
	}
	private Context context;
	
	private class GestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			int x = (int) e.getX();
			int y = (int) e.getY();
			seekToTouch(e);
			if (isTouchOnHandle(x,y)) {
				dragging = true;
				if (changeListener != null)	changeListener.onDragStateChanged(SeekbarWithTag.this);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// no long-press
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// distanceX is the previous x minus the current x, so it is negated to move the handle
			// with the finger; scrolls that began off the handle are ignored.
			int dx = (int) -distanceX;
			if (dragging) {
				moveHandleBy(dx);
				invalidate();
			} 
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			// no press
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
	}
	
	/**
	 * Bounds of the handle bitmap, not of a frame; its top is never changed here, so the handle
	 * draws at the top of the view and only left and right move.
	 */
	private Rect thumbRect = new Rect();
	private Bitmap tagBitmap = null;
	private Bitmap handleBitmap;


	private Rect trackRect = new Rect();
	private Paint paint = new Paint();
	private OnSeekBarWithTagChangeListener changeListener = null;
	private int[] tags = null;
	private GestureDetector gestureDetector = null;
	private boolean dragging = false;
	/**
	 * Frames received so far; null until loading starts, which makes the null checks in onLayout
	 * and loadThumbnails start the task at most once.
	 */
	ArrayList<Bitmap> thumbnails = null;
	int thumbWidth = 0;
	int thumbHeight = 0;
	/**
	 * Set by cancel on the UI thread and read by the worker loop, hence volatile; once set, no
	 * further frames are sampled or added.
	 */
	volatile boolean cancelled = false;
	private String videoFile;
	private int duration;
	/**
	 * Number of frames sampled and of width slots in the track; it is static, so a change affects
	 * every instance at its next measure.
	 */
	public static int segmentCount = 6;
	/**
	 * Not reassigned in this class, so it stays 0 and the track spans x from 0 to its width; the
	 * clamps that use trackRect.width() as the right limit rely on that.
	 */
	private int leftBound = 0;
	

	public SeekbarWithTag(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		gestureDetector = new GestureDetector(context, new GestureListener());
		handleBitmap = BitmapFactory.decodeResource(this.context.getResources(),R.drawable.video_handle);
		tagBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.preview_tag_1);
	}

	private boolean isTouchOnHandle(int x, int y) {
		// The horizontal hit zone is widened by 24 dp on each side, but vertically the touch must
		// fall strictly inside the track. For a 20 px handle at left 100 with 24 dp = 48 px, x
		// from 53 to 167 hits.
		int hitMargin = Util.dpToPx(context, 24.0F);
		int left = thumbRect.left - hitMargin;
		int right = thumbRect.right + hitMargin;
		int top = trackRect.top;
		int bottom = trackRect.bottom;
		return x > left && x < right && y > top && y < bottom;
	}

	/**
	 * Shifts the handle by dx, then clamps it to the range from leftBound to trackRect.width()
	 * while keeping its width, so a scroll past either end pins it there.
	 */
	private void moveHandleBy(int dx) {
		int width = handleBitmap.getWidth();
		thumbRect.left += dx;
		thumbRect.right += dx;
		if (thumbRect.left < leftBound) {
			thumbRect.left = leftBound;
			thumbRect.right = thumbRect.left + width;
		}
		if (thumbRect.right > trackRect.width()) {
			thumbRect.right = trackRect.width();
			thumbRect.left = thumbRect.right - width;
		}
		if (changeListener != null) {
			// Duration is in seconds, so this yields milliseconds. For example, left 150 on a 600
			// px track with duration 60 gives 150*60000/600 = 15000. The product is formed as a
			// long before dividing, and the width must be nonzero.
			int progress = (int) ((thumbRect.left - trackRect.left) * duration * 1000L / trackRect.width());
			changeListener.onProgressChanged(this, progress, true);
		}
		invalidate();
	}

	/**
	 * Puts the handle's left edge at the touch x, ignoring touches outside the track, then clamps
	 * as moveHandleBy does. With width 600, a 20 px handle and a touch at 590, the handle ends
	 * flush right at left 580.
	 */
	private void seekToTouch(MotionEvent e) {
		int x = (int) e.getX();
		if (x < leftBound || x > trackRect.width()) return;
		int dx = x - thumbRect.left;
		int width = handleBitmap.getWidth();
		thumbRect.left += dx;
		thumbRect.right += dx;
		if (thumbRect.left < leftBound) {
			thumbRect.left = leftBound;
			thumbRect.right = thumbRect.left + width;
		}
		if (thumbRect.right > trackRect.width()) {
			thumbRect.right = trackRect.width();
			thumbRect.left = thumbRect.right - width;
		}
		if (changeListener != null) {
			int progress = (int) ((thumbRect.left - trackRect.left) * duration * 1000L / trackRect.width());
			changeListener.onProgressChanged(this, progress, true);
		}		
		invalidate();	
	}

	private void drawHandle(Canvas canvas, int width, int height) {
		canvas.drawBitmap(handleBitmap, thumbRect.left, thumbRect.top, paint);
	}

	private void drawTag(Canvas canvas, int tag) {
		 // Tags use the same seconds unit as duration; 0, negatives and values past duration are
		 // skipped, and when duration is 0 this skips every tag before the division.
		 if(tag <=0 || tag > duration){
			 return;
		 }
		int width = tagBitmap.getWidth();
		// Maps seconds to x in proportion, e.g. tag 30 of 60 on a 600 px track gives 300; the
		// marker is then clamped like the handle and centered vertically in the track.
		int left = (int)(1.0f*tag* trackRect.width()/duration);
		int right = left + width;
		if (left < leftBound) {
			left = leftBound;
			right = left + width;
		}
		if (right > trackRect.width()) {
			right = trackRect.width();
			left = right - width;
		}
		canvas.drawBitmap(tagBitmap, left, trackRect.top + (trackRect
				.height() - tagBitmap.getHeight()) / 2, paint);
	}

	private void drawTags(Canvas canvas, int width, int height) {
		if (tags != null) {
			for (int tag : tags) {
				drawTag(canvas, tag);
			}
		}
	}

	private void initTrack(int width, int height) {
		paint.setColor(0xFF696969);
		paint.setStyle(Paint.Style.FILL);
		
		trackRect.left = leftBound; 
		trackRect.top = 0;
		trackRect.right = trackRect.left + width;
		trackRect.bottom = trackRect.top + height;
	}

	private void loadThumbnails() {
		// Needs a measured track for the frame height, no earlier load and a file. The list is
		// created before the task starts, so later layouts skip reloading.
		if (trackRect.height() == 0 ) return;
		if (thumbnails != null) return;
		if (videoFile == null) return;
		thumbnails = new ArrayList<Bitmap>();
		AsyncTask<Void, Bitmap, Void> task = new AsyncTask<Void, Bitmap, Void>(){

			protected void onPostExecute(Void result) {
				handleResult(result);
			};

			protected void onProgressUpdate(Bitmap... values) {
				publishFrame(values);
			};

			@Override
			protected void onPreExecute() {
			};

			@Override
			protected Void doInBackground(Void... params) {
				return extractFrames(params);
			}

			// Runs on the worker thread. A zero handle from openInputFile is treated as failure
			// and yields no frames.
			protected Void extractFrames(Void... params) {
				int inputHandle = LibVideoEditor.openInputFile(videoFile, 0);
				if(inputHandle != 0){
					// This local duration shadows the field and is read from the file itself.
					int duration = LibVideoEditor.getVideoDuration(inputHandle);
					thumbHeight = trackRect.height();
					// Samples are taken at i*interval for i from 0 to segmentCount-1, e.g.
					// duration 60 and 6 segments give 0, 10000, and so on up to 50000.
					int interval = duration * 1000 / segmentCount;
					for (int i = 0; i < segmentCount; i++ ) {
						if (cancelled) break;
						// Each frame gets its own bitmap sized to one track slot; thumbWidth comes
						// from onMeasure and thumbHeight from the track height set just above.
						Bitmap bmp = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
						LibVideoEditor.getBitmapAt(inputHandle, i* interval, bmp);
						publishProgress(bmp);
					}
					LibVideoEditor.closeInputFile(inputHandle);
				}

				return null;
			}

			// Runs on the UI thread through onProgressUpdate, so the list is only appended on the
			// thread that onDraw reads it from. Each arrival triggers a redraw, so the strip fills
			// from left to right.
			protected void publishFrame(Bitmap... values) {
				super.onProgressUpdate(values);
				if (values != null && values[0] != null) {
					if (!cancelled) {
						thumbnails.add(values[0]);
						invalidate();
					}
				}
			}

			protected void handleResult(Void result) {
			}

		};
		// The thread pool executor lets this load run alongside other AsyncTasks instead of
		// waiting in the default serial queue.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	private void drawThumbnails(Canvas canvas, int width, int height) {
		// The gray fill set in initTrack shows wherever frames have not arrived yet.
		canvas.drawRect(trackRect, paint);
		Rect dst = new Rect(trackRect.left, trackRect.top, trackRect.left + thumbWidth, trackRect.top + thumbHeight);
		int thumbCount = thumbnails == null ? 0 : thumbnails.size();
		Rect src = new Rect(0, 0, thumbWidth, thumbHeight);
		for (int i = 0; i < thumbCount; i++) {
			src.set(0, 0, thumbWidth, thumbHeight);
			// Slot i starts thumbWidth*i from the track's left edge.
			dst.left = trackRect.left + thumbWidth * i;
			dst.right = dst.left + thumbWidth;
			// The last thumbnail is cropped where it would pass the track's right edge.
			int overflow = dst.right - trackRect.right;
			if (overflow > 0) {
				dst.right = trackRect.right;
				src.right -= overflow;
			}
			canvas.drawBitmap(thumbnails.get(i), src, dst, paint);
		}	
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth(); // total width
		int height = getHeight(); // total height
		// The call order sets the stacking: frames, then tags over them, then the handle on top.
		drawThumbnails(canvas, width, height);
		drawTags(canvas, width, height);
		drawHandle(canvas, width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Layout can run many times; the load starts at the first layout that has a measured track
		// and a video file, and never again afterwards.
		if (thumbnails == null) {
			loadThumbnails();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Height is fixed at 44 dp whatever the parent offers; only the parent's mode is kept.
		int height = Util.dpToPx(context, 44.0F);
		int fullWidth = MeasureSpec.getSize(widthMeasureSpec);
		int hSpec = MeasureSpec.makeMeasureSpec(height, heightMode);
		// Width is rounded down to a whole number of frame slots so the frames tile the track
		// exactly, e.g. 1000 px and 6 segments give slots of 166 and a width of 996.
		thumbWidth = (fullWidth - 2 * leftBound) / segmentCount;
		int newWidth = thumbWidth * segmentCount + 2 * leftBound;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int wSpec = MeasureSpec.makeMeasureSpec(newWidth, widthMode);
		// initTrack runs on every measure, so the track always matches the last measured size.
		initTrack(newWidth, height);
		super.onMeasure(wSpec, hSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The detector sees every event. ACTION_UP and ACTION_CANCEL are handled here because
		// OnGestureListener has no callback to end a drag.
		gestureDetector.onTouchEvent(e);
		switch (e.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				if (changeListener != null)	changeListener.onDragStateChanged(SeekbarWithTag.this);
			}
			break;
		}
		return true;
	}

	/**
	 * Length in seconds, used by every progress and tag conversion; while it is 0, no tags are
	 * drawn and drag progress stays 0.
	 */
	public void setDuration(int duration) {
		this.duration = duration;
		
	}
	

	public void setOnSeekBarWithTagChangeListener(OnSeekBarWithTagChangeListener l) {
		this.changeListener = l;
	}

	/**
	 * set current progress in milli-seconds 
	 */
	public void setProgress(int progress) {
		if (dragging) return; // the user is dragging the handle
		// Maps milliseconds against duration plus one second, e.g. duration 59 and progress 30000
		// give a total of 60000 and, on a 600 px track, left 300. Values below 0 or above the
		// total are ignored.
		int total = (duration + 1) * 1000;
		if (progress > total || progress < 0) return;
		int width = handleBitmap.getWidth();
		thumbRect.left = (int) (1.0f * progress * trackRect.width() / total);
		thumbRect.right = thumbRect.left + width;
		if (thumbRect.left < leftBound) {
			thumbRect.left = leftBound;
			thumbRect.right = thumbRect.left + width;
		}
		if (thumbRect.right > trackRect.width()) {
			thumbRect.right = trackRect.width();
			thumbRect.left = thumbRect.right - width;
		}
		
		if (changeListener != null)
		{	
			// Passes on the given progress unchanged, with fromUser false, even when the handle
			// position was clamped.
			changeListener.onProgressChanged(this, progress, false);
		}
		
		invalidate();
	}
	
	/**
	 * Positions in seconds. The array is kept by reference and drawn at the next redraw, which
	 * this method does not request.
	 */
	public void setTags(int[] tags) {
		this.tags = tags;
	}

	/**
	 * Only read when loadThumbnails runs from onLayout, so the file takes effect at the next
	 * layout, not at once.
	 */
	public void setVideoFile(String videoFile) {
		this.videoFile = videoFile;
	}

	/**
	 * Frame sampling stops before the next frame, and frames still in flight are dropped; nothing
	 * in this class clears the flag again.
	 */
	public void cancel() {
		cancelled = true;
		
	}

}
