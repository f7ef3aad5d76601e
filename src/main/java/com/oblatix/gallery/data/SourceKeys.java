/*
 * Gives short names to three static paths defined by another source class; they are the same
 * instances.
 */
package com.oblatix.gallery.data;

/**
 * Paths of the camera sets that run background caching.
 */
public class SourceKeys {
    public static final MediaFilter VIDEO_CACHE = DecathlonSource.videoItemPath;
    public static final MediaFilter PHOTO_CACHE = DecathlonSource.allItemPath;
    public static final MediaFilter REFRESHER = DecathlonSource.allPath;
}
