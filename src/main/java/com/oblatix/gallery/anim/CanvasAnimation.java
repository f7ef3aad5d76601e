/*
 * An animation that draws itself on a DrawCanvas and reports flags.
 */
package com.oblatix.gallery.anim;

import com.oblatix.gallery.ui.DrawCanvas;

public abstract class CanvasAnimation extends Animation {
    public abstract int getFlags();

    public abstract void draw(DrawCanvas canvas);
}
