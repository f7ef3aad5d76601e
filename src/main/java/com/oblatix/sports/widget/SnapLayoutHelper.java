/*
 * Lays out a single row of equally spaced items, whose last item may be narrower, and tracks
 * horizontal scrolling through a FlingScroller, using only its X axis. setSpacingConfig must run
 * before setItemLayout, because the content size is computed from startPadding and itemSpacing at
 * that moment. scrollOffset changes only through setScrollOffset and setScrollPosition, and only
 * setScrollOffset recomputes the first and last visible indexes. getItemRect places items against
 * that same offset.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.graphics.Rect;

import com.oblatix.gallery.common.Utils;

public class SnapLayoutHelper {

    protected int contentSize = 0;

    protected int viewportCrossSize;
    protected int viewportSize;
    protected int itemWidth;
    protected int itemHeight;
    protected int itemCount;
    protected FlingScroller scroller;
    
    protected int startPadding = 0;
    protected int lastItemWidth = 0;

    protected int crossOffset = 0;
    protected int itemSpacing = 0;
    protected int defaultSpacing = 0;

    protected int scrollOffset;

    protected int firstVisibleIndex;
    protected int lastVisibleIndex;
    
	protected int leadingGap = 0;

    public boolean computeScroll() {
        return scroller.computeScrollOffset();
    }

    public void abortScroll() {
        scroller.setFinished(true);
        // startScroll clears the finished flag again, so the next computeScroll returns true once,
        // then settles at the unchanged X.
        scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, 0, 0);
    }

    public int getCurrentScroll() {
        return scroller.getCurrX();
    }

    public boolean isScrollFinished() {
        return scroller.isFinished();
    }

    public int getRemainingSpace(int consumedSpace) {
        // Clamps at 0, so consumed space past the content gives 0 rather than a negative value.
        int space = contentSize - consumedSpace -leadingGap;
        if (space <= 0)
            return 0;
        return space;
    }

    public int getScrollExtent() {
        return contentSize - startPadding;
    }

    public SnapLayoutHelper(Context context, int leadingGap) {
        this.leadingGap = leadingGap;
        scroller = new FlingScroller(context);
    }

    public void setSpacingConfig(int startPadding, int itemSpacing, int crossOffset) {
        this.startPadding = startPadding;
        this.crossOffset = crossOffset;
        defaultSpacing = itemSpacing;
        this.itemSpacing = itemSpacing;
    }

    public void setItemLayout(final int viewportSize, final int viewportCrossSize, final int itemWidth, final int itemHeight, final int itemCount, final int lastItemWidth) {
        // The last item may be narrower than the others.
        this.viewportSize = viewportSize;
        this.viewportCrossSize = viewportCrossSize;
        this.itemCount = itemCount;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.lastItemWidth = lastItemWidth;
        // For example, padding 10, 5 items 100 wide, spacing 8 and a last item 60 wide give 10 +
        // 4*108 + 60 = 502.
        this.contentSize = startPadding + (this.itemCount - 1) * (this.itemWidth + itemSpacing) + this.lastItemWidth;

        // recalculate first/last visible item indexes
        updateVisibleRange();
    }

    public void setScrollPosition(int position) {
        scrollOffset = position;
        // A zero-length, zero-duration scroll moves the scroller's X directly; the visible range
        // is not recomputed here.
        scroller.startScroll(position, scroller.getCurrY(), 0, 0, 0);
    }

    public void setScrollOffset(int offset, boolean force) {
        if (force || scrollOffset != offset) {
            scrollOffset = offset;

            updateVisibleRange();
        }
    }

    public void flingScroll(int velocity, int minPosition, int maxPosition) {
        final int startX = getCurrentScroll();
        scroller.fling(startX, 0, velocity, 0, minPosition, maxPosition, 0, 0, 0, 0);
    }

    /**
     * Returns the part of delta that could not be applied: at X 90 with delta 30 and max 100, the
     * scroll stops at 100 and 20 is returned.
     */
    public int scrollClamped(int delta, int minPosition, int maxPosition) {
        final int previousScrollX = scroller.getCurrX();
        final int newScroll = Utils.clamp(previousScrollX + delta, minPosition, maxPosition);
        final int finalX;
        if (newScroll != previousScrollX) {
            scroller.startScroll(previousScrollX, 0, newScroll - previousScrollX, 0, 0);
            finalX = newScroll;
        } else {
            // If we're already at the desired position, don't kick off an empty animation
            finalX = previousScrollX;
        }

        return delta - (finalX - previousScrollX);
    }


    public int getFirstVisibleIndex() {
        return firstVisibleIndex;
    }

    public int getLastVisibleIndex() {
        return lastVisibleIndex;
    }

    private void setVisibleRange(int first, int last) {
        if (first == firstVisibleIndex && last == lastVisibleIndex)
            return;

        // A range with first not below last collapses to 0..0.
        if (first < last) {
            firstVisibleIndex = first;
            lastVisibleIndex = last;
        } else {
            firstVisibleIndex = lastVisibleIndex = 0;
        }
    }


    private void updateVisibleRange() {
        final int scroll = scrollOffset;
        final int totalItemWidth = itemWidth + itemSpacing;
        // Skips the update when width and spacing are both 0, which would otherwise divide by
        // zero.
        if (totalItemWidth == 0)
            return;

        // For example, scroll 250, padding 10 and a 108 px slot give first = 240/108 = 2; a 300 px
        // viewport gives last = 657/108 = 6, capped at itemCount.
        final int first = (scroll - startPadding) / totalItemWidth;
        // rounded up so that a partly visible item counts
        int last = (scroll + viewportSize + totalItemWidth - 1) / totalItemWidth;


        setVisibleRange(first > 0 ? first : 0, Math.min(itemCount, last));
    }


    public Rect getItemRect(int position) {
        int start = (this.itemWidth + itemSpacing) * position;
        int y = crossOffset;
        // x is relative to the viewport, so items scrolled past its start get a negative x.
        int x = startPadding + start - scrollOffset;
        Rect rect = new Rect(x, y, x + itemWidth, y + itemHeight);

        return rect;
    }
}
