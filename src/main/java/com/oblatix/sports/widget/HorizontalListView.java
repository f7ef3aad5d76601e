/*
 * Lays out adapter views left to right from a pixel offset, rebuilding all children on every
 * layout pass and reusing removed views from a pool. The gesture detector changes the offset on
 * drags, which triggers a new layout, and maps taps to adapter positions. Layout also finds where
 * the list ends and sets maxOffsetX so the list cannot scroll past its last item; data changes
 * lift that limit again.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.LinkedList;

/**
 * Horizontal list: rows side by side, dragged sideways. A tap on a row reports it through
 * OnItemSelectedListener.onItemSelected, also when the same row is tapped again.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/**
	 * Horizontal scroll in pixels, kept within 0 to maxOffsetX.
	 */
	private int offsetX;
	/**
	 * Unlimited until a layout pass reaches the end of the list.
	 */
	private int maxOffsetX = Integer.MAX_VALUE;
	/**
	 * Adapter position of child 0, or -1 when no child is shown.
	 */
	private int firstPosition = -1;
	/**
	 * One pool for all views, regardless of the adapter's view types.
	 */
	private final LinkedList<View> recycled = new LinkedList<View>();
	private final GestureDetector gestureDetector;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is what lets the detector go on to deliver scroll and tap
				// events.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// The scroll distance is positive when the finger moves left, which raises the
				// offset; the new position takes effect in the next layout.
				offsetX = Math.max(0, Math.min(maxOffsetX, offsetX + (int) dx));
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Only the x coordinate is tested, since children fill the height.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// Children are added in adapter order, so child i is position
						// firstPosition + i.
						int position = firstPosition + i;
						OnItemSelectedListener l = getOnItemSelectedListener();
						if (l != null) {
							l.onItemSelected(HorizontalListView.this, child, position, adapter.getItemId(position));
						}
						return true;
					}
				}
				return false;
			}
		});
	}

	private void reset() {
		// The limit is recomputed by the next layout, which may find the end further away after a
		// data change.
		maxOffsetX = Integer.MAX_VALUE;
		requestLayout();
		invalidate();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		removeAllViewsInLayout();
		recycled.clear();
		offsetX = 0;
		reset();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Every pass pools and removes all children, then measures items from position 0 up to the
		// right edge, including those scrolled off to the left.
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			recycled.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		if (adapter == null) {
			return;
		}
		int width = right - left, height = bottom - top;
		int x = -offsetX;
		int count = adapter.getCount();
		int i = 0;
		firstPosition = -1;
		for (; i < count && x < width; i++) {
			View child = adapter.getView(i, recycled.poll(), this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			// A fixed width is exact; otherwise the child takes its natural width. The height is
			// exact unless the child asks for wrap_content.
			child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, lp.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY));
			int w = child.getMeasuredWidth();
			// Items wholly left of the view are measured only to advance x, then returned to the
			// pool.
			if (x + w > 0) {
				if (firstPosition < 0) {
					firstPosition = i;
				}
				addViewInLayout(child, -1, lp, true);
				child.layout(x, 0, x + w, child.getMeasuredHeight());
			} else {
				recycled.add(child);
			}
			x += w;
		}
		// The last item ends before the right edge while scrolled, so the offset is pulled back.
		// For example, with a 500 px view, the end at x 400 and offset 150, maxOffsetX becomes 50
		// and layout runs again.
		if (i == count && x < width && offsetX > 0) {
			// the end of the list is in view: no scrolling past it
			maxOffsetX = Math.max(0, offsetX - (width - x));
			offsetX = maxOffsetX;
			requestLayout();
		} else if (i == count) {
			// The limit is how far the content extends beyond the right edge; it is 0 if
			// everything fits.
			maxOffsetX = Math.max(0, offsetX + x - width);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector handles touches first; only events it ignores reach AdapterView.
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
