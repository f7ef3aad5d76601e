/*
 * Lays out a horizontally scrolling row of eleven fixed TextView mode labels and keeps the
 * selected one centred. setModeInfo fills the label text. onMeasure and onLayout size and place
 * the labels with a 20 dp gap, recording each width and offset. setSelected uses those records to
 * start a Scroller animation that computeScroll advances frame by frame. A tap on a label is
 * mapped back to its child index and passed to the OnModeClickListener; the layout does not change
 * the selection itself.
 */
package com.oblatix.sports.device.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import com.oblatix.gallery.util.GalleryUtils;
import com.oblatix.sports.common.Util;
import com.geonaute.geyeconnect.R;

import java.util.ArrayList;

public class CaptureModeLayout extends ViewGroup implements View.OnClickListener {

	public static class ModeInfo {
		public String title = null;
		public int iconResId = 0;
		public String label = null;
		public int textResId = 0;
		public int extra = 0;
		public boolean videoMode = false;

		public ModeInfo(String title, int iconResId, String label, int textResId,
				int extra, boolean videoMode) {
			this.title = title;
			this.iconResId = iconResId;
			this.label = label;
			this.textResId = textResId;
			this.extra = extra;
			this.videoMode = videoMode;
		}
	}

	/**
	 * Per-child widths and left offsets are filled in onLayout and read by setSelected; the arrays
	 * are sized for the eleven labels added in the constructor.
	 */
	private int modeWidths[] = new int[11];
	private int modeOffsets[] = new int[11];
	private TextView modeViews[] = new TextView[11];

	private int selectedIndex = 0;

	/**
	 * Text sizes are in scaled pixels, which is the unit TextView.setTextSize uses by default.
	 */
	private int unselectedTextSize = 17;
	private int selectedTextSize = 22;

	private OnModeClickListener modeClickListener = null;

	private OnTouchListener touchListener = null;

	private Scroller scroller;
	private boolean scrolling;

	private ArrayList<ModeInfo> modes;

