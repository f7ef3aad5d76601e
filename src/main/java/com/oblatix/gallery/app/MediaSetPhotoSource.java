/*
 * Each reload builds a fresh list on a pool thread and posts it to the main-thread handler. There
 * onLoaded swaps the list in whole and finds the current item again, so items changes only in that
 * posted step. The listener, which should be set before resume, hears when loading starts and
 * finishes and each time the current item changes.
 */
package com.oblatix.gallery.app;

import android.os.Handler;
import android.os.Looper;

import com.oblatix.gallery.data.MediaFilter;
import com.oblatix.gallery.data.MediaObject;
import com.oblatix.gallery.data.MediaSet;
import com.oblatix.gallery.ui.AlbumView;
import com.oblatix.gallery.util.ThreadPool;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Items of a media set for PhotoPage. The set is loaded on the thread pool when the page resumes
 * and again whenever its content changes; the listener is called on the main thread. The first load
 * starts at the item of the given path, looked for at the index hint first. A missing set loads as
 * empty.
 */
public class MediaSetPhotoSource implements PhotoPage.PhotoPageCallbacks, MediaSet.ContentListener {
    public interface Listener {
        void onLoadingStarted();

        void onLoadingFinished();

        void onVideoProgress(long timeMs, boolean isPlaying);

        void onPhotoChanged(int index, MediaFilter itemPath);

        void onPhotoAvailable(int index);
    }

    private final PageHost host;
    private final AlbumView albumView;
    private final MediaSet mediaSet;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaFilter itemPath;
    private ArrayList<MediaObject> items = new ArrayList<MediaObject>();
    private int currentIndex;
    private boolean active = false;
    private Listener listener;
    private Future<Void> loadTask;

    public MediaSetPhotoSource(PageHost host, AlbumView albumView, MediaSet mediaSet,
            MediaFilter itemPath, int indexHint) {
        this.host = host;
        this.albumView = albumView;
        this.mediaSet = mediaSet;
        this.itemPath = itemPath;
        this.currentIndex = indexHint;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void resume() {
        active = true;
        if (mediaSet != null) {
            mediaSet.addContentListener(this);
        }
        reload();
    }

    @Override
    public void pause() {
        active = false;
        if (mediaSet != null) {
            mediaSet.removeContentListener(this);
        }
        if (loadTask != null) {
            // cancel(false) does not interrupt a load that is already running.
            loadTask.cancel(false);
        }
    }

    @Override
    public void onContentDirty() {
        // Content changes while paused are ignored, since resume reloads anyway.
        if (active) {
            reload();
        }
    }

    private void reload() {
        if (listener != null) {
            // Called on every reload, including the first one from resume, before the previous
            // task is cancelled.
            listener.onLoadingStarted();
        }
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        loadTask = host.getAppContext().getThreadPool().submit(new ThreadPool.Job<Void>() {
            @Override
            public Void run(final ThreadPool.JobContext jc) {
                final ArrayList<MediaObject> list = new ArrayList<MediaObject>();
                if (mediaSet != null) {
                    mediaSet.getDataVersion();
                    // The whole set is read in one call, from index 0 through its current count.
                    list.addAll(mediaSet.getMediaItem(0, mediaSet.getMediaItemCount()));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A job whose context reports cancellation has its list discarded here, so
                        // onLoaded never receives it.
                        if (!jc.isCancelled()) onLoaded(list);
                    }
                });
                return null;
            }
        });
    }

    // After a reload the current item stays in view if it is still there.
    private void onLoaded(ArrayList<MediaObject> list) {
        MediaObject old = getCurrentItem();
        items = list;
        // On the first load old is null, so the starting path and index hint are looked up; later
        // loads use the previous item's path.
        int index = indexOf(old != null ? old.getPath() : itemPath, currentIndex);
        // If the item is gone, the old index is clamped into the new list: with currentIndex 5 and
        // two items it becomes 1, and with no items it becomes 0, where getCurrentItem returns
        // null.
        currentIndex = index >= 0 ? index : Math.max(0, Math.min(currentIndex, items.size() - 1));
        albumView.notifyDataChanged();
        MediaObject current = getCurrentItem();
        // Objects are compared by reference, and the first load never reports a change because old
        // is null.
        if (old != null && current != old && listener != null) {
            listener.onPhotoChanged(currentIndex, current == null ? null : current.getPath());
        }
        if (listener != null) {
            listener.onLoadingFinished();
        }
    }

    private int indexOf(MediaFilter path, int hint) {
        // Paths are compared by reference; a correct hint costs one check, otherwise the scan is
        // linear.
        if (hint >= 0 && hint < items.size() && items.get(hint).getPath() == path) {
            return hint;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPath() == path) return i;
        }
        return -1;
    }

    @Override
    public void moveTo(MediaFilter path, int indexHint) {
        // The path is kept even when it is not in the list, but in that case currentIndex and the
        // view stay as they were.
        itemPath = path;
        int index = indexOf(path, indexHint);
        if (index >= 0) {
            setCurrentIndex(index);
            albumView.notifyDataChanged();
        }
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public MediaObject getCurrentItem() {
        // Null before the first load, when items is empty, or whenever currentIndex is past the
        // end.
        return currentIndex < items.size() ? items.get(currentIndex) : null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MediaObject getItem(int index) {
        // No range check, so an out-of-range index throws IndexOutOfBoundsException.
        return items.get(index);
    }

    @Override
    public void setCurrentIndex(int index) {
        // Setting the same index again sends no callback; any other value is taken without a range
        // check, and a value past the end reports a null path.
        if (index == currentIndex) {
            return;
        }
        currentIndex = index;
        if (listener != null) {
            MediaObject item = getCurrentItem();
            listener.onPhotoChanged(index, item == null ? null : item.getPath());
        }
    }
}
