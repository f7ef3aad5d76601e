/*
 * Draws an on/off switch by sliding a mask-sized window across a background strip and a handle
 * image, then trimming the result to the mask bitmap through DST_IN. A click flips the state. A
 * horizontal drag sets a temporary offset that moves the window, and on release the offset either
 * snaps back or flips the state at half the travel. The on flag decides the resting window, and
 * offset returns to 0 after each change, so the drawing only departs from rest during a drag. The
 * listener hears every state change, whether it comes from a click, a drag or setSwitchON.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.geonaute.geyeconnect.R;

public class SwitchButton extends View implements View.OnClickListener {

	public interface OnChangeListener {
		abstract void onSwitchChanged(SwitchButton source, boolean on);
	}

	private float currentX = 0;
	private boolean on = false;
	private float downX = 0;

	private Bitmap backgroundBitmap;
	private Bitmap handleBitmap;
	private Bitmap maskBitmap;

	private Rect maskRect = null;
	private Rect clipRect = null;
	private int offset = 0;
	private int maxOffset;
	private Paint paint = null;
	private OnChangeListener changeListener = null;
	private boolean moved =false;

	public SwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		backgroundBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_bottom);
		handleBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_btn_pressed);
		maskBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_mask);
		this.setOnClickListener(this);
		// Returning false leaves every event to onTouchEvent below.
		this.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		// Travel of the window, e.g. a 100 px strip under a 60 px mask gives 40.
		maxOffset = backgroundBitmap.getWidth() - maskBitmap.getWidth();

		maskRect = new Rect(0, 0, maskBitmap.getWidth(),
				maskBitmap.getHeight());
		clipRect = new Rect();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setAlpha(255);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}
	@Override
	public void onClick(View view) {
		// Drawing happens after this method returns, by which time offset is back to 0, so only
		// the flipped on flag decides the next frame.
		offset = on ? -maxOffset : maxOffset;
		on = !on;
		if (changeListener != null) {
			changeListener.onSwitchChanged(SwitchButton.this, on);
		}
		invalidate();
		offset = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Off rests at the window's right end and on at its left end; a drag shifts the window
		// toward the other end. With maxOffset 40 and a 60 px mask: off shows 40 to 100, off
		// dragged +15 shows 25 to 85, on shows 0 to 60, and on dragged -15 shows 15 to 75.
		if (offset > 0 || (offset == 0 && !on)) {
			if (clipRect != null)
				clipRect.set(maxOffset - offset, 0, backgroundBitmap.getWidth()
						- offset, maskBitmap.getHeight());
		} else if (offset < 0 || (offset == 0 && on)) {
			if (clipRect != null)
				clipRect.set(-offset, 0, maskBitmap.getWidth() - offset,
						maskBitmap.getHeight());
		}
		// A separate layer bounded by the mask lets DST_IN keep the background and handle pixels
		// only where the mask is opaque, without affecting what lies under the view.
		int saveCount = canvas.saveLayer(new RectF(maskRect), null,
				Canvas.ALL_SAVE_FLAG);
		canvas.drawBitmap(backgroundBitmap, clipRect, maskRect, null);
		canvas.drawBitmap(handleBitmap, clipRect, maskRect, null);
		canvas.drawBitmap(maskBitmap, 0, 0, paint);
		canvas.restoreToCount(saveCount);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// make it exactly the mask's size
		setMeasuredDimension(maskBitmap.getWidth(), maskBitmap.getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;

		switch (event.getAction()) {
		// There is no break: a down records the start x, then falls into the default branch so
		// that the base class sees it and can later report a click.
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			moved = false;
		default:
			invalidate();
			ret = super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			// Less than half the travel snaps back and is consumed, so no click follows; more than
			// half flips the state. With maxOffset 40, an offset of 10 snaps back and an offset of
			// 25 switches.
			if(Math.abs(offset) > 0&&Math.abs(offset) < maxOffset/2){
				offset = 0;
				invalidate();
				break;
			}else if(Math.abs(offset) > maxOffset/2&&Math.abs(offset) <= maxOffset){
				offset = offset > 0 ? maxOffset : -maxOffset;
				on = !on;
				if (changeListener != null) {
					changeListener.onSwitchChanged(SwitchButton.this, on);
				}
				invalidate();
				offset = 0;
				
				break;
			}else if(offset == 0&&moved){
				offset = 0;
				moved = false;
				break;
			}
			
			ret = super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			currentX = event.getX();
			offset = (int) (currentX - downX);
			// Dragging left while off, or right while on, is pinned at 0 and recorded in moved.
			if((!on && offset <0)||(on && offset>0)){
				moved = true;
				offset = 0;
			}
			if (Math.abs(offset) > maxOffset) {
				offset = offset > 0 ? maxOffset : -maxOffset;
			}
			invalidate();
			break;
		}
		return ret;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.changeListener = listener;
	}

	/**
	 * The listener is notified only when the state actually changes.
	 */
	public void setSwitchON(boolean on) {
		if (this.on != on) {
			this.on = on;
			if (changeListener != null) {
				changeListener.onSwitchChanged(this, this.on);
			}	
			invalidate();
		}
	}

}
