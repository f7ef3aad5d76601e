/*
 * Base for time-driven animations: advance turns elapsed time into a progress from 0 to 1,
 * optionally reshapes it with the interpolator and passes it to applyProgress until the duration
 * has passed.
 */
package com.oblatix.gallery.anim;

import android.view.animation.Interpolator;

import com.oblatix.gallery.common.Utils;

public abstract class Animation {
    private int duration;
    private Interpolator interpolator;
    // -2 means not running, -1 means start on the next advance
    private long startTime = -2;

    protected abstract void applyProgress(float progress);

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean advance(long currentTime) {
        if (startTime != -2) {
            if (startTime == -1) {
                startTime = currentTime;
            }
            int delta = (int) (currentTime - startTime);
            // Example: with duration 300 and 450 ms elapsed, 1.5 clamps to 1.0, the last frame is
            // applied and startTime returns to -2.
            float progress = (float) (delta) / duration;
            progress = Utils.clamp(progress, 0.0f, 1.0f);
            applyProgress(interpolator
                    != null ? interpolator.getInterpolation(progress) : progress);
            if (delta >= duration) startTime = -2;
        }
        // True means more frames are needed.
        return startTime != -2;
    }
}
