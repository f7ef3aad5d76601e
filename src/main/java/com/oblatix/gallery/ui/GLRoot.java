/*
 * Hosts one GLView content pane at a time. Switching panes detaches the old one, whose Android
 * views leave this group. It then attaches the new one, whose views are added, and requests
 * layout. onLayout gives the pane the whole area starting at 0,0.
 */
package com.oblatix.gallery.ui;

import android.content.Context;
import android.view.ViewGroup;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Root view of the gallery: shows its content pane over its whole area. lock/unlock serialise
 * page changes.
 */
public class GLRoot extends ViewGroup {
    private final ReentrantLock lock = new ReentrantLock();
    private GLView contentPane;

    public GLRoot(Context context) {
        super(context);
    }

    public void lock() {
        // Reentrant, so the same thread may lock again. Each lock needs a matching unlock on the
        // thread that holds it; otherwise ReentrantLock throws IllegalMonitorStateException.
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public void setContentPane(GLView pane) {
        // Setting the current pane again does nothing, which keeps its views from being added
        // twice.
        if (contentPane == pane) {
            return;
        }
        if (contentPane != null) {
            contentPane.detach();
        }
        contentPane = pane;
        pane.attach(this);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (contentPane != null) {
            // Converts the parent coordinates to this group's own size; for example, l=0 and
            // r=1080 give a width of 1080.
            contentPane.layout(0, 0, r - l, b - t);
        }
    }
}
