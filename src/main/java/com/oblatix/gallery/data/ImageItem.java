/*
 * Represents one MediaStore image. It reads the shared columns plus width and height from a cursor
 * row, and it builds a thumbnail job that decodes the file on disk at a reduced sample size.
 * LocalAlbum creates it, or calls load again on an existing instance, with a cursor queried using
 * PROJECTION. The column indexes read here therefore depend on that projection's order.
 */
package com.oblatix.gallery.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.oblatix.gallery.app.AppContext;
import com.oblatix.gallery.util.ThreadPool;

public class ImageItem extends MediaItem {
    public static final MediaFilter ITEM_PATH = MediaFilter.fromString("/local/image/item");
    /**
     * Eight common columns, then width at index 8 and height at index 9, which is why load reads
     * those indexes.
     */
    static final String[] PROJECTION = projection("width", "height");

    private int width, height;

    public ImageItem(MediaFilter path, AppContext app, Cursor cursor) {
        super(path, app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        load(cursor);
    }

    @Override
    void load(Cursor cursor) {
        loadCommon(cursor);
        width = cursor.getInt(8);
        height = cursor.getInt(9);
    }

    // 0 when MediaStore does not know the size
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int getMediaType() {
        return 2;
    }

    // same operations as a camera photo
    @Override
    public int getSupportedOperations() {
        return 64;
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(int type) {
        return new ImageCacheRequest(app, path, type, CloudImageItem.thumbSizeFor(type)) {
            @Override
            public Bitmap decodeBitmap(ThreadPool.JobContext jc, int type) {
                // Sampled so the shorter side stays at least the target size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions into outWidth and outHeight and
                // allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                options.inJustDecodeBounds = false;
                // Example: a 4000x3000 file with a target of 500 gives 3000/500 = 6. A file
                // smaller than the target gives 0, which is clamped to 1 so it decodes at full
                // size.
                options.inSampleSize = Math.max(1,
                        Math.min(options.outWidth, options.outHeight) / CloudImageItem.thumbSizeFor(type));
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeFile(filePath, options);
            }
        };
    }
}
