/*
 * A GridView that measures to the full height of all its rows instead of a bounded height that it
 * would scroll within.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class UnscrollableGridView extends GridView {

	public UnscrollableGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public UnscrollableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MAX_VALUE >> 2 fits within the 30 bits a MeasureSpec keeps for size, and AT_MOST lets
		// the grid take as much of that as its rows need.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
