/*
 * A ViewPager whose paging by touch can be switched off with setLocked.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockViewPager extends ViewPager
{
    private boolean locked = false;

    public LockViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Block swiping between pages while locked
        boolean result = false;
        if (!locked)
        {
            // An IllegalArgumentException from the pager's interception is logged and treated as
            // not intercepting.
            try
            {
                result = super.onInterceptTouchEvent(event);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }

        return result;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Block swiping between pages while locked
        return !locked && super.onTouchEvent(event);
    }

    /**
     * Takes effect from the next touch event; the current page is left as it is.
     */
    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }
}
