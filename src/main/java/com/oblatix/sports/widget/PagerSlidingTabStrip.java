/*
 * Builds one PagerSlidingTabItem per page of the ViewPager's adapter in an equal-width row inside
 * a horizontal scroll view. The strip registers its own page listener, which records the scroll
 * position for onDraw and forwards every callback to the listener set through
 * setOnPageChangeListener. Style and badge setters store their value and restyle the existing
 * tabs. onDraw paints the dividers and an indicator that slides between two tabs as the pages
 * move. setViewPager must be called after the pager has its adapter, and notifyDataSetChanged
 * again whenever the page set changes.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;

/**
 * Tab row for a ViewPager: one PagerSlidingTabItem per page (title, icon from IconTabProvider,
 * message badge), an indicator under the current page that follows the swipe, dividers between tabs.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	public interface IconTabProvider {
		int getPageIconResId(int position);
	}

	/**
	 * The scroll view's only child; it holds the tabs in page order.
	 */
	private final LinearLayout tabsContainer;
	private ViewPager pager;
	/**
	 * Receives every page callback after the strip has used it.
	 */
	private ViewPager.OnPageChangeListener delegateListener;
	private int currentPosition;
	/**
	 * Page index at the left of the visible area and the fraction (0 to 1) scrolled toward the
	 * next page.
	 */
	private float currentOffset;
	private int textSize = 14;
	private int textColor = 0xFF666666;
	private int indicatorColor = 0xFF666666;
	private int dividerColor = 0x1A000000;
	/**
	 * 3 dp by default.
	 */
	private int indicatorHeight;
	private int indicatorPadding;
	private int[] messageCounts;
	private final Paint paint = new Paint();

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Lets the row stretch to the full width so the weighted tabs share it.
		setFillViewport(true);
		// Needed so the scroll view calls onDraw, which draws the dividers and indicator.
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				currentPosition = position;
				currentOffset = offset;
				invalidate();
				if (delegateListener != null) delegateListener.onPageScrolled(position, offset, offsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				if (delegateListener != null) delegateListener.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (delegateListener != null) delegateListener.onPageScrollStateChanged(state);
			}
		});
		currentPosition = pager.getCurrentItem();
		// Reads the adapter's count now; if the pager has no adapter yet, no tabs are made.
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegateListener = listener;
	}

	public void notifyDataSetChanged() {
		// Rebuilds every tab, so click handlers and icons always match the current pages.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			PagerSlidingTabItem tab = new PagerSlidingTabItem(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setTextInfo(title == null ? "" : title.toString());
			// The icon goes to the left of the title when the adapter supplies one.
			if (adapter instanceof IconTabProvider) {
				((TextView) tab.findViewById(R.id.text_info)).setCompoundDrawablesWithIntrinsicBounds(
						((IconTabProvider) adapter).getPageIconResId(i), 0, 0, 0);
			}
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
		}
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			PagerSlidingTabItem tab = (PagerSlidingTabItem) tabsContainer.getChildAt(i);
			tab.setTextInfoSize(textSize);
			tab.setTextInfoColor(textColor);
			// Shows a badge only for indexes the array covers with a count above 0; a short array
			// leaves the remaining tabs bare.
			boolean badge = messageCounts != null && i < messageCounts.length && messageCounts[i] > 0;
			tab.setMessageCountVisible(badge);
			if (badge) tab.setMessageCountText(messageCounts[i]);
		}
		invalidate();
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
		updateTabStyles();
	}

	/** Per-tab badge counts; null or 0 shows no badge. */
	public void setMessageCount(int[] counts) {
		messageCounts = counts;
		updateTabStyles();
	}

	public void setTextColorResource(int resId) {
		textColor = getResources().getColor(resId);
		updateTabStyles();
	}

	public void setDividerColorResource(int resId) {
		dividerColor = getResources().getColor(resId);
		invalidate();
	}

	public void setIndicatorColorResource(int resId) {
		indicatorColor = getResources().getColor(resId);
		invalidate();
	}

	public void setIndicatorHeight(int px) {
		indicatorHeight = px;
		invalidate();
	}

	public void setIndicatorPadding(int px) {
		indicatorPadding = px;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = tabsContainer.getChildCount();
		if (count == 0) return;
		int height = getHeight();
		paint.setColor(dividerColor);
		for (int i = 0; i < count - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			// Dividers sit at the right edge of every tab but the last, over the middle half of
			// the height.
			canvas.drawRect(tab.getRight() - 1, height / 4, tab.getRight(), height - height / 4, paint);
		}
		// The index is clamped in case the tab count shrank below the last recorded position.
		View current = tabsContainer.getChildAt(Math.min(currentPosition, count - 1));
		float left = current.getLeft(), right = current.getRight();
		// Moves both edges toward the next tab by the scroll fraction. For example, tabs at 0-200
		// and 200-400 with offset 0.25 give an indicator from 50 to 250.
		if (currentOffset > 0 && currentPosition < count - 1) {
			View next = tabsContainer.getChildAt(currentPosition + 1);
			left += (next.getLeft() - left) * currentOffset;
			right += (next.getRight() - right) * currentOffset;
		}
		paint.setColor(indicatorColor);
		// Drawn along the bottom edge, with indicatorPadding taken off each side.
		canvas.drawRect(left + indicatorPadding, height - indicatorHeight, right - indicatorPadding, height, paint);
	}
}
