/*
 * Interns path strings into shared MediaFilter instances and links each one to the media object
 * created for it. fromString returns the same instance for equal strings, so identity comparison
 * works and the object link is reachable from any lookup. The link is weak, so an object with no
 * other references can be collected, after which getObject returns null.
 */
package com.oblatix.gallery.data;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A media path such as "/local/image/item/12". There is one instance per path string, and it
 * remembers the media object created for it.
 */
public class MediaFilter {
    /**
     * Guarded by its own monitor in fromString; the shown code never removes entries.
     */
    private static final HashMap<String, MediaFilter> paths = new HashMap<String, MediaFilter>();

    private final String path;
    private WeakReference<MediaObject2> object;

    private MediaFilter(String path) {
        this.path = path;
    }

    public static MediaFilter fromString(String s) {
        if (s == null) {
            return null;
        }
        synchronized (paths) {
            MediaFilter filter = paths.get(s);
            if (filter == null) {
                filter = new MediaFilter(s);
                paths.put(s, filter);
            }
            return filter;
        }
    }

    public MediaFilter getChild(long id) {
        // Example: /local/image/item with id 12 gives the interned /local/image/item/12.
        return fromString(path + "/" + id);
    }

    public MediaFilter getParent() {
        // Cuts at the last slash: /local/image/item/12 gives /local/image/item.
        return fromString(path.substring(0, path.lastIndexOf('/')));
    }

    // first segment, which names the MediaSource
    public String getPrefix() {
        // Searching from index 1 skips the leading slash. /local/image/item/12 gives local, and
        // /local alone also gives local.
        int end = path.indexOf('/', 1);
        return end < 0 ? path.substring(1) : path.substring(1, end);
    }

    public String getSuffix() {
        // The text after the last slash, for example 12.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    synchronized void setObject(MediaObject2 obj) {
        object = new WeakReference<MediaObject2>(obj);
    }

    synchronized MediaObject2 getObject() {
        return object == null ? null : object.get();
    }

    @Override
    public String toString() {
        return path;
    }
}
