/*
 * Abstract base of single media items. It declares what the data layer and the views ask of every
 * item: an id, a type and operation flags, thumbnail and region-decoder jobs, a modification date,
 * a cache type and Uris. getId and getMediaType are the only shared defaults.
 */
package com.oblatix.gallery.data;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;

import com.oblatix.gallery.util.ThreadPool;

/**
 * A single media item. Bit 0x80 of the supported operations marks items that play as video.
 */
public abstract class MediaObject extends MediaObject2 {

    public MediaObject(MediaFilter path, long version) {
        super(path, version);
    }

    public long getId() {
        // Alias of getItemId, so subclasses only need to implement that method.
        return getItemId();
    }

    // 4 is a local video
    public int getMediaType() {
        // Items that do not override this report 0.
        return 0;
    }

    public abstract long getItemId();

    public abstract int getSupportedOperations();

    public abstract ThreadPool.Job<Bitmap> requestImage(int type);

    public abstract ThreadPool.Job<BitmapRegionDecoder> requestRegionDecoder();

    public abstract long getDateModified();

    public abstract int getCacheType();

    public abstract Uri getUri();

    public abstract Uri getFileUri();
}
