/*
 * Holds the fields common to MediaStore images and videos and fills them from a cursor. Subclasses
 * build their query projection with projection, which puts COMMON_COLUMNS first. Their load calls
 * loadCommon, so indexes 0 to 7 line up with that list, and then reads their own columns from
 * index 8. The item also derives its file Uri from the stored path, deletes the file together with
 * its row, and offers a region decoder over the same file.
 */
package com.oblatix.gallery.data;

import android.database.Cursor;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;

import com.oblatix.gallery.app.AppContext;
import com.oblatix.gallery.util.ThreadPool;

import java.io.File;

/**
 * A MediaStore image or video. The first eight columns of the subclasses' projections are shared.
 */
public abstract class MediaItem extends MediaObject {
    /**
     * Order matters: loadCommon reads these columns by position.
     */
    static final String[] COMMON_COLUMNS = {"_id", "_data", "datetaken", "date_added",
            "date_modified", "_size", "latitude", "longitude"};

    public long id;
    public String filePath;
    public long dateTaken, dateAdded, dateModified, fileSize;
    public double latitude, longitude;
    /**
     * Address found by reverse geocoding; null until looked up.
     */
    public String location;

    protected final AppContext app;
    private final Uri baseUri;

    protected MediaItem(MediaFilter path, AppContext app, Uri baseUri) {
        super(path, nextVersionNumber());
        this.app = app;
        this.baseUri = baseUri;
    }

    abstract void load(Cursor cursor);

    /**
     * Assumes the cursor is positioned on a row of a query built with projection.
     */
    void loadCommon(Cursor c) {
        id = c.getLong(0);
        filePath = c.getString(1);
        dateTaken = c.getLong(2);
        dateAdded = c.getLong(3);
        dateModified = c.getLong(4);
        fileSize = c.getLong(5);
        latitude = c.getDouble(6);
        longitude = c.getDouble(7);
    }

    static String[] projection(String... extra) {
        // Example: projection("duration") yields the eight common names followed by duration, nine
        // entries in all.
        String[] p = new String[COMMON_COLUMNS.length + extra.length];
        System.arraycopy(COMMON_COLUMNS, 0, p, 0, COMMON_COLUMNS.length);
        System.arraycopy(extra, 0, p, COMMON_COLUMNS.length, extra.length);
        return p;
    }

    /**
     * Removes the file and its MediaStore row. Runs on a worker thread.
     */
    public void delete() {
        new File(filePath).delete();
        // Matches the row by _id within the image or video table the subclass passed as baseUri.
        app.getContentResolver().delete(baseUri, "_id=?", new String[] {String.valueOf(id)});
    }

    @Override
    public long getItemId() {
        return id;
    }

    @Override
    public long getDateModified() {
        return dateModified;
    }

    // 2 for images, 4 for videos, as for camera items
    @Override
    public int getCacheType() {
        return getMediaType();
    }

    @Override
    public Uri getUri() {
        // Built from filePath on each call, so it reflects the most recent load.
        return Uri.fromFile(new File(filePath));
    }

    @Override
    public Uri getFileUri() {
        return getUri();
    }

    @Override
    public ThreadPool.Job<BitmapRegionDecoder> requestRegionDecoder() {
        return new ThreadPool.Job<BitmapRegionDecoder>() {
            @Override
            public BitmapRegionDecoder run(ThreadPool.JobContext jc) {
                // The decoder is created only when the returned job runs, on the thread that runs
                // it.
                return DecodeUtils.createImageRegionDecoder(jc, filePath, false);
            }
        };
    }
}
