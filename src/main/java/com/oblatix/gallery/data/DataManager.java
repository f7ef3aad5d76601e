/*
 * Paths remember the objects created for them, so a lookup first asks the path and only then asks
 * the source registered for the path's first segment. initialize must run before any lookup, since
 * the source map starts empty. The local source builds one image or video item from the MediaStore
 * row picked by the path's last segment.
 */
package com.oblatix.gallery.data;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.oblatix.gallery.app.AppContext;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Finds or creates the media object of a path through the source named by its first segment:
 * "decathlon" (DecathlonSource) and "local" (MediaStore items under ImageItem/LocalVideo.ITEM_PATH).
 */
public class DataManager {
    /**
     * Newest first, then higher id first, the order of the local album grids.
     */
    public static final Comparator<MediaObject> itemComparator = new Comparator<MediaObject>() {
        @Override
        public int compare(MediaObject a, MediaObject b) {
            long ta = ((MediaItem) a).dateTaken;
            long tb = ((MediaItem) b).dateTaken;
            // Example: dateTaken 200 sorts before 100, and at equal dates id 7 comes before id 3;
            // both objects must be MediaItem, or the casts throw.
            return ta != tb ? (ta < tb ? 1 : -1) : Long.compare(b.getId(), a.getId());
        }
    };

    private final AppContext app;
    private final HashMap<String, MediaSource> sources = new HashMap<String, MediaSource>();

    public DataManager(AppContext app) {
        this.app = app;
    }

    public void initialize() {
        addSource(new DecathlonSource(app));
        addSource(new MediaSource("local") {
            @Override
            public MediaObject2 createMediaObject(MediaFilter path) {
                // The parent path is compared by reference, and any other parent is queried as a
                // video.
                boolean image = path.getParent() == ImageItem.ITEM_PATH;
                Cursor cursor = app.getContentResolver().query(
                        image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        image ? ImageItem.PROJECTION : LocalVideo.PROJECTION, "_id=?",
                        new String[] {path.getSuffix()}, null);
                try {
                    // No cursor or no matching row gives null, and the finally block closes the
                    // cursor on both return paths.
                    if (cursor == null || !cursor.moveToFirst()) return null;
                    return image ? new ImageItem(path, app, cursor) : new LocalVideo(path, app, cursor);
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        });
    }

    private void addSource(MediaSource source) {
        sources.put(source.getPrefix(), source);
    }

    /**
     * The object already created for the path, or null.
     */
    public MediaObject2 peekMediaObject(MediaFilter path) {
        return path.getObject();
    }

    public synchronized MediaObject2 getMediaObjectByPath(MediaFilter path) {
        MediaObject2 obj = path.getObject();
        if (obj == null) {
            // A prefix with no registered source throws NullPointerException here.
            obj = sources.get(path.getPrefix()).createMediaObject(path);
        }
        return obj;
    }

    public MediaObject2 getMediaObject(String path) {
        return getMediaObjectByPath(MediaFilter.fromString(path));
    }

    public MediaSet getMediaSet(String path) {
        return (MediaSet) getMediaObject(path);
    }

    /**
     * Item path of a MediaStore image or video content Uri; null for any other Uri.
     */
    public MediaFilter findPathByUri(Uri uri) {
        String s = uri.toString();
        // The trailing slash excludes the bare collection Uri, so only item Uris that carry an id
        // match.
        if (s.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/")) {
            // parseId reads the Uri's last segment as the item id.
            return ImageItem.ITEM_PATH.getChild(ContentUris.parseId(uri));
        } else if (s.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/")) {
            return LocalVideo.ITEM_PATH.getChild(ContentUris.parseId(uri));
        }
        return null;
    }
}
