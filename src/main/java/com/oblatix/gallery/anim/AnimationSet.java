/*
 * Groups canvas animations: draw paints each child in list order, and advance steps every child
 * and returns true while any child is still running.
 */
package com.oblatix.gallery.anim;

import com.oblatix.gallery.ui.DrawCanvas;

import java.util.ArrayList;

public class AnimationSet extends CanvasAnimation {
    private final ArrayList<CanvasAnimation> animations =
            new ArrayList<CanvasAnimation>();
    private int flags = 0;

    @Override
    public int getFlags() {
        return flags;
    }

    /**
     * Left empty because each child gets its progress through its own advance.
     */
    @Override
    protected void applyProgress(float progress) {
    }

    @Override
    public void draw(DrawCanvas canvas) {
        for (int i = 0, n = animations.size(); i < n; ++i) {
            animations.get(i).draw(canvas);
        }
    }

    @Override
    public boolean advance(long currentTime) {
        boolean more = false;
        for (CanvasAnimation animation : animations) {
            // Using |= keeps advancing every child, where || would skip the rest after the first
            // running one.
            more |= animation.advance(currentTime);
        }
        return more;
    }
}