	public CaptureModeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		int p4 = Util.dpToPx(context, 4);
		for (int i = 0; i < 11; ++i) {
			modeViews[i] = new TextView(context);
			modeViews[i].setPadding(p4, 0, p4, 0);
			modeViews[i].setGravity(Gravity.CENTER);
			modeViews[i].setTextColor(Color.WHITE);
			modeViews[i].setTextSize(unselectedTextSize);
			addView(modeViews[i], params);
		}
	}

	private int indexOfView(View view) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (getChildAt(i) == view)
				return i;
		}
		return -1;
	}

	/**
	 * Aborts the scroller and jumps straight to its current position, so an interrupted animation
	 * does not leave the view between frames.
	 */
	private void stopScrolling() {
		if (scrolling) {
			scroller.abortAnimation();
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();
			if (oldX != x || oldY != y) {
				scrollTo(x, y);
			}
		}
		scrolling = false;
	}

	/**
	 * velocity is not used; every scroll runs for 500 ms. A zero distance ends any running scroll
	 * instead of starting a new one.
	 */
	void smoothScrollTo(int x, int y, int velocity) {
		int sx = getScrollX();
		int sy = getScrollY();
		int dx = x - sx;
		int dy = y - sy;
		if (dx == 0 && dy == 0) {
			stopScrolling();
		} else {
			scrolling = true;
			scroller.startScroll(sx, sy, dx, dy, 500);
			invalidate();
		}
	}

	public boolean isScrolling() {
		return scrolling;
	}

	@Override
	public void computeScroll() {
		// Each frame moves to the scroller's computed position and invalidates to request the next
		// computeScroll, until the scroller reports it is finished.
		if (!scroller.isFinished()) {
			if (scroller.computeScrollOffset()) {
				int oldX = getScrollX();
				int oldY = getScrollY();
				int x = scroller.getCurrX();
				int y = scroller.getCurrY();
				if (oldX != x || oldY != y) {
					scrollTo(x, y);
				}
				invalidate();
			} else {
				stopScrolling();
			}
		} else {
			stopScrolling();
		}
	}

	public int getSelected() {
		return selectedIndex;
	}

	@Override
	public void onClick(View view) {
		// The index is the child position, which matches the position in the ModeInfo list passed
		// to setModeInfo.
		int index = indexOfView(view);
		if (index >= 0 && modeClickListener != null) {
			modeClickListener.onModeClick(index);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int width = 0;

		int i = 0;
		for (; i < count; ++i) {
			View child = getChildAt(i);
			modeWidths[i] = child.getMeasuredWidth();
			width += child.getMeasuredWidth();
		}
		// children are laid out in a row with a fixed gap between them
		int p20 = GalleryUtils.dpToPixel(20);
		int x = 0;
		for (i = 0; i < count; ++i) {
			View child = getChildAt(i);
			int h = child.getMeasuredHeight();
			if (i == 0) {
				x = 0;
			} else {
				x += (p20 + modeWidths[i - 1]);
			}
			modeOffsets[i] = x;
			child.layout(x, 0, x + modeWidths[i], h);
		}
		// Re-applied after every layout so the centring uses the widths and offsets just computed.
		setSelected(selectedIndex);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int lW = MeasureSpec.getSize(widthMeasureSpec);
		int lH = MeasureSpec.getSize(heightMeasureSpec);
		int count = getChildCount();
		int i = 0;
		for (; i < count; ++i) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// A height spec of size 0 falls back to a child's measured height; once lH is nonzero
			// it is kept, so the first child's height wins.
			if (lH == 0) {
				lH = child.getMeasuredHeight();
			}
			// Click and touch listeners are attached on every measure pass as well as in
			// setOnTouchListener.
			child.setOnClickListener(this);
			if (touchListener != null) {
				child.setOnTouchListener(touchListener);
			}
		}
		setMeasuredDimension(lW, lH);
	}

	public void setModeInfo(ArrayList<ModeInfo> list) {
		// A null or empty list is ignored. The list must hold no more than eleven entries, since
		// there are only eleven labels, and labels past its end keep their previous text.
		if (list != null && list.size() > 0) {
			this.modes = list;
			for (int i = 0; i < list.size(); ++i) {
				modeViews[i].setText(list.get(i).textResId);
			}
		}
	}

	public void setOnModeClickedListener(OnModeClickListener listener) {
		modeClickListener = listener;
	}

	@Override
	public void setOnTouchListener(android.view.View.OnTouchListener listener) {
		super.setOnTouchListener(listener);
		touchListener = listener;

		int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			TextView tv = (TextView) getChildAt(i);
			tv.setOnTouchListener(touchListener);
		}
	}

	public void setSelected(int modeIndex) {
		int count = getChildCount();
		selectedIndex = modeIndex;
		int w = getWidth();
		int tw = modeWidths[modeIndex];
		// scroll so that the selected mode is centered
		int p = (w - tw) >> 1;
		smoothScrollTo(modeOffsets[modeIndex] - p, 0, 0);
		for (int i = 0; i < count; ++i) {
			TextView tv = (TextView) getChildAt(i);
			if (i == selectedIndex) {
				tv.setTextSize(selectedTextSize);
				// The selected colour depends on whether the mode is video or photo; with no modes
				// set, the selected label only grows and keeps its current colour.
				if (modes != null && modes.get(i) != null) {
					if (modes.get(i).videoMode) {
						tv.setTextColor(getResources().getColor(
								R.color.camera_video_mode_select_color));
					} else {
						tv.setTextColor(getResources().getColor(
								R.color.camera_photo_mode_select_color));

					}
				}
			} else {
				tv.setTextSize(unselectedTextSize);
				tv.setTextColor(Color.WHITE);
			}
		}
	}

	public static interface OnModeClickListener {
		void onModeClick(int index);
	}
}
