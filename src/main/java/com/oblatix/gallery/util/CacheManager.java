/*
 * Opens named BlobCache files in the app cache directory and keeps each open instance for reuse,
 * all under one lock. getCache creates a cache the first time a name is requested. clearCache
 * empties an open cache, or deletes the directory's files when that name was never opened in this
 * process.
 */
package com.oblatix.gallery.util;

import android.content.Context;

import com.oblatix.gallery.common.BlobCache;
import com.oblatix.sports.common.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Named blob caches under the app's cache directory, opened once per name.
 */
public class CacheManager {
    private static final HashMap<String, BlobCache> caches = new HashMap<String, BlobCache>();

    public static BlobCache getCache(Context context, String name, int maxEntries, int maxBytes,
            int version) {
        synchronized (caches) {
            // Only the name selects the cache; later calls with other sizes or another version get
            // the instance that was first opened.
            BlobCache cache = caches.get(name);
            if (cache == null) {
                try {
                    cache = new BlobCache(new File(context.getCacheDir(), name), maxEntries, maxBytes,
                            version);
                    caches.put(name, cache);
                } catch (IOException e) {
                    // On failure nothing is stored and null is returned, so the next call tries to
                    // open the cache again.
                    Logger.warning("CacheManager", "cannot open cache " + name + ": " + e);
                }
            }
            return cache;
        }
    }

    public static void clearCache(Context context, String name) {
        synchronized (caches) {
            BlobCache cache = caches.get(name);
            if (cache != null) {
                cache.clear();
            } else {
                // listFiles returns null when the path is not a directory or cannot be read, hence
                // the check.
                File[] files = new File(context.getCacheDir(), name).listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
            }
        }
    }
}
