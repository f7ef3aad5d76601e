/*
 * Root of the media object hierarchy. It stores the path and the data version, and it hands out
 * increasing version numbers shared by all objects.
 */
package com.oblatix.gallery.data;

/**
 * Base of media sets and media items. Each object registers itself under its path.
 */
public abstract class MediaObject2 {
    private static long versionSerial = 0;

    protected MediaFilter path;
    protected long dataVersion;

    protected MediaObject2(MediaFilter path, long version) {
        // Registers this object under its path, so getObject on that path finds it from now on.
        path.setObject(this);
        this.path = path;
        this.dataVersion = version;
    }

    public MediaFilter getPath() {
        return path;
    }

    public static synchronized long nextVersionNumber() {
        // Pre-increment from 0 means the first number handed out is 1, never 0.
        return ++versionSerial;
    }
}
