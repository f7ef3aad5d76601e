/*
 * Represents one MediaStore video. It reads the shared columns plus the duration from a cursor row
 * and supplies a thumbnail job built from the file path. As with images, LocalAlbum creates it or
 * refreshes it from a cursor queried with PROJECTION.
 */
package com.oblatix.gallery.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.oblatix.gallery.app.AppContext;
import com.oblatix.gallery.common.BitmapCodec;
import com.oblatix.gallery.util.ThreadPool;

public class LocalVideo extends MediaItem {
    public static final MediaFilter ITEM_PATH = MediaFilter.fromString("/local/video/item");
    /**
     * Nine columns, with duration at index 8, which load reads.
     */
    static final String[] PROJECTION = projection("duration");

    public long durationMs;
    /**
     * Playback position in ms the viewer starts from.
     */
    public long startPosition;

    public LocalVideo(MediaFilter path, AppContext app, Cursor cursor) {
        super(path, app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        load(cursor);
    }

    @Override
    void load(Cursor cursor) {
        loadCommon(cursor);
        durationMs = cursor.getLong(8);
    }

    @Override
    public int getMediaType() {
        return 4;
    }

    // same operations as a camera video, including 0x80 (plays as video)
    @Override
    public int getSupportedOperations() {
        return 1157;
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(int type) {
        return new ImageCacheRequest(app, path, type, CloudImageItem.thumbSizeFor(type)) {
            @Override
            public Bitmap decodeBitmap(ThreadPool.JobContext jc, int type) {
                // The type and the job context are not passed on, so every request type decodes
                // the same thumbnail.
                return BitmapCodec.createVideoThumbnail(filePath);
            }
        };
    }
}
