/*
 * Reports changes in an activity's visible window size, such as the soft keyboard opening, by
 * measuring on every global layout of the content view and comparing with the last size seen.
 */
package com.oblatix.sports.common;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class WindowSizeWatcher {

	public interface OnWindowSizeChangedListener {
		void onWindowSizeChanged(int newWidth, int newHeight, int oldWidth,
				int oldHeight);
	}

	private Point lastSize = null;
	private View contentView = null;
	private OnWindowSizeChangedListener listener = null;

	/**
	 * The activity's content view must already have a first child, so this is called after
	 * setContentView; the layout listener is never removed.
	 */
	@SuppressWarnings("deprecation")
	public WindowSizeWatcher(Activity activity,
			OnWindowSizeChangedListener listener) {
		this.listener = listener;

		FrameLayout content = (FrameLayout) activity
				.findViewById(android.R.id.content);
		contentView = content.getChildAt(0);

		contentView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						checkSizeChanged();
					}
				});
	}

	/**
	 * The first layout only records a baseline. For example, 1080x1920 followed by 1080x1100 calls
	 * onWindowSizeChanged(1080, 1100, 1080, 1920); layouts with an unchanged size call nothing.
	 */
	private void checkSizeChanged() {
		Point size = currentWindowSize();
		if (lastSize == null) {
			lastSize = size;
		} else if (size.x != lastSize.x || size.y != lastSize.y) {
			if (listener != null) {
				listener.onWindowSizeChanged(size.x, size.y, lastSize.x,
						lastSize.y);
			}
			lastSize = size;
		}
	}

	/**
	 * Uses the visible display frame, which leaves out areas covered by system bars or the
	 * keyboard.
	 */
	private Point currentWindowSize() {
		Point size = new Point();
		Rect bounds = new Rect();
		contentView.getWindowVisibleDisplayFrame(bounds);
		size.x = bounds.width();
		size.y = bounds.height();

		return size;
	}

}
