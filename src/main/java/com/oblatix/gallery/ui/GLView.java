/*
 * A tree of screen components whose Android views are all added directly to the GLRoot rather than
 * nested. attach and detach walk the tree to add or remove those views, and addComponent attaches
 * a child at once when the parent is already attached. layout stores each component's bounds
 * relative to its parent. It then places the component's view at the absolute position found by
 * adding up the offsets of all its parents.
 */
package com.oblatix.gallery.ui;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;

/**
 * A component of the gallery screen. Components nest; one that shows an Android view puts it into
 * the GLRoot while attached and lays it out at its bounds.
 */
public class GLView {
    protected View view;
    private GLView parent;
    private GLRoot root;
    private final ArrayList<GLView> components = new ArrayList<GLView>();
    /**
     * Relative to the parent; each child's layout reads its parents' bounds.
     */
    private final Rect bounds = new Rect();

    public void addComponent(GLView component) {
        components.add(component);
        component.parent = this;
        // A child added to a detached tree is attached later, when the parent's attach walks its
        // components.
        if (root != null) {
            component.attach(root);
        }
    }

    void attach(GLRoot root) {
        this.root = root;
        if (view != null) {
            root.addView(view);
        }
        for (GLView c : components) {
            c.attach(root);
        }
    }

    void detach() {
        if (view != null) {
            // Must only run while attached, because root is used here.
            root.removeView(view);
        }
        for (GLView c : components) {
            c.detach();
        }
        root = null;
    }

    public void layout(int left, int top, int right, int bottom) {
        // Compared before bounds is overwritten, so onLayout learns whether anything moved.
        boolean changed = bounds.left != left || bounds.top != top || bounds.right != right
                || bounds.bottom != bottom;
        bounds.set(left, top, right, bottom);
        if (view != null) {
            int x = left, y = top;
            // Example: a parent at left 10, top 20 and a child laid out at 5, 5 put the child's
            // view at 15, 25 in the root. Parents must be laid out first so their bounds are
            // current.
            for (GLView p = parent; p != null; p = p.parent) {
                x += p.bounds.left;
                y += p.bounds.top;
            }
            view.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
            view.layout(x, y, x + right - left, y + bottom - top);
        }
        onLayout(changed, left, top, right, bottom);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public int getWidth() {
        return bounds.width();
    }

    public int getHeight() {
        return bounds.height();
    }

    public void invalidate() {
        if (view != null) {
            view.invalidate();
        } else if (root != null) {
            root.invalidate();
        }
    }
}
