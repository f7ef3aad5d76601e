/*
 * Turns content-provider change notifications for one Uri into a one-shot dirty flag and a
 * callback on the owning set. The observer runs on the main looper, sets the flag and notifies the
 * owner's listeners. The owner later polls isDirty from its own thread.
 */
package com.oblatix.gallery.data;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.oblatix.gallery.app.AppContext;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches a content Uri for its set. isDirty answers true once after each change, and once at the
 * start so the set loads the first time.
 */
public class MediaChangeTracker {
    /**
     * Atomic because the observer writes it on the main thread while isDirty runs on whichever
     * thread reads the set.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(true);

    public MediaChangeTracker(final MediaSet owner, Uri uri, AppContext app) {
        // true also reports changes to descendant Uris, such as single item rows.
        app.getContentResolver().registerContentObserver(uri, true,
                new ContentObserver(new Handler(app.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        dirty.set(true);
                        owner.notifyContentChanged();
                    }
                });
    }

    public boolean isDirty() {
        // getAndSet reads and resets in one step, so of two concurrent callers only one sees true.
        return dirty.getAndSet(false);
    }
}
