/*
 * Reads each count and page straight from the MediaDatabase singleton, filtered by fileType, and
 * takes a fresh version number when the set is constructed. getMediaItem and stop share the
 * pending futures under the object lock.
 */
package com.oblatix.gallery.data;

import com.oblatix.gallery.app.AppContext;
import com.oblatix.sports.data.MediaDatabase;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * The camera's files known to MediaDatabase (file type 0 all, 1 videos, 2 photos). Each page read
 * queues the caching of its micro thumbnails; stop drops the queued caching.
 */
public class CacheTask extends MediaSet {
    protected final AppContext app;
    private final int fileType;
    private final ArrayList<Future<?>> pending = new ArrayList<Future<?>>();

    public CacheTask(MediaFilter path, AppContext app) {
        this(path, app, 0);
    }

    public CacheTask(MediaFilter path, AppContext app, int fileType) {
        super(path, nextVersionNumber());
        this.app = app;
        this.fileType = fileType;
    }

    @Override
    public int getMediaItemCount() {
        return MediaDatabase.getInstance().countFiles(app, fileType, false);
    }

    @Override
    public synchronized ArrayList<MediaObject> getMediaItem(int start, int count) {
        ArrayList<MediaObject> items = MediaDatabase.getInstance().queryMediaItems(app, path,
                fileType, start, count, false);
        for (MediaObject item : items) {
            // Every item of every page read adds a future here, and the list is emptied only in
            // stop.
            pending.add(app.getThreadPool().submit(item.requestImage(2)));
        }
        return items;
    }

    public synchronized void stop() {
        for (Future<?> f : pending) {
            // cancel(false) lets jobs that are already running go on; only jobs not yet started
            // are prevented.
            f.cancel(false);
        }
        pending.clear();
    }
}
