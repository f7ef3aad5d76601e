/*
 * Arranges exactly five children as a row: child 0 as a square on the left, children 1 to 3
 * stacked in a column beside it, and child 4 centred vertically on the right. onMeasure measures
 * every child, then overrides widths and computes positions into the arrays. onLayout only applies
 * those arrays, so it relies on onMeasure having run for the same children.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.geonaute.geyeconnect.R;

public class DownloadItem extends ViewGroup {

    /**
     * Default until the constructor reads the horizontal_margin dimension and recomputes
     * halfMargin, which was first derived from this default.
     */
    private int horizontalMargin = 8;
    private int halfMargin = horizontalMargin >> 1;

    private int[] childWidths;
    private int[] childHeights;
    private Point[] childPositions;

    public DownloadItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        childWidths = new int[5];
        childHeights = new int[5];
        childPositions = new Point[5];
        horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
        halfMargin = horizontalMargin >> 1;

        for (int i = 0; i < 5; ++i) {
            childPositions[i] = new Point();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        // With any other child count, both passes return without placing children.
        if (childCount != 5) {
            return;
        }

        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            child.layout(childPositions[i].x, childPositions[i].y,
                    childPositions[i].x + childWidths[i], childPositions[i].y + childHeights[i]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        if (childCount != 5) {
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);

        View child;
        for (int i = 0; i < childCount; ++i) {
            child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            childWidths[i] = child.getMeasuredWidth();
            childHeights[i] = child.getMeasuredHeight();
        }

        // Example: margin 16 and middle heights 40, 30 and 30 give height 132, so child 0 becomes
        // 132x132; with width 1080 and child 4 at 100 px, children 1 to 3 get 1080-132-100-32 =
        // 816 px.
        int height = childHeights[1] + childHeights[2] + childHeights[3] + (horizontalMargin << 1);
        childWidths[0] = childHeights[0] = height;
        childWidths[3] = width - childWidths[0] - childWidths[4] - (halfMargin << 2);
        childWidths[2] = childWidths[3];
        childWidths[1] = childWidths[3];

        setMeasuredDimension(width, height);

        childPositions[0].x = halfMargin;
        childPositions[0].y = 0;

        // In that example the column starts at x 148, and its rows start at y 16, 56 and 86.
        childPositions[1].x = childPositions[0].x + childWidths[0] + halfMargin;
        childPositions[1].y = horizontalMargin;

        childPositions[2].x = childPositions[0].x + childWidths[0] + halfMargin;
        childPositions[2].y = childPositions[1].y + childHeights[1];

        childPositions[3].x = childPositions[0].x + childWidths[0] + halfMargin;
        childPositions[3].y = childPositions[2].y + childHeights[2];

        childPositions[4].x = childPositions[1].x + childWidths[1] + halfMargin;
        childPositions[4].y = (height - childHeights[4]) >> 1;
    }
}
