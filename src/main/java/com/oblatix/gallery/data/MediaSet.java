/*
 * Base of collections. It holds the current item list and a list of content listeners. Subclasses
 * replace items and dataVersion inside getDataVersion. Readers call getDataVersion first, then
 * read items with getMediaItemCount and getMediaItem, which only return what the last reload
 * produced. Change notifications travel the other way, through notifyContentChanged to the
 * registered listeners.
 */
package com.oblatix.gallery.data;

import java.util.ArrayList;

/**
 * A set of media items or of albums. getDataVersion reloads the set when its content changed and
 * returns a new version then.
 */
public abstract class MediaSet extends MediaObject2 {
    public interface ContentListener {
        void onContentDirty();
    }

    private final ArrayList<ContentListener> listeners = new ArrayList<ContentListener>();

    public MediaSet(MediaFilter path, long version) {
        super(path, version);
    }

    public long getDataVersion() {
        return dataVersion;
    }

    public String getName() {
        return path.getSuffix();
    }

    /** The loaded items of a set of items; empty for a set of albums. */
    protected ArrayList<MediaObject> items = new ArrayList<MediaObject>();

    public synchronized int getMediaItemCount() {
        return items.size();
    }

    /**
     * Returns a copy, clamped at the end: with 10 items, start 8 and count 5 give items 8 and 9. A
     * negative start, or a count that puts the end before the start, throws from subList.
     */
    public synchronized ArrayList<MediaObject> getMediaItem(int start, int count) {
        return new ArrayList<MediaObject>(
                items.subList(Math.min(start, items.size()), Math.min(start + count, items.size())));
    }

    public int getAlbumCount() {
        return 0;
    }

    public MediaSet getAlbum(int index) {
        // The base set has no albums, so every index is out of range here.
        throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    public synchronized void addContentListener(ContentListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeContentListener(ContentListener listener) {
        listeners.remove(listener);
    }

    public void notifyContentChanged() {
        // Listeners are copied under the lock and called outside it. A listener may therefore add
        // or remove listeners, or call back into this set, without a
        // ConcurrentModificationException and without the lock held.
        ArrayList<ContentListener> copy;
        synchronized (this) {
            copy = new ArrayList<ContentListener>(listeners);
        }
        for (ContentListener l : copy) {
            l.onContentDirty();
        }
    }
}
