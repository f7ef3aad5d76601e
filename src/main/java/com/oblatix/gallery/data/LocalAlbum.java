/*
 * Lists the images or the videos of one MediaStore bucket and keeps that list current. The
 * constructor picks the content Uri and starts a MediaChangeTracker on it. getDataVersion asks the
 * tracker whether anything changed since the last call; if so, it re-queries the bucket and takes
 * a new version number. The tracker starts dirty, so the first call performs the initial load.
 * Items are looked up through their paths, so an object still alive from an earlier load is
 * refreshed rather than replaced.
 */
package com.oblatix.gallery.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.oblatix.gallery.app.AppContext;

import java.util.ArrayList;

/**
 * The MediaStore images, or the videos, of one bucket, newest first. Items already known under
 * their path are updated in place.
 */
public class LocalAlbum extends MediaSet {
    private final AppContext app;
    private final int bucketId;
    private final boolean isImage;
    private final String name;
    private final Uri baseUri;
    private final MediaChangeTracker tracker;

    public LocalAlbum(MediaFilter path, AppContext app, int bucketId, boolean isImage, String name) {
        super(path, nextVersionNumber());
        this.app = app;
        this.bucketId = bucketId;
        this.isImage = isImage;
        this.name = name;
        this.baseUri = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        this.tracker = new MediaChangeTracker(this, baseUri, app);
    }

    @Override
    public synchronized long getDataVersion() {
        // isDirty clears the flag as it reports it, so one reload covers a batch of changes. The
        // method lock keeps two callers from reloading at the same time.
        if (tracker.isDirty()) {
            dataVersion = nextVersionNumber();
            items = loadItems();
        }
        return dataVersion;
    }

    private ArrayList<MediaObject> loadItems() {
        ArrayList<MediaObject> list = new ArrayList<MediaObject>();
        MediaFilter root = isImage ? ImageItem.ITEM_PATH : LocalVideo.ITEM_PATH;
        Cursor cursor = app.getContentResolver().query(baseUri,
                isImage ? ImageItem.PROJECTION : LocalVideo.PROJECTION, "bucket_id=?",
                new String[] {String.valueOf(bucketId)}, "datetaken DESC, _id DESC");
        try {
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is _id in both projections, so the child path such as .../item/57
                // identifies the row.
                MediaFilter itemPath = root.getChild(cursor.getLong(0));
                // getObject returns null when nothing was registered under this path or the object
                // was garbage-collected. A new item is then created, and it registers itself under
                // the path.
                MediaItem item = (MediaItem) itemPath.getObject();
                if (item == null) {
                    item = isImage ? new ImageItem(itemPath, app, cursor)
                            : new LocalVideo(itemPath, app, cursor);
                } else {
                    item.load(cursor);
                }
                list.add(item);
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            if (cursor != null) cursor.close();
        }
        return list;
    }

    @Override
    public String getName() {
        return name;
    }
}
