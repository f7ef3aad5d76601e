/*
 * A LinearLayout that lets a listener take over touch interception and reports each change in the
 * height it is offered during measure.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Extended LinearLayout, with onInterceptTouch and onMeasure to implement,
 * Measure can detect size change
 * 
 */
public class ExLinearLayout extends LinearLayout
{
    private int lastHeight;
    private OnInterceptTouchListener interceptListener;
    private OnSizeChangeListener sizeListener;
    
    public interface OnInterceptTouchListener
    {
        boolean onInterceptTouch(MotionEvent ev);
    }
    
    public interface OnSizeChangeListener
    {
        void onSizeChange(int newHeight, int oldHeight);
    }

    public ExLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Without an intercept listener, the default LinearLayout interception applies.
        return interceptListener != null ? interceptListener.onInterceptTouch(ev) : super.onInterceptTouchEvent(ev);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The height comes from the parent's measure spec, not from the measured result.
        // lastHeight starts at 0, so the first non-zero spec reports an old height of 0.
        int newHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (sizeListener != null && newHeight != lastHeight)
        {
            // The listener runs before super.onMeasure, while the children still hold their
            // previous measurements.
            sizeListener.onSizeChange(newHeight, lastHeight);
        }
        lastHeight = newHeight;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    public void setOnInterceptTouchListener(OnInterceptTouchListener listener)
    {
        interceptListener = listener;
    }
    
    public void setOnSizeChangeListener(OnSizeChangeListener listener)
    {
        sizeListener = listener;
    }
}
