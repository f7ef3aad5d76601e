/*
 * A horizontal range selector drawn over an ImageView: two handle bitmaps bound a highlighted span
 * on a background bar, and dragging them reports that span as left and right progress on a 0 to
 * maxProgress scale. The geometry lives in four rects that updateRects builds from the view size,
 * padding and bitmap sizes on the first draw. onTouch moves the handle rects and rebuilds
 * selectedRect from them, and the progress getters turn selectedRect back into numbers. A listener
 * must be set before any touch moves or releases a handle.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.geonaute.geyeconnect.R;

public class VideoEditorCutSeekBar extends ImageView implements View.OnTouchListener {
	
	/**
	 * Receives every progress change and the release of a drag; onTouch and setLeftProgress call
	 * it without a null check.
	 */
	private CutSeekBarListener listener;
	private Bitmap leftHandle;
	private Rect leftHandleRect;
	private Bitmap rightHandle;
	private Rect rightHandleRect;
	private Bitmap progressBarBg;
	private Bitmap barBackground;
	/**
	 * Background bar, inset by half a handle width from each padded edge so a handle's center can
	 * reach either end; stays null until the first updateRects.
	 */
	private Rect barRect;
	
	/** selected range between the two handles, drawn with bar_bg_01 */
	private Rect selectedRect;
	
	/**
	 * -1 means no handle yet, 0 the left handle, 1 the right handle, and 2 that overlapping
	 * handles were touched and the drag direction will decide.
	 */
	private int pressedHandle = -1;
	private Resources resources;
	/**
	 * Source rect reused by every draw so onDraw allocates nothing.
	 */
	private Rect srcRect = new Rect();
	private int maxProgress = 1000;
	private int minProgress = 0;
	private boolean touchActive = false;
	/**
	 * X of ACTION_DOWN, the reference point for the move threshold; -1 after release or once an
	 * overlap drag has picked a handle.
	 */
	volatile float lastTouchX = -1;
	
	/**
	 * Registers the view as its own touch listener so onTouch gets every event.
	 */
	public VideoEditorCutSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBitmaps();
		setOnTouchListener(this);
	}
	
	/**
	 * Decodes a fresh bitmap on every call. The first argument is not read. pressed selects the
	 * pressed drawable.
	 */
	public Bitmap getHandleBitmap(Bitmap handle, boolean pressed) {
		return BitmapFactory.decodeResource(resources, pressed ? R.drawable.handle_pressed
				: R.drawable.handle_normal);
	}
	
	public void loadBitmaps() {
		resources = getContext().getResources();
		leftHandle = getHandleBitmap(leftHandle, false);
		rightHandle = getHandleBitmap(rightHandle, false);
		progressBarBg = BitmapFactory.decodeResource(resources, R.drawable.bar_bg_01);
		barBackground = BitmapFactory.decodeResource(resources, R.drawable.bar_bg);
	}
	
	/**
	 * Handles are reset to the padded ends. Example: width 640, height 60, no padding, 40 x 40
	 * handles and a bar bitmap 20 tall give barRect (20,20,620,40), handles at 0..40 and 600..640,
	 * and selectedRect 20..620 with top 25 and bottom 35.
	 */
	public void updateRects() {
		// Only a rebuild of existing rects redraws and reports the full range 0..max; the first
		// build, from onDraw, does not.
		boolean needUpdateRects = barRect == null ? false : true;
		int width = getWidth();
		int height = getHeight();
		int top = (height - barBackground.getHeight()) / 2;
		
		barRect = new Rect(getPaddingLeft() + leftHandle.getWidth() / 2, top, width
				- getPaddingRight() - rightHandle.getWidth() / 2, top + barBackground.getHeight());
		
		leftHandleRect = new Rect(getPaddingLeft(), (height - leftHandle.getHeight()) / 2,
				getPaddingLeft() + leftHandle.getWidth(),
				(height - leftHandle.getHeight()) / 2 + leftHandle.getHeight());
		
		rightHandleRect = new Rect(leftHandleRect);
		rightHandleRect.left = width - getPaddingRight() - rightHandle.getWidth();
		rightHandleRect.right = rightHandleRect.left + rightHandle.getWidth();
		
		selectedRect = new Rect(barRect);
		selectedRect.top = barRect.top + barBackground.getHeight() / 4;
		selectedRect.bottom = barRect.bottom - barBackground.getHeight() / 4;
		
		if (needUpdateRects) {
			invalidate();
			if (this.listener != null)
				listener.onProgressChanged(0, maxProgress);
		}
	}
	
	/**
	 * With the updateRects example, a span starting at 20 and a 40 px handle give (20 - 20) * 1000
	 * / 600 = 0.
	 */
	public int getLeftProgress() {
		return barRect == null ? 0 : (selectedRect.left - leftHandle.getWidth() / 2) * maxProgress
				/ barRect.width();
	}
	
	/**
	 * In the same example, a span ending at 620 gives (620 - 20) * 1000 / 600 = 1000; before
	 * layout the maximum is returned.
	 */
	public int getRightProgress() {
		return barRect == null ? maxProgress : (selectedRect.right - rightHandle.getWidth() / 2)
				* maxProgress / barRect.width();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (barRect == null) {
			updateRects();
		}
		// Drawing order: bar, then the selected span, then both handles, and last the ImageView's
		// own drawing on top.
		srcRect.set(0, 0, barBackground.getWidth(), barBackground.getHeight());
		canvas.drawBitmap(barBackground, srcRect, barRect, null);
		
		srcRect.right = progressBarBg.getWidth();
		srcRect.bottom = progressBarBg.getHeight();
		
		canvas.drawBitmap(progressBarBg, srcRect, selectedRect, null);
		
		srcRect.right = leftHandle.getWidth();
		srcRect.bottom = leftHandle.getHeight();
		canvas.drawBitmap(leftHandle, srcRect, leftHandleRect, null);
		// The right handle reuses the left handle's source size; both come from the same
		// drawables.
		canvas.drawBitmap(rightHandle, srcRect, rightHandleRect, null);
		super.onDraw(canvas);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float pos = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = event.getX();
				// A touch inside a handle's horizontal extent swaps in the pressed bitmap straight
				// away.
				if (pos >= leftHandleRect.left && pos <= leftHandleRect.right) {
					leftHandle = getHandleBitmap(leftHandle, true);
				}
				if (pos >= rightHandleRect.left && pos <= rightHandleRect.right) {
					rightHandle = getHandleBitmap(rightHandle, true);
				}
				
				// True when the two handle rects overlap horizontally, as after dragging one
				// handle onto the other.
				if ((rightHandleRect.left >= leftHandleRect.left && rightHandleRect.left <= leftHandleRect.right)
						|| (leftHandleRect.right >= rightHandleRect.left && leftHandleRect.right <= rightHandleRect.right)) {
					// 再次点击右边圆圈时
					if (pos >= rightHandleRect.right) {
						pressedHandle = 1;
						break;
					} else if (pos <= leftHandleRect.left) {
						pressedHandle = 0;
						break;
					} else if (pos <= leftHandleRect.right && pos >= rightHandleRect.left) {
						pressedHandle = 2;
						break;
					} else {
						// 点击在两个圆点之间,点到左边的
						if (pos >= leftHandleRect.left && pos <= leftHandleRect.right) {
							pressedHandle = 0;
						} else if (pos >= rightHandleRect.left && pos <= rightHandleRect.right) {
							pressedHandle = 1;
						} else {
							// select one that can move first
							if (pos - leftHandleRect.right > rightHandleRect.left - pos) {
								rightHandle = getHandleBitmap(rightHandle, true);
								pressedHandle = 1;
							} else {
								leftHandle = getHandleBitmap(leftHandle, true);
								pressedHandle = 0;
							}
						}
					}
				} else {
					// 初始状态下点击左边圆圈
					if (pos >= leftHandleRect.left && pos <= leftHandleRect.right) {
						pressedHandle = 0;
					}// 初始状态下点击右边圆圈
					else if (pos >= rightHandleRect.left && pos <= rightHandleRect.right) {
						pressedHandle = 1;
					} else {
						// 初始状态下点在两圆圈之间
						// select one that can move first
						if (pos - leftHandleRect.right > rightHandleRect.left - pos) {
							rightHandle = getHandleBitmap(rightHandle, true);
							pressedHandle = 1;
						} else {
							leftHandle = getHandleBitmap(leftHandle, true);
							pressedHandle = 0;
						}
					}
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// Cases 0, 1 and 2 all fall through to onTouchReleased, while -1 reports nothing;
				// pressedHandle is not reset here.
				lastTouchX = -1;// 置空为抬起状态
				leftHandle = getHandleBitmap(leftHandle, false);
				rightHandle = getHandleBitmap(rightHandle, false);
				switch (pressedHandle) {
					case 0:
						
					case 1:
						
					case 2:
						listener.onTouchReleased();
					default:
						break;
				}
				invalidate();
				break;
			// 移动距离的绝对值大于10时才去执行下一步操作，反之 什么都不做
			case MotionEvent.ACTION_MOVE:
				// Moves within 10 px of lastTouchX are ignored, so a tap does not shift a handle.
				if (Math.abs(pos - lastTouchX) <= 10) {
					break;
				}
				switch (pressedHandle) {
					case 0:// 移动左边圆圈
						// Keeps the left handle's center between the bar start and the right
						// handle's center.
						if (pos < barRect.left) {
							pos = barRect.left;
						}// 超过右边圆圈
						else if (pos > rightHandleRect.right - rightHandle.getWidth() / 2) {
							pos = rightHandleRect.right - rightHandle.getWidth() / 2;
						}
						
						// Shifts the rect so its center lands on pos: right edge minus half the
						// width.
						leftHandleRect
								.offset((int) (pos - leftHandleRect.right + leftHandle.getWidth() / 2), 0);
						selectedRect.left = leftHandleRect.right - leftHandle.getWidth() / 2;
						selectedRect.right = rightHandleRect.left + rightHandle.getWidth() / 2;
						listener.onProgressChanged(getLeftProgress(), getRightProgress());
						break;
					case 1:// 移动右边圆圈
						// 超过屏幕最右边
						if (pos > barRect.right) {
							pos = barRect.right;
						}// 超过左边圆圈
						else if (pos < leftHandleRect.left + rightHandle.getWidth() / 2) {
							pos = leftHandleRect.left + rightHandle.getWidth() / 2;
						}
						rightHandleRect
								.offset((int) (pos - rightHandleRect.left - rightHandle.getWidth() / 2), 0);
						selectedRect.left = leftHandleRect.right - leftHandle.getWidth() / 2;
						selectedRect.right = rightHandleRect.left + rightHandle.getWidth() / 2;
						listener.onProgressChanged(getLeftProgress(), getRightProgress());
						break;
					case 2:
						// The drag direction turns state 2 into 1 or 0, and lastTouchX is cleared
						// so later moves skip the threshold.
						if (lastTouchX == -1) {
							break;
						}
						// 向右滑动变大
						if (pos - lastTouchX > 0) {
							rightHandle = getHandleBitmap(rightHandle, true);
							leftHandle = getHandleBitmap(leftHandle, false);
							
							if (pos > barRect.right - rightHandle.getWidth() / 2) {// 超过屏幕最右边
								pos = barRect.right - rightHandle.getWidth() / 2;
							}// 左右滑块中有重叠
							else if (pos < leftHandleRect.left) {
								pos = leftHandleRect.left;
							}
							// Here the right handle's left edge, not its center, is placed at pos.
							rightHandleRect.offset((int) (pos - rightHandleRect.left), 0);
							selectedRect.left = leftHandleRect.right - leftHandle.getWidth() / 2;
							selectedRect.right = rightHandleRect.left + rightHandle.getWidth() / 2;
							listener.onProgressChanged(getLeftProgress(), getRightProgress());
							pressedHandle = 1;
							lastTouchX = -1;
						} else if (pos < lastTouchX) {// 向左滑动变大
							rightHandle = getHandleBitmap(rightHandle, false);
							leftHandle = getHandleBitmap(leftHandle, true);
							if (pos < barRect.left + leftHandle.getWidth() / 2) {// 超过屏幕最左边
								pos = barRect.left + leftHandle.getWidth() / 2;
							} // 左右圆圈重叠
							else if (pos > rightHandleRect.right) {
								pos = rightHandleRect.right;
							}
							leftHandleRect.offset((int) (pos - leftHandleRect.right), 0);
							selectedRect.left = leftHandleRect.right - leftHandle.getWidth() / 2;
							selectedRect.right = rightHandleRect.left + rightHandle.getWidth() / 2;
							listener.onProgressChanged(getLeftProgress(), getRightProgress());
							pressedHandle = 0;
							lastTouchX = -1;
						}
						break;
					default:
						break;
				}
				invalidate();
				break;
		}
		
		return true;
	}
	
	public void setCutVideoProgressChangeListener(CutSeekBarListener listener) {
		this.listener = listener;
	}
	
	public void setLeftProgress(int progress) {
		// Needs the rects built and a listener set. For example, progress 500 on a 600 px bar
		// starting at x=20 with max 1000 gives 500*600/1000+20 = 320. A max of 0 would divide by
		// zero.
		selectedRect.left = progress * (barRect.right - barRect.left) / maxProgress
				+ barRect.left;
		leftHandleRect.left = selectedRect.left - leftHandle.getWidth() / 2;
		leftHandleRect.right = leftHandleRect.left + leftHandle.getWidth();
		
		// If the left handle passes the right one, the right handle is snapped onto it and the
		// span shrinks to zero width.
		if (rightHandleRect.right < leftHandleRect.right) {
			rightHandleRect.left = leftHandleRect.left;
			rightHandleRect.right = rightHandleRect.left + rightHandle.getWidth();
			selectedRect.right = selectedRect.left;
		}
		
		listener.onProgressChanged(getLeftProgress(), getRightProgress());
		invalidate();
	}
	
	/**
	 * Only later progress conversions use the new maximum; the rects are not rebuilt and nothing
	 * is redrawn.
	 */
	public void setMax(int max) {
		maxProgress = max;
	}
	
	/**
	 * video seek bar
	 */
	public interface CutSeekBarListener {
		/**
		 * Values are the integer results of getLeftProgress and getRightProgress, passed as
		 * floats.
		 */
		public void onProgressChanged(float left, float right);
		
		/**
		 * stop drag
		 */
		public void onTouchReleased();
	}
}
